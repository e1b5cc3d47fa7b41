/*
 * Operations of the cart screen presenter: binding the view, loading, clearing and merging carts,
 * changing item amounts, checking promo codes, ordering and sharing the cart.
 */
package ru.sylalio.library.view.presenter;

import android.content.Context;

import ru.sylalio.library.model.enums.MergeType;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.view.activity.ICartActivity;

public interface ICartPresenter {

    void bindView(ICartActivity iCartActivity, String promo, int giftOfferId);

    void unbindView();

    void loadCart();

    void clearCart();

    void mergeCarts(MergeType mergeType);

    void changeItemAmount(Context context, ProductRealm productRealm, int amount);

    void orderButtonPressed();

    void deleteNotActiveProductsAndMakeOrder(Context context);

    void shareCardPressed();

    /**
     * giftOfferId 0 means no gift offer; programCode selects the map entry to check.
     */
    void checkPromoCode(String programCode, String promoCode, int giftOfferId);

}
