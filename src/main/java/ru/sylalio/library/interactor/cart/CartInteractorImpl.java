/*
 * Keeps the local Realm cart and the server cart in step and sends each cart change to both.
 * getAndSyncCart fetches the server cart, syncCart parses it, and compareCarts picks an outcome:
 * report sync, push the local cart, adopt the server cart, merge by newest timestamp, or report a
 * desync so the user can choose through mergeCarts. Outcomes go to the most recently registered
 * OnCartSyncListener, held in the shared field l, and are posted through a Handler. Add, remove
 * and change-amount calls update Realm first, then send the resulting quantity to the server,
 * whose reply is cached back into Realm.
 */
package ru.sylalio.library.interactor.cart;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.MergeType;
import ru.sylalio.library.model.native_classes.PromoCodeInfo;
import ru.sylalio.library.model.native_classes.Status;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.ProductUtils;
import ru.sylalio.library.utils.analytics.AFEvents;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;

public class CartInteractorImpl extends CartInteractor {
    /**
     * Single shared instance created lazily by getInstance, so all fields below are shared by
     * every caller.
     */
    private static CartInteractorImpl instance;

    private ServerAPI serverAPI;
    private Client client;
    private RealmResults<CartItemRealm> localCart;
    private List<CartItemRealm> serverCart;
    private EventsAbstract eventSender;
    private Handler handler;
    private Gson gson;
    private SessionPreferences sp;
    /**
     * Shared listener for item-change replies, built once by getOnServerResponseListener.
     */
    private OnServerResponseListener onServerResponseListener;
    /**
     * Listener for the current sync run. Each getAndSyncCart or syncCart call replaces it and the
     * send helpers read it, so mergeCarts reports to whoever started the last sync.
     */
    private OnCartSyncListener l;
    private Preferences preferences;
    private final AFEvents afEvents;
    private OnCartListener onCartListener;

    private CartInteractorImpl(){
        this.serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
        this.client = RealmClientFactory.getRealmClient();
        this.eventSender = EventsImpl.getInstance();
        // Created with the no-argument constructor, so it posts to the looper of the thread that
        // first calls getInstance, and sync callbacks run there.
        this.handler = new Handler();
        // Day-month-year format used for status arrays in cart responses; self-delivery dates are
        // parsed with their own format.
        this.gson = new GsonBuilder().setDateFormat("dd.MM.yyyy").create();
        this.sp = SessionPreferences.getInstance();
        this.preferences = PreferencesFactory.getDefaultPreferences();
        this.afEvents = AFEvents.getInstance();
    }

    public static CartInteractorImpl getInstance(){
        if (instance == null){
            instance = new CartInteractorImpl();
        }
        return instance;
    }

    @Override
    public void setOnCartListener(OnCartListener onCartListener) {
        this.onCartListener = onCartListener;
    }

