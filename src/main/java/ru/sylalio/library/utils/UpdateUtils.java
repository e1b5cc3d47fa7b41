/*
 * Refreshes cached product data that has gone stale. Each product older than the update interval
 * gets its own detail request, and each reply is cached into the Realm client. After every request
 * has replied, products that were not found are marked inactive and the listener's
 * onUpdateFinishes is posted. updateCartItems applies this to the cart's products. When a listener
 * is given, it is posted through a Handler made on the calling thread, even when nothing is stale.
 */
package ru.sylalio.library.utils;

import android.os.Handler;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;

public class UpdateUtils {

    public static void updateCartItems(OnUpdateListener listener) {
        CartInteractorImpl interactor = CartInteractorImpl.getInstance();
        UpdateUtils.updateProducts(interactor.getCartProducts(), listener);
    }

    public static void updateProducts(Collection<? extends ProductRealm> realmObject, @Nullable OnUpdateListener listener) {
        // The Handler is created on the calling thread, so that thread needs a Looper and it is
        // the thread that receives onUpdateFinishes.
        Handler handler = new Handler();
        Client realmClient = RealmClientFactory.getRealmClient();
        long currentTimestamp = (new Date()).getTime();
        long expireTimestamp = Constants.UPDATE_PRODUCTS_INTERVAL_IN_MILLS;

        ArrayList productIdsAll = new ArrayList();
        ArrayList productIdsForUpdate = new ArrayList();
        for (ProductRealm productRealm : realmObject) {
            productIdsAll.add(productRealm.getId());
            long timestamp = productRealm.getTimestamp().getTime();
            // A product is stale when its stamp plus the interval is already in the past: with an
            // interval of 60000 ms, a product stamped 90000 ms ago is requested and one stamped
            // 30000 ms ago is not.
            if (timestamp + expireTimestamp < currentTimestamp) {
                productIdsForUpdate.add(productRealm.getId());
            }
        }

        if (productIdsForUpdate.size() > 0) {
            ArrayList inactiveProductIds = new ArrayList();
            // Counts finished requests across callbacks. Success and failure both increment it, so
            // the finishing step runs on whichever reply brings the count to the number of stale
            // ids.
            AtomicInteger completedRequests = new AtomicInteger();

            ServerAPI api = ServerAPIFactory.getDefaultServerAPIClient();
            for (int i = 0; i < productIdsForUpdate.size(); i++)  {
                int idForUpdate = (int)productIdsForUpdate.get(i);
                Client client = realmClient;
                OnServerResponseListener responseListener;
                responseListener = new OnServerResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is written into the stored product looked up by the same id.
                        ProductRealm productRealm = client.getProductById(idForUpdate);
                        client.cacheProductFromJson(response, productRealm);
                        // The finishing steps run once every request has replied,
                        // whatever order the replies arrive in.
                        if (completedRequests.incrementAndGet() == productIdsForUpdate.size()) {
                            if (inactiveProductIds.size() > 0) {
                                client.setProductsInactive(inactiveProductIds);
                            }
                            if (listener != null) {
                                handler.post(listener::onUpdateFinishes);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // Only a failure whose message contains this text marks the id inactive.
                        // The collected ids are applied and the listener is posted once every
                        // request has replied.
                        if (errorMessage.contains("Товар не найден")) {
                            inactiveProductIds.add(idForUpdate);
                        }
                        if (completedRequests.incrementAndGet() == productIdsForUpdate.size()) {
                            if (inactiveProductIds.size() > 0) {
                                client.setProductsInactive(inactiveProductIds);
                            }
                            if (listener != null) {
                                handler.post(listener::onUpdateFinishes);
                            }
                        }
                    }
                };
                // One request is sent per stale id and nothing waits here, so the method returns
                // before any reply arrives.
                api.getProductDetails(idForUpdate, responseListener);
            }
        } else {
            // With no stale product no request is made, and the listener is still posted.
            if (listener != null) {
                handler.post(listener::onUpdateFinishes);
            }
        }
    }
}
