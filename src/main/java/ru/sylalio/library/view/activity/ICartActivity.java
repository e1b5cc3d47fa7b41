/*
 * View contract for the cart screen: the calls another layer uses to show dialogs, messages and
 * progress, to show the cart items or an empty state, and to show or hide the promo-code, loyalty
 * and gift buttons.
 */
package ru.sylalio.library.view.activity;

import android.text.SpannableStringBuilder;

import io.realm.RealmResults;

import java.util.HashMap;

import ru.sylalio.library.model.native_classes.PromoCodeInfo;
import ru.sylalio.library.model.native_classes.Status;
import ru.sylalio.library.model.realm_classes.CartItemRealm;

public interface ICartActivity {
    void showSyncDialog(int messageId);
    void showMessage(SpannableStringBuilder message, Status status);
    void showSnackbarMessage(String message);
    void showNoActiveProductsDialog();
    void showProgress();
    void hideProgress();
    void makeOrder();
    void shareCart(String cartRules);
    /**
     * Items arrive as live Realm results, not as a copied list.
     */
    void showCart(RealmResults<CartItemRealm> items);
    void showEmptyState();
    void removeInvalidCartItems();
    void removeLoyaltyButtonById(String id);
    /**
     * Takes promo-code details keyed by a string id; a button can later be removed by the same
     * kind of id through removeLoyaltyButtonById.
     */
    void showPromoCodesAndLoyaltyButtons(HashMap<String, PromoCodeInfo> promoCodes);
    void showPromoCodeButton();
    void hidePromoCodeButton();
    void showGiftButton();
    void hideGiftButton();
}
