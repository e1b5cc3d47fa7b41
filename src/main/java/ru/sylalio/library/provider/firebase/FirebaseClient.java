/*
 * Contract for sharing a product or cart as a link and for resolving a shared token. Every method
 * answers through FirebaseClientImpl's nested OnLinkListener, so the contract depends on that
 * implementation class.
 */
package ru.sylalio.library.provider.firebase;

import io.realm.RealmResults;

import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

public abstract class FirebaseClient {

    abstract public void createDynamicLink(ProductRealm product, int regionId, FirebaseClientImpl.OnLinkListener listener);
    abstract public void createDynamicLink(RealmResults<CartItemRealm> cartItems, int regionId, FirebaseClientImpl.OnLinkListener listener);
    abstract public void getLinkByToken(String token, FirebaseClientImpl.OnLinkListener listener);
}
