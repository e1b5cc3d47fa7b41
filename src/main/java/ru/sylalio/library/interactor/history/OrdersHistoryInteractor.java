package ru.sylalio.library.interactor.history;

import android.os.Handler;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import ru.sylalio.library.model.enums.From;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.ParsingUtils;

/**
 * Singleton. Every listener callback is posted through the handler, never run inside the calling
 * method.
 */
public class OrdersHistoryInteractor extends HistoryInteractor {

    private static OrdersHistoryInteractor instance;

    /**
     * {@link ServerAPI} client
     */
    private ServerAPI serverAPI;

    /**
     * {@link AuthClient} API client
     */
    private AuthClient authClient;

    /**
     * {@link Client} interface
     */
    private Client client;

    /**
     * {@link Handler} object, used to deliver results to listeners
     */
    private Handler handler;


    /**
     * Private constructor to deny public objects creation
     */
    private OrdersHistoryInteractor() {
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
        authClient = AuthPreferencesClient.getInstance();
        client = RealmClientFactory.getRealmClient();
        // Bound to the Looper of the thread that first calls getInstance. All results are
        // delivered on that thread.
        handler = new Handler();
    }

    /**
     * Return the singleton instance of {@link OrdersHistoryInteractor}
     *
     * @return singleton instance of {@link OrdersHistoryInteractor}
     */
    public static OrdersHistoryInteractor getInstance() {
        if (instance == null) {
            instance = new OrdersHistoryInteractor();
        }

        return instance;
    }

    @Override
    public void getOrdersHistory(From from, OnOrdersHistoryReceived l) {
        // Read before branching so it can serve as the fallback whenever the server request fails.
        final RealmResults<OrderHistoryRealm> localOrdersHistory = client.getSortedOrdersHistory();

        if (from == From.LOCAL_STORAGE) {
            // Posted rather than called directly, so even local results reach the listener after
            // this method returns.
            handler.post(() -> l.onOrdersReceived(localOrdersHistory));
            return;
        }

        if (authClient.isUserAuthorized()) {
            updateOrdersHistory(localOrdersHistory, l);
        } else {
            // Guests only refresh the newest item, because the full history request is made only
            // for authorized users.
            updateNewestOrderHistoryItem(localOrdersHistory, l);
        }
    }

    @Override
    public void addOrderToHistory(int id) {
        // Cached locally first, so the order shows up in history even if the server request fails.
        // A successful response then adds the parsed details.
        createAndCacheOrderHistoryItem(id);

        serverAPI.getOrderHistoryItem(id, new OnServerResponseListener() {
            @Override
            public void onResponse(String responseBody) {
                ParsingUtils.parseAndCacheOrdersHistory(responseBody, client);
            }

            @Override
            public void onFailure(String responseBody) {
            }
        });
    }

    @Override
    public void clearOrdersHistory() {
        client.clearOrderHistory();
    }


    /**
     * Update orders history.
     *
     * @param localOrdersHistory {@link List} of {@link OrderHistoryRealm} objects,
     *                           received from local Realm storage
     * @param l                  object, implementing {@link OnOrdersHistoryReceived} interface
     */
    private void updateOrdersHistory(final RealmResults<OrderHistoryRealm> localOrdersHistory, OnOrdersHistoryReceived l) {
        serverAPI.getOrdersHistory(new OnServerResponseListener() {
            @Override
            public void onResponse(String responseBody) {
                final RealmResults<OrderHistoryRealm> results = ParsingUtils.parseAndCacheOrdersHistory(responseBody, client);
                handler.post(() -> l.onOrdersReceived(results));
            }

            @Override
            public void onFailure(String responseBody) {
                handler.post(() -> l.onOrdersReceived(localOrdersHistory));
            }
        });
    }

    /**
     * Update local latest order history item. Used when the user is not authorized.
     *
     * @param localOrdersHistory {@link List} of {@link OrderHistoryRealm} objects
     * @param l                  object, implementing {@link OnOrdersHistoryReceived} interface
     */
    private void updateNewestOrderHistoryItem(final RealmResults<OrderHistoryRealm> localOrdersHistory, OnOrdersHistoryReceived l) {
        if (localOrdersHistory != null && localOrdersHistory.size() > 0) {
            // Index 0 is treated as the newest order, which relies on the sort order of
            // getSortedOrdersHistory.
            final int latestOrderId = localOrdersHistory.get(0).getId();
            serverAPI.getOrderHistoryItem(latestOrderId, new OnServerResponseListener() {
                @Override
                public void onResponse(String responseBody) {
                    final RealmResults<OrderHistoryRealm> results = ParsingUtils.parseAndCacheOrdersHistory(responseBody, client);
                    handler.post(() -> l.onOrdersReceived(results));
                }

                @Override
                public void onFailure(String responseBody) {
                    handler.post(() -> l.onOrdersReceived(localOrdersHistory));
                }
            });
        } else {
            // A null or empty history is passed to the listener unchanged.
            handler.post(() -> l.onOrdersReceived(localOrdersHistory));
        }
    }

    /**
     * Create {@link OrderHistoryRealm} object based on order ID and cache it in local Realm storage
     *
     * @param orderId the ID of order
     */
    private void createAndCacheOrderHistoryItem(int orderId) {
        final OrderHistoryRealm orderHistoryRealm = new OrderHistoryRealm();
        orderHistoryRealm.setId(orderId);
        // Marks the entry as created on this device before any server details arrive.
        orderHistoryRealm.setSource("app");

        final List<OrderHistoryRealm> ordersList = new ArrayList<>();
        ordersList.add(orderHistoryRealm);

        client.cacheOrdersHistory(ordersList);
    }

}
