/*
 * Implements ServerAPI as a lazily created singleton that turns each call into an asynchronous
 * request to the backend whose base URL is a string resource. Every public method builds a URL
 * from a path under that base. Reads then go through get, which carries data as query parameters,
 * and writes through send, which carries a JSON body. Both paths pass through request(), which
 * adds the auth, region and platform headers, and enqueue(), which runs the call on OkHttp's
 * worker threads and posts the outcome to the listener on the main looper. The OkHttpClient is
 * shared with the rest of the app, and its interceptor attaches the backend cookies. getInstance
 * needs PharmaApp to be initialised first, because the constructor reads its context.
 */
package ru.sylalio.library.provider.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.realm.RealmResults;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.native_classes.OrderDetails;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.native_classes.PromoCodeInfo;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.model.native_classes.filter.Filter;
import ru.sylalio.library.model.native_classes.filter.FilterGroup;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.FavoriteRealm;
import ru.sylalio.library.provider.api.okhttp.EAptekaOkHttpClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

/**
 * ServerAPI over HTTP (JSON) against R.string.backend_production. Every call carries the headers
 * WebViewActivity sends. Listeners are called on the main thread: onResponse with the response
 * body, onFailure with the server's message or a connection error. A null listener is allowed.
 */
public class ServerAPIImpl extends ServerAPI {

    /**
     * Media type of every request body sent by send; the utf-8 charset makes OkHttp encode the
     * body string as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Gives second precision followed by a literal ".000". No zone is written, so the formatter's
     * default (device) time zone applies.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'.000'";
    /**
     * Shown to the listener whenever OkHttp reports an IOException, so that case never carries the
     * underlying error text. The field is package-private, so other classes in this package can
     * use it.
     */
    static final String NO_CONNECTION_MESSAGE = "Нет соединения с сервером. Проверьте подключение к Интернету";

    /**
     * Created by the first getInstance call and returned unchanged afterwards.
     */
    private static ServerAPIImpl instance;

    /**
     * The application context, not an Activity, so the long-lived singleton keeps no screen alive.
     */
    private final Context context;
    private final OkHttpClient httpClient;
    /**
     * OkHttp calls back on its own threads; posting through this handler makes every listener call
     * run on the main thread.
     */
    private final Handler mainHandler;
    /**
     * Plain Gson used for promo maps and id lists; makeOrder builds its own configured instance.
     */
    private final Gson gson;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private ServerAPIImpl() {
        context = PharmaApp.getInstance().getApplicationContext();
        httpClient = EAptekaOkHttpClient.getInstance();
        mainHandler = new Handler(Looper.getMainLooper());
        gson = new Gson();
    }

    /**
     * The null check is not synchronized; every caller receives the same instance.
     */
    public static ServerAPIImpl getInstance() {
        if (instance == null) {
            instance = new ServerAPIImpl();
        }
        return instance;
    }

    // region Requests

    private HttpUrl.Builder url(String path) {
        // Appends the path to the base string, so url("/offers/" + 5) yields base + "/offers/5".
        // If the joined string is not a valid http(s) URL, parse returns null and newBuilder
        // throws a NullPointerException.
        return HttpUrl.parse(context.getString(R.string.backend_production) + path).newBuilder();
    }

    /**
     * The same headers as WebViewActivity's backend requests; Basic auth only outside the eapteka
     * app, as there.
     */
    private Request.Builder request(HttpUrl url) {
        // Read on every call, so a login, logout or region change applies to the very next request
        // without rebuilding anything.
        Preferences preferences = PreferencesFactory.getDefaultPreferences();
        User user = AuthPreferencesClient.getInstance().getUser();
        // An empty token replaces a missing user or token, so the header is always present and
        // addHeader never receives null.
        String userToken = user != null && user.getToken() != null ? user.getToken() : "";
        String version = preferences.getBuildVersion();

        // Content-Type is set even on GET and DELETE requests, which have no body.
        Request.Builder request = new Request.Builder()
                .url(url)
                .addHeader("user-token", userToken)
                .addHeader("region-id", String.valueOf(preferences.getRegionCode()))
                .addHeader("platform", "android")
                .addHeader("version", version != null ? version : "")
                .addHeader("api-key", context.getString(R.string.api_key))
                .addHeader("Content-Type", "application/json");
        // The Basic auth header goes out only when the running package is not the one named here.
        if (!"ru.sylalio.eapteka".equals(context.getPackageName())) {
            request.addHeader("Authorization", context.getString(R.string.basic_auth));
        }
        return request;
    }

