/*
 * Abstract contract for every server operation the app performs; ServerAPIFactory hands out
 * ServerAPIImpl as its implementation. All methods return void, so results reach callers only
 * through the OnServerResponseListener passed in. requestConfirmationCode,
 * sendFirebaseTokenToServer, clearCart and deauth take no listener and report nothing back.
 * Several calls take Realm model types as parameters, such as cart items, favorites and an
 * address.
 */
package ru.sylalio.library.provider.api;

import android.support.annotation.Nullable;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.sylalio.library.model.native_classes.OrderDetails;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.native_classes.PromoCodeInfo;
import ru.sylalio.library.model.native_classes.filter.FilterGroup;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.FavoriteRealm;

public abstract class ServerAPI {

    abstract public void registerUser(String name, String phone, String email, String password, OnServerResponseListener listener);
    /**
     * loginViaPhone and loginViaEmail share one signature, so the kind of login string is chosen
     * by which method is called, not by the arguments.
     */
    abstract public void loginViaPhone(String login, String password, OnServerResponseListener listener);
    abstract public void loginViaEmail(String login, String password, OnServerResponseListener listener);
    abstract public void resetPassword(String login, String finderPropName, OnServerResponseListener listener);
    abstract public void activateNewPassword(String login, String code, String password, String confirmPassword, OnServerResponseListener listener);
    abstract public void migrateUserAuth(String userKey, OnServerResponseListener listener);
    abstract public void updateProfile(String email, String userName, String phoneNumber, boolean subscribed, int regionId, OnServerResponseListener listener);
    abstract public void sendFeedback(String name, String email, String phoneNumber, String feedback, OnServerResponseListener listener);
    /**
     * Unlike its neighbours, this takes no listener, so a caller cannot learn whether the code was
     * sent.
     */
    abstract public void requestConfirmationCode(String phoneNumber);
    abstract public void requestCallback(String name, String phone, String feedback, OnServerResponseListener listener);

    abstract public void getMessageHistory(String userKey, int amount, int regionId, OnServerResponseListener listener);

    // Categories
    abstract public void getCategory(int code, OnServerResponseListener listener);

    // Search
    abstract public void searchProducts(String query, PaginationParams paginationParams,
                                        FilterGroup[] filterParams, OnServerResponseListener listener);

    /**
     * Mirrors searchProducts, with the same paging and FilterGroup array, but takes an ingredient
     * name instead of a free-text query.
     */
    abstract public void searchByIngredient(String ingredient, PaginationParams paginationParams,
                                            FilterGroup[] filterParams, OnServerResponseListener listener);

    // Handbooks
    abstract public void getHandbook(boolean withExpiredActions, boolean isOffers, OnServerResponseListener listener);

    // Product
    abstract public void getProductDetails(int productId, OnServerResponseListener listener);

    // Offers
    abstract public void getOffers(int regionId, OnServerResponseListener listener);
    /**
     * This overload adds PaginationParams and a FilterGroup array like the search calls, while the
     * regionId form takes neither.
     */
    abstract public void getOffers(PaginationParams paginationParams, FilterGroup[] filterParams, OnServerResponseListener listener);
    abstract public void getPromoCategoryOffers(String promoCodes, OnServerResponseListener listener);
    /**
     * getProductDetails is overloaded by id, by EAN string and by id array; Java picks the form by
     * the argument's static type, so an int[] holding one id still uses the array form.
     */
    abstract public void getProductDetails(String ean, OnServerResponseListener listener);
    abstract public void getProductDetails(int[] ids, OnServerResponseListener listener);
    abstract public void convertOffers(ArrayList<Integer> ids, OnServerResponseListener listener);

    // Favorites
    abstract public void getFavorites(OnServerResponseListener listener);
    /**
     * final on a parameter of an abstract method is not part of the signature, so implementations
     * may omit it.
     */
    abstract public void setFavorite(int productId, boolean isFavorite, final OnServerResponseListener listener);
    abstract public void sendFavorites(List<FavoriteRealm> favoritesList, final OnServerResponseListener listener);

    // Social
    abstract public void sendFirebaseTokenToServer(String firebaseToken);
    /**
     * Only token removal takes a listener; sendFirebaseTokenToServer above cannot report success
     * or failure.
     */
    abstract public void deleteFirebaseToken(String firebaseToken, OnServerResponseListener listener);

    // Cart
    abstract public void getCart(@Nullable HashMap<String, PromoCodeInfo> promoCodes, OnServerResponseListener listener);
    /**
     * RealmResults are live results bound to the Realm and thread they came from, so
     * implementations must read them on that thread.
     */
    abstract public void sendCart(RealmResults<CartItemRealm> cartItems, HashMap<String, PromoCodeInfo> promoCodes, final OnServerResponseListener listener);
    /**
     * The annotation only silences unused warnings for clearCart.
     */
    @SuppressWarnings("unused")
    abstract public void clearCart();
    abstract public void changeCartItem(int productId, int productCount, HashMap<String, PromoCodeInfo> promoCodes, final OnServerResponseListener listener);
    abstract public void checkPromoCode(HashMap<String, PromoCodeInfo> promos, OnServerResponseListener listener);

    // Order
    abstract public void makeOrder(OrderDetails orderDetails, OnServerResponseListener listener);
    /**
     * zoneId is a double, unlike the int region ids used elsewhere.
     */
    abstract public void getDeliveryData(AddressRealm address, Date deliveryDate, double zoneId, OnServerResponseListener listener);
    abstract public void getSelfDeliveryData(Date selectedDate, RealmResults<CartItemRealm> cartItems, OnServerResponseListener listener);

    // LoyaltyProgram
    abstract public void getLoyaltyProgramInfo(int regionId, String cardNumber, final OnServerResponseListener listener);

    // Orders History
    abstract public void getOrdersHistory(OnServerResponseListener listener);
    abstract public void getOrderHistoryItem(int orderId, OnServerResponseListener listener);

    // Other
    abstract public void deauth();
    /**
     * Coordinates come in as strings, not numbers, together with a public key.
     */
    abstract public void decodeReceipt(String latitude, String longitude, String publicKey, OnServerResponseListener listener);
}
