/*
 * Single-method callback that Client.setOnBadgesChangeListener accepts for badge-change
 * notifications.
 */
package ru.sylalio.library.provider.realm;

public interface OnBadgesChangeListener {
    void onBadgeChanged();
}
