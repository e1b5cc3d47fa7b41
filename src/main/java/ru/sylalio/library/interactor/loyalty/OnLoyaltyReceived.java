/*
 * Callback pair for a loyalty lookup: the found entries, or a report that none exist.
 */
package ru.sylalio.library.interactor.loyalty;

import java.util.ArrayList;

import ru.sylalio.library.model.native_classes.loyalty.Loyalty;

public interface OnLoyaltyReceived {

    void onLoyaltyReceived(ArrayList<Loyalty> loyalty);

    void onNoLoyaltyReceived();

}