    /**
     * Adds a query parameter with every reserved character percent-encoded (OkHttp 2 leaves
     * braces and some others as they are).
     */
    private static HttpUrl.Builder query(HttpUrl.Builder url, String name, String value) {
        // URLEncoder turns spaces into '+' and encodes every other reserved character, so {"a":1}
        // becomes %7B%22a%22%3A1%7D. The encoded-parameter method is used so OkHttp does not
        // encode the result a second time.
        try {
            return url.addEncodedQueryParameter(name, URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch only satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Completes the URL and sends it as a bodiless GET, with the shared headers.
     */
    private void get(HttpUrl.Builder url, @Nullable OnServerResponseListener listener) {
        enqueue(request(url.build()).get().build(), listener);
    }

    /**
     * The JSON tree is serialized compactly with toString, and method is passed straight to OkHttp
     * ("POST", "PUT").
     */
    private void send(String method, HttpUrl.Builder url, JsonElement body, @Nullable OnServerResponseListener listener) {
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        enqueue(request(url.build()).method(method, requestBody).build(), listener);
    }

    /**
     * Returns at once; the outcome reaches the listener later, on the main thread, or is dropped
     * when the listener is null.
     */
    private void enqueue(Request request, @Nullable OnServerResponseListener listener) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Covers failures before any response arrives, such as no network or a timeout,
                // and always reports NO_CONNECTION_MESSAGE.
                postFailure(listener, NO_CONNECTION_MESSAGE);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The whole body is read and closed here on the worker thread, because the main
                // thread must not do network I/O and the lambda below only receives a String.
                String body = response.body().string();
                // Any 2xx code counts as success; every other code, such as 401 or 500, goes to
                // onFailure with a message taken from the body.
                if (response.isSuccessful()) {
                    if (listener != null) mainHandler.post(() -> listener.onResponse(body));
                } else {
                    postFailure(listener, errorMessage(response.code(), body));
                }
            }
        });
    }

    /**
     * A null listener makes failures silent, matching the fire-and-forget calls that pass null.
     */
    private void postFailure(@Nullable OnServerResponseListener listener, String message) {
        if (listener != null) mainHandler.post(() -> listener.onFailure(message));
    }

    /**
     * The server's "message" when the error body has one.
     */
    private static String errorMessage(int code, String body) {
        // Throws and falls through when the body is not a JSON object or has no "message"; an
        // empty message also falls through.
        try {
            String message = new JSONObject(body).getString("message");
            if (message.length() > 0) return message;
        } catch (Exception ignored) {
        }
        // For example, a 502 with an HTML body yields "Ошибка сервера (502)".
        return "Ошибка сервера (" + code + ")";
    }

    /**
     * Arguments alternate key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a null value is stored as JSON null.
     */
    private static JsonObject object(String... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    /**
     * Paging, sort order and the checked filters as filter_<group code>=<value>,<value>.
     */
    private static HttpUrl.Builder page(HttpUrl.Builder url, PaginationParams paginationParams, @Nullable FilterGroup[] filterParams) {
        // offset and limit come from paginationParams, and sort is the enum constant's name.
        url.addQueryParameter("offset", String.valueOf(paginationParams.getOffset()))
                .addQueryParameter("limit", String.valueOf(paginationParams.getPageSize()))
                .addQueryParameter("sort", paginationParams.getSort().name());
        if (filterParams != null) {
            for (FilterGroup group : filterParams) {
                StringBuilder values = new StringBuilder();
                // A group whose filter array is null is treated as having no filters.
                for (Filter filter : group.getFilters() != null ? group.getFilters() : new Filter[0]) {
                    // Unchecked filters are left out; a group with no checked filter adds no
                    // parameter at all.
                    if (!filter.isChecked()) continue;
                    if (values.length() > 0) values.append(',');
                    // The values are joined with commas before encoding. Checked "x" and "y" in
                    // group "brand" give filter_brand=x%2Cy, since query() encodes the comma.
                    values.append(filter.getNameTrans());
                }
                if (values.length() > 0) query(url, "filter_" + group.getCode(), values.toString());
            }
        }
        return url;
    }

    /**
     * A null map is sent as {}. Otherwise the map's keys become JSON keys and each PromoCodeInfo
     * is serialized field by field by Gson.
     */
    private JsonElement promo(@Nullable HashMap<String, PromoCodeInfo> promoCodes) {
        return promoCodes != null ? gson.toJsonTree(promoCodes) : new JsonObject();
    }

    /**
     * Keeps only id and amount per item; makeOrder adds price through its own serializer.
     */
    private static JsonArray cartItems(List<CartItemRealm> cartItems) {
        JsonArray items = new JsonArray();
        for (CartItemRealm item : cartItems) {
            JsonObject o = new JsonObject();
            o.addProperty("id", item.getId());
            o.addProperty("amount", item.getAmount());
            items.add(o);
        }
        return items;
    }

    // endregion

    // region Accounts

    @Override
    public void registerUser(String name, String phone, String email, String password, OnServerResponseListener listener) {
        // All four values go as JSON strings in one POST.
        send("POST", url("/users"), object("name", name, "phone", phone, "email", email, "password", password), listener);
    }

    @Override
    public void loginViaPhone(String login, String password, OnServerResponseListener listener) {
        // The password argument is sent under the "code" key.
        send("POST", url("/auth/phone"), object("phone", login, "code", password), listener);
    }

    @Override
    public void loginViaEmail(String login, String password, OnServerResponseListener listener) {
        send("POST", url("/auth/email"), object("login", login, "password", password), listener);
    }

    @Override
    public void resetPassword(String phone, String email, OnServerResponseListener listener) {
        send("POST", url("/auth/password/reset"), object("phone", phone, "email", email), listener);
    }

    @Override
    public void activateNewPassword(String phone, String email, String password, String code, OnServerResponseListener listener) {
        send("POST", url("/auth/password"), object("email", email, "code", code, "password", password), listener);
    }

    @Override
    public void migrateUserAuth(String userKey, OnServerResponseListener listener) {
        send("POST", url("/auth/migrate"), object("user_key", userKey), listener);
    }

    @Override
    public void updateProfile(String userName, String phoneNumber, String email, boolean subscribed, int userId, OnServerResponseListener listener) {
        JsonObject body = object("name", userName, "phone", phoneNumber, "email", email);
        // Added separately because object() only stores strings; this keeps subscription a JSON
        // boolean.
        body.addProperty("subscription", subscribed);
        // userId is placed in the path, as in /users/42.
        send("PUT", url("/users/" + userId), body, listener);
    }

    @Override
    public void sendFeedback(String name, String email, String feedback, String theme, OnServerResponseListener listener) {
        send("POST", url("/feedback"), object("name", name, "email", email, "text", feedback, "theme", theme), listener);
    }

    @Override
    public void requestConfirmationCode(String phoneNumber) {
        // No listener is given, so both success and failure are ignored.
        send("POST", url("/auth/sms"), object("phone", phoneNumber), null);
    }

    @Override
    public void requestCallback(String name, String phone, String feedback, OnServerResponseListener listener) {
        send("POST", url("/callback"), object("name", name, "phone", phone, "time", feedback), listener);
    }

    @Override
    public void getMessageHistory(String userKey, int offset, int count, OnServerResponseListener listener) {
        HttpUrl.Builder url = url("/messages")
                .addQueryParameter("offset", String.valueOf(offset))
                .addQueryParameter("limit", String.valueOf(count));
        // user_key is sent only when it is non-null and non-empty; offset and limit are always
        // sent.
        if (userKey != null && userKey.length() > 0) query(url, "user_key", userKey);
        get(url, listener);
    }

    // endregion

    // region Catalogue

    @Override
    public void getCategory(int code, OnServerResponseListener listener) {
        get(url("/categories/" + code), listener);
    }

    /**
     * The search text is added as q, encoded through query(), before the paging and filter
     * parameters.
     */
    @Override
    public void searchProducts(String query, PaginationParams paginationParams, FilterGroup[] filterParams, OnServerResponseListener listener) {
        get(page(query(url("/offers/search"), "q", query), paginationParams, filterParams), listener);
    }

    @Override
    public void searchByIngredient(String ingredient, PaginationParams paginationParams, FilterGroup[] filterParams, OnServerResponseListener listener) {
        get(page(query(url("/offers/ingredient"), "q", ingredient), paginationParams, filterParams), listener);
    }

    /**
     * Booleans go as "1" or "0".
     */
    @Override
    public void getHandbook(boolean withCities, boolean isOffers, OnServerResponseListener listener) {
        get(url("/handbook")
                .addQueryParameter("cities", withCities ? "1" : "0")
                .addQueryParameter("offers_only", isOffers ? "1" : "0"), listener);
    }

    @Override
    public void getProductDetails(int productId, OnServerResponseListener listener) {
        get(url("/offers/" + productId), listener);
    }

    @Override
    public void getOffers(int regionId, OnServerResponseListener listener) {
        get(url("/offers/daily").addQueryParameter("region", String.valueOf(regionId)), listener);
    }

    @Override
    public void getOffers(PaginationParams paginationParams, FilterGroup[] filterParams, OnServerResponseListener listener) {
        // The category id comes from paginationParams itself and is added before the paging
        // parameters.
        HttpUrl.Builder url = url("/offers").addQueryParameter("category", String.valueOf(paginationParams.getParentCategoryId()));
        get(page(url, paginationParams, filterParams), listener);
    }

    @Override
    public void getPromoCategoryOffers(String promoCodes, OnServerResponseListener listener) {
        get(query(url("/offers/promo"), "codes", promoCodes), listener);
    }

    @Override
    public void getProductDetails(String ean, OnServerResponseListener listener) {
        get(url("/offers/ean").addPathSegment(ean), listener);
    }

    @Override
    public void getProductDetails(int[] ids, OnServerResponseListener listener) {
        // Joins the ids with commas, so {3, 5, 8} gives "3,5,8"; an empty array sends an empty ids
        // value.
        StringBuilder list = new StringBuilder();
        for (int id : ids) {
            if (list.length() > 0) list.append(',');
            list.append(id);
        }
        get(url("/offers/ids").addQueryParameter("ids", list.toString()), listener);
    }

    @Override
    public void convertOffers(ArrayList<Integer> ids, OnServerResponseListener listener) {
        JsonObject body = new JsonObject();
        // Gson turns the list into a JSON array of numbers, e.g. {"ids":[3,5]}.
        body.add("ids", gson.toJsonTree(ids));
        send("POST", url("/offers/convert"), body, listener);
    }

    // endregion

    // region Favorites

    @Override
    public void getFavorites(OnServerResponseListener listener) {
        get(url("/favorites"), listener);
    }

    @Override
    public void setFavorite(int productId, boolean isFavorite, OnServerResponseListener listener) {
        JsonObject body = new JsonObject();
        // status is a JSON boolean; true or false selects the state for this one product.
        body.addProperty("status", isFavorite);
        send("PUT", url("/favorites/" + productId), body, listener);
    }

    @Override
    public void sendFavorites(List<FavoriteRealm> favoritesList, OnServerResponseListener listener) {
        // A new formatter is made on each call; SimpleDateFormat keeps mutable state, so each call
        // gets its own.
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        JsonArray body = new JsonArray();
        for (FavoriteRealm favorite : favoritesList) {
            JsonObject o = new JsonObject();
            o.addProperty("id", favorite.getId());
            // Each timestamp uses DATE_TIME_FORMAT in the default time zone; the whole list is
            // sent as a JSON array in one PUT.
            o.addProperty("timestamp", format.format(favorite.getTimestamp()));
            o.addProperty("status", favorite.getStatus());
            body.add(o);
        }
        send("PUT", url("/favorites"), body, listener);
    }

    // endregion

    // region Push tokens

    @Override
    public void sendFirebaseTokenToServer(String firebaseToken) {
        // Fire-and-forget: there is no listener to learn whether registration succeeded.
        send("POST", url("/push-tokens"), object("token", firebaseToken), null);
    }

    @Override
    public void deleteFirebaseToken(String firebaseToken, OnServerResponseListener listener) {
        // The token is its own encoded path segment, and DELETE carries no body.
        enqueue(request(url("/push-tokens").addPathSegment(firebaseToken).build()).delete().build(), listener);
    }

    // endregion

    // region Cart

    @Override
    public void getCart(@Nullable HashMap<String, PromoCodeInfo> promoCodes, OnServerResponseListener listener) {
        get(query(url("/cart"), "promo", promo(promoCodes).toString()), listener);
    }

    @Override
    public void sendCart(RealmResults<CartItemRealm> cartItems, HashMap<String, PromoCodeInfo> promoCodes, OnServerResponseListener listener) {
        // Items are reduced to id and amount, and promo is {} when no codes are given.
        JsonObject body = new JsonObject();
        body.add("items", cartItems(cartItems));
        body.add("promo", promo(promoCodes));
        send("PUT", url("/cart"), body, listener);
    }

    @Override
    public void clearCart() {
        // No listener: the cart is cleared on the server without reporting the result.
        enqueue(request(url("/cart").build()).delete().build(), null);
    }

    @Override
    public void changeCartItem(int productId, int productCount, HashMap<String, PromoCodeInfo> promoCodes, OnServerResponseListener listener) {
        JsonObject body = new JsonObject();
        // Sets the product's amount in the server cart; promo codes go along in the same body.
        body.addProperty("amount", productCount);
        body.add("promo", promo(promoCodes));
        send("PUT", url("/cart/items/" + productId), body, listener);
    }

    @Override
    public void checkPromoCode(HashMap<String, PromoCodeInfo> promos, OnServerResponseListener listener) {
        // The promo map is wrapped under "promo", the same shape sendCart and changeCartItem use.
        JsonObject body = new JsonObject();
        body.add("promo", promo(promos));
        send("POST", url("/cart/promo"), body, listener);
    }

    // endregion

    // region Order

    /**
     * The order's fields by name; its products as {id, amount, price}.
     */
    @Override
    public void makeOrder(OrderDetails orderDetails, OnServerResponseListener listener) {
        // Built on each call rather than reusing gson, so that it can carry the date format and
        // the item serializer. Dates anywhere in OrderDetails are written with DATE_TIME_FORMAT.
        Gson orderGson = new GsonBuilder()
                .setDateFormat(DATE_TIME_FORMAT)
                .registerTypeHierarchyAdapter(CartItemRealm.class, (JsonSerializer<CartItemRealm>) (item, type, ctx) -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", item.getId());
                    o.addProperty("amount", item.getAmount());
                    o.addProperty("price", item.getCartItemPrice());
                    return o;
                })
                .create();
        // Other OrderDetails fields are serialized by reflection under their field names.
        send("POST", url("/orders"), orderGson.toJsonTree(orderDetails), listener);
    }

    @Override
    public void getDeliveryData(AddressRealm address, Date deliveryDate, double weight, OnServerResponseListener listener) {
        // city and street ids are sent as numbers, the date as yyyy-MM-dd, and the weight through
        // String.valueOf, so 1.5 becomes "1.5" and 2 becomes "2.0".
        HttpUrl.Builder url = url("/delivery")
                .addQueryParameter("city_id", String.valueOf(address.getCityId()))
                .addQueryParameter("street_id", String.valueOf(address.getStreetId()))
                .addQueryParameter("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(deliveryDate))
                .addQueryParameter("weight", String.valueOf(weight));
        get(query(url, "building", address.getBuilding() != null ? address.getBuilding() : ""), listener);
    }

    @Override
    public void getSelfDeliveryData(Date selectedDate, RealmResults<CartItemRealm> cartItems, OnServerResponseListener listener) {
        // The date is sent as yyyy-MM-dd, with the cart items beside it as id/amount pairs.
        JsonObject body = object("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedDate));
        body.add("items", cartItems(cartItems));
        send("POST", url("/pickup/dates"), body, listener);
    }

    // endregion

    @Override
    public void getLoyaltyProgramInfo(int offerId, String programId, OnServerResponseListener listener) {
        // program is added only when programId is non-null; an empty string is still sent.
        HttpUrl.Builder url = url("/loyalty").addQueryParameter("offer_id", String.valueOf(offerId));
        if (programId != null) query(url, "program", programId);
        get(url, listener);
    }

    @Override
    public void getOrdersHistory(OnServerResponseListener listener) {
        get(url("/orders"), listener);
    }

    @Override
    public void getOrderHistoryItem(int orderId, OnServerResponseListener listener) {
        get(url("/orders/" + orderId), listener);
    }

    @Override
    public void deauth() {
        // Sends an empty JSON object as the body and ignores the outcome.
        send("POST", url("/auth/logout"), new JsonObject(), null);
    }

    @Override
    public void decodeReceipt(String latitude, String longitude, String publicKey, OnServerResponseListener listener) {
        // Coordinates and key are passed as strings in the JSON body.
        send("POST", url("/receipts/decode"), object("latitude", latitude, "longitude", longitude, "public_key", publicKey), listener);
    }
}
