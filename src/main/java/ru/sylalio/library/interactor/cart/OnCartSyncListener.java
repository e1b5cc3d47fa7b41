/*
 * Callbacks through which a cart sync reports being in sync, a conflict or an error.
 */
package ru.sylalio.library.interactor.cart;

public interface OnCartSyncListener {
    void onSync();
    void onDesync(int newCartSize);
    void onFailure(String error);
}
