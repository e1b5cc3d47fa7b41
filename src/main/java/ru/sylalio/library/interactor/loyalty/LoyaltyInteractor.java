/*
 * Declares the loyalty contract: an offer's loyalty entries delivered through a callback, and
 * lookups of locally bundled loyalty records by id.
 */
package ru.sylalio.library.interactor.loyalty;

import java.util.ArrayList;

import ru.sylalio.library.model.native_classes.loyalty.LoyaltyLocal;

public abstract class LoyaltyInteractor {

    public abstract void getLoyaltyById(int orderId, String orderNumber, final OnLoyaltyReceived l);

    public abstract LoyaltyLocal getLoyaltyLocalById(String id);

    public abstract ArrayList<String> getLoyaltyLocalIdList();
}