    @Override
    public void getAndSyncCart(OnCartSyncListener l) {
        // Stored before the request so that a failure posted through sendOnFailure reaches this
        // listener.
        this.l = l;
        serverAPI.getCart(sp.promo, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                syncCart(response, l);
            }

            @Override
            public void onFailure(String error) {
                sendOnFailure(error);
            }
        });
    }

    @Override
    public void syncCart(String response, OnCartSyncListener l) {
        this.l = l;
        localCart = getCart();
        // A null result here counts as a sync failure below, as does a null local cart.
        serverCart = ParsingUtils.parseAndCacheCart(response, client, sp);
        if (localCart != null && serverCart != null){
            compareCarts();
        } else {
            sendOnFailure("Ошибка при синхронизации корзины");
        }
    }

    @Override
    public void mergeCarts(MergeType mergeType) {
        switch (mergeType) {
            // The merged result is pushed to the server after the listener has been told the cart
            // is in sync.
            case MERGE:
                merge();
                sendOnSync();
                sendCartToServer();
                break;
            // Local items are dropped entirely and replaced with the server list, and nothing is
            // sent back.
            case USE_SERVER_CART:
                client.clearCart();
                client.setCartItems(serverCart);
                sendOnSync();
                break;
            // Leaves both carts as they are and records the refusal for the session; clearCart
            // resets this flag.
            case STAY_UNSYNC:
                sp.isCartSyncOnceCancelledByUser = true;
                sendOnSync();
                break;
        }
    }

    /**
     * Branches are checked in order. If both carts are empty there is nothing to do, and if only
     * the server cart is empty the local cart is pushed up. If only the local cart is empty, the
     * server items are stored locally. Equal id sets are merged, and a smaller server cart is
     * merged and then pushed up. Any remaining case means the server holds at least as many items
     * with different ids, so the user is asked. Example: local ids {1,2} and server ids {1,3,4}
     * give onDesync(3).
     */
    private void compareCarts() {
        if (localCart.isEmpty() && serverCart.isEmpty()){
            sendOnSync();
        } else if (!localCart.isEmpty() && serverCart.isEmpty()){
            sendOnSync();
            sendCartToServer();
        } else if (localCart.isEmpty()){
            client.setCartItems(serverCart);
            sendOnSync();
        } else if (isCartsEquals()){
            merge();
            sendOnSync();
        } else if (serverCart.size() < localCart.size()){
            merge();
            sendOnSync();
            sendCartToServer();
        } else {
            sendOnDesync(serverCart.size());
        }
    }

    /**
     * True only when both carts have the same size and every local item id appears among the
     * server items; quantities and timestamps are not compared. Example: local {1,2} against
     * server {2,1} counts 2 and returns true, while server {1,3} counts 1 and returns false.
     */
    private boolean isCartsEquals() {
        int count = 0;
        if (localCart.size() == serverCart.size()){
            for (CartItemRealm localCartItem:localCart){
                for (CartItemRealm serverCartItem:serverCart){
                    if (localCartItem.getId() == serverCartItem.getId()){
                        count++;
                        break;
                    }
                }
            }
            if (count == localCart.size()){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes a server item into Realm when its id is missing locally or its timestamp is later
     * than the local copy's. Local-only items, and items whose local timestamp is equal or newer,
     * are kept. Example: local 10:00 against server 10:05 stores the server item; equal times keep
     * the local one.
     */
    private void merge() {
        if (serverCart!=null && localCart!=null){
            for (CartItemRealm cartItem:serverCart){
                CartItemRealm localCopy = localCart.where().equalTo("id", cartItem.getId()).findFirst();
                if (localCopy == null){
                    client.setCartItem(cartItem);
                } else {
                    if (localCopy.getTimestamp().before(cartItem.getTimestamp())){
                        client.setCartItem(cartItem);
                    }
                }
            }
        } else {
            sendOnFailure("Ошибка слияния");
        }
    }

    private void sendCartToServer() {
        // Sends the current Realm cart, which after merge already holds the merged items.
        RealmResults<CartItemRealm> realmCart = getCart();
        serverAPI.sendCart(realmCart, sp.promo, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {

            }

            @Override
            public void onFailure(String error) {
                sendOnFailure(error);
            }
        });
    }

    /**
     * Callbacks are posted to the handler rather than called directly, so listeners run on the
     * handler's looper thread whichever thread delivered the result.
     */
    private void sendOnSync() {
        // With no listener registered, results are dropped.
        if (l!=null){
            handler.post(l::onSync);
        }
    }

    private void sendOnDesync(int newCartSize) {
        if (l!=null){
            handler.post(() -> l.onDesync(newCartSize));
        }
    }

    private void sendOnFailure(String error) {
        if (l!=null){
            handler.post(() -> l.onFailure(error));
        }
    }

    @Override
    public void addToCart(Context mContext, ProductRealm product, int amount, @Nullable OnServerResponseListener onServerResponseListener) {
        // The old quantity is read first because the availability check compares the old and new
        // amounts.
        int oldCartProductQuantity = getCartProductQuantity(product.getId());
        // Local storage changes before the request, and the server receives the value this call
        // returns rather than amount.
        int newCartProductQuantity = client.addProductToCart(product, amount);
        // The caller's listener may be null here; the three-argument overload passes the shared
        // caching listener instead.
        serverAPI.changeCartItem(product.getId(), newCartProductQuantity, sp.promo, onServerResponseListener);
        eventSender.send(EventCategory.CART, "count_plus", String.valueOf(product.getId()), 0);
        afEvents.sendAddToCartEvent(product, amount);
        ProductUtils.isProductAvailableAndShowDialog(mContext, oldCartProductQuantity, newCartProductQuantity, product);
    }

    @Override
    public void addToCart(Context mContext, ProductRealm product, int amount) {
        // Uses the shared listener, so the server reply is cached into Realm and its cart token is
        // stored.
        addToCart(mContext, product, amount, getOnServerResponseListener());
    }

    @Override
    public void removeFromCart(Context mContext, ProductRealm product, int amount, HashMap<String, PromoCodeInfo> promo) {
        int oldCartProductQuantity = getCartProductQuantity(product.getId());
        int newProductQuantity = client.removeProductFromCart(product, amount);
        // Sends the promo map passed in, whereas addToCart sends the session's promo codes.
        serverAPI.changeCartItem(product.getId(), newProductQuantity, promo, getOnServerResponseListener());
        eventSender.send(EventCategory.CART, "count_minus", String.valueOf(product.getId()), 0);
        ProductUtils.isProductAvailableAndShowDialog(mContext, oldCartProductQuantity, newProductQuantity, product);
    }

    /**
     * Built once and reused by every item change. On success it replaces the local cart with the
     * server's version through cacheCart and stores the returned cart token; failures are ignored.
     */
    private OnServerResponseListener getOnServerResponseListener() {
        if (onServerResponseListener == null)
        onServerResponseListener = new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                cacheCart(response);
                String cartToken = ParsingUtils.parseCartToken(response);
                preferences.setCartToken(cartToken);
            }

            @Override
            public void onFailure(String error) {

            }
        };
        return onServerResponseListener;
    }

    @Override
    public void cacheCart(String response) {
        // Replaces the local items with those parsed from the response, then gives the cart
        // listener the live Realm results and any statuses the response carries.
        List<CartItemRealm> cartItemRealms = ParsingUtils.parseAndCacheCart(response, client, sp);
        client.setCartItems(cartItemRealms);
        if (onCartListener!=null){
            onCartListener.onCartReceived(getCart(), getStatuses(response));
        }

    }

    /**
     * Reads the top-level status array. Any parse error, including a missing status key, yields
     * null, which OnCartListener allows.
     */
    private ArrayList<Status> getStatuses(String response) {
        try {
            JSONObject jos = new JSONObject(response);
            JSONArray statusJArray = jos.getJSONArray("status");
            String statusArray = String.valueOf(statusJArray);
            return gson.fromJson(statusArray, new TypeToken<ArrayList<Status>>() {}.getType());
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Returns the new quantity so callers can update their view without another query.
     */
    @Override
    public int changeCartItemAmount(@Nullable Context mContext, ProductRealm content, int amount, @Nullable HashMap<String, PromoCodeInfo> promo) {
        int oldCartProductQuantity = getCartProductQuantity(content.getId());
        int newCartProductQuantity = client.changeCartItemAmount(content, amount);
        serverAPI.changeCartItem(content.getId(), newCartProductQuantity, promo, getOnServerResponseListener());
        eventSender.send(EventCategory.CART, "count_plus", String.valueOf(content.getId()), 0);
        afEvents.sendAddToCartEvent(content, amount);
        ProductUtils.isProductAvailableAndShowDialog(mContext, oldCartProductQuantity, newCartProductQuantity, content);
        return newCartProductQuantity;
    }

    @Override
    public RealmResults<CartItemRealm> getCart() {
        return client.getCart();
    }

    @Override
    public List<CartItemRealm> getCartCopy() {
        return client.getCartCopy();
    }

    @Override
    public double getCartPrice() {
        return client.getCartPrice();
    }

    @Override
    public double getCartWeight() {
        return client.getCartWeight();
    }

    @Override
    public Date getLatestCartDeliveryDate() {
        return client.getLatestCartDeliveryDate();
    }

    @Override
    public Date getLatestCartSelfdeliveryDate() {
        return client.getLatestCartSelfdeliveryDate();
    }

    @Override
    public HashMap<String, Date> getSelfDeliveryDates() {
        // The session cache is used first; it is filled only after a reply with at least one date
        // arrives.
        if (sp.selfdeliveryDates!=null){
            return sp.selfdeliveryDates;
        }
        // Without a latest self-delivery date, no request is made.
        Date date = getLatestCartSelfdeliveryDate();
        if (date == null) return null;
        // Dates are loaded asynchronously and cached in the session; null is returned until they arrive
        serverAPI.getSelfDeliveryData(date, getCart(), new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                HashMap<String, Date> hashMap = new HashMap<>();
                ArrayList<SelfdeliveryObj> dates = new ArrayList<>();
                // Uses its own Gson with a full date-time format, because the shared instance only
                // parses day-month-year dates.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                try {
                    JSONObject jos = new JSONObject(response);
                    JSONArray jArray = jos.getJSONArray("dates");
                    String jsonArray = String.valueOf(jArray);

                    dates = gson.fromJson(jsonArray, new TypeToken<ArrayList<SelfdeliveryObj>>() {}.getType());

                } catch (Exception e){

                }
                // An empty or unparsable reply leaves the session cache unset, so the next call
                // requests again. Example: a reply with two entries maps each point_id to its
                // date.
                if (dates.size() > 0){
                    for (SelfdeliveryObj obj:dates){
                        // If a point_id repeats, the last date seen is kept.
                        hashMap.put(obj.point_id, obj.date);
                    }
                    sp.selfdeliveryDates = hashMap;
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
        return null;
    }

    @Override
    public int getCartProductsQuantity() {
        return client.getCartProductsQuantity();
    }

    @Override
    public RealmResults<ProductRealm> getCartProducts() {
        ArrayList<Integer> productIds = new ArrayList<>();
        // Collects the product id of each cart item, then loads those products with a single id
        // query.
        for (CartItemRealm cartItemRealm : getCart()){
            productIds.add(cartItemRealm.getProduct().getId());
        }
        return client.getProductsById(productIds);
    }

    @Override
    public int getCartProductQuantity(int productId) {
        return client.getCartProductQuantityById(productId);
    }

    @Override
    public void clearCart(Clear mode) {
        // The server cart is cleared only on request; both modes reset the local cart and the
        // session's sync-refusal flag.
        if (mode.equals(Clear.LOCAL_AND_SERVER_CART)){
            serverAPI.clearCart();
        }
        sp.isCartSyncOnceCancelledByUser = false;
        client.clearCart();
    }

    /**
     * Chooses whether clearCart also asks the server to empty its cart.
     */
    public enum Clear{
        LOCAL_CART,
        LOCAL_AND_SERVER_CART
    }

    public interface OnProductAvailableListener{
        void onAvailable();
        void onUnavailable();
    }

    /**
     * Receives the refreshed cart after each cached server reply; statuses is null when the reply
     * has no readable status array.
     */
    public interface OnCartListener{
        void onCartReceived(RealmResults<CartItemRealm> realmCart, @Nullable ArrayList<Status> statuses);
    }

    /**
     * Gson target for one entry of the self-delivery dates array; point_id is matched by field
     * name and date by the date_time key.
     */
    private class SelfdeliveryObj{
        String point_id;
        @SerializedName("date_time")
        Date date;
    }
}
