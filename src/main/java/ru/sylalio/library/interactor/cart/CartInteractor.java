/*
 * Declares the cart operations the rest of the app calls: fetching the server cart and reconciling
 * it with the locally stored one, changing item amounts, caching server responses, and reading
 * totals, products and delivery dates from the stored cart. The implementation shown is the
 * singleton CartInteractorImpl, and this contract uses its nested listener and clear-mode types
 * directly.
 */
package ru.sylalio.library.interactor.cart;

import android.content.Context;
import android.support.annotation.Nullable;

import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.sylalio.library.model.enums.MergeType;
import ru.sylalio.library.model.native_classes.PromoCodeInfo;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;

public abstract class CartInteractor {

    public abstract void setOnCartListener(CartInteractorImpl.OnCartListener onCartListener);
    public abstract void getAndSyncCart(OnCartSyncListener l);
    /**
     * Takes a raw server cart response rather than fetching one, so a caller that already holds
     * the response can reconcile without a second request.
     */
    public abstract void syncCart(String response, OnCartSyncListener l);
    public abstract void mergeCarts(MergeType mergeMode);
    public abstract void addToCart(Context mContext, ProductRealm product, int amount, @Nullable OnServerResponseListener onServerResponseListener);
    public abstract void addToCart(Context mContext, ProductRealm product, int amount);
    public abstract void removeFromCart(Context mContext, ProductRealm product, int amount, HashMap<String, PromoCodeInfo> promo);
    public abstract void cacheCart(String response);
    /**
     * Returns the product's quantity in the cart after the change.
     */
    public abstract int changeCartItemAmount(@Nullable Context mContext, ProductRealm content, int amount, HashMap<String, PromoCodeInfo> promo);
    public abstract RealmResults<CartItemRealm> getCart();
    public abstract List<CartItemRealm> getCartCopy();
    public abstract double getCartPrice();
    public abstract int getCartProductQuantity(int productId);
    public abstract int getCartProductsQuantity();
    public abstract RealmResults<ProductRealm> getCartProducts();
    public abstract double getCartWeight();
    public abstract Date getLatestCartDeliveryDate();
    public abstract Date getLatestCartSelfdeliveryDate();
    public abstract HashMap<String, Date> getSelfDeliveryDates();
    public abstract void clearCart(CartInteractorImpl.Clear mode);

}
