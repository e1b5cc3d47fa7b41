/*
 * Moves data left by an earlier app build into the current storage and server account, starting
 * only when isMigrationNeeded finds the old region key but no new region code. The region code is
 * mapped, and any saved email and password are replayed as a login. The old cart JSON is read into
 * the static maps cartIds and allIds. convertOffers then sends the keys of allIds to the server,
 * fills allNewIds from the reply and, inside that callback, re-keys the cart and requests product
 * details for favorites and cart. The maps are static, so their entries stay across calls, and
 * migrateCart must run before convertOffers because the request list is taken from allIds when it
 * is sent.
 */
package ru.sylalio.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.model.realm_classes.old.Product;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.provider.realm.migration.RealmMigrationPiluli;

public class PiluliMigrationUtils {
    /**
     * Maps an old product id to its converted id once that is known; migrateFavorites fills it
     * with 0 as a placeholder and the convertOffers reply updates it.
     */
    private static HashMap<Integer, Integer> favoriteIds = new HashMap<>();
    /**
     * Product id to saved quantity; keys start as old ids and are replaced by new ids in the
     * convertOffers reply.
     */
    private static HashMap<Integer, Integer> cartIds = new HashMap<>();
    /**
     * Every old id collected from the cart or favorites, with 0 as the value; its keys form the
     * conversion request.
     */
    private static HashMap<Integer, Integer> allIds = new HashMap<>();
    /**
     * Old id to new id, as returned by the server conversion.
     */
    private static HashMap<Integer, Integer> allNewIds = new HashMap<>();
    /**
     * Realm client assigned in the conversion reply and used by both product-detail callbacks.
     */
    private static Client client;

    public static void migratePiluli(Context context, ServerAPI serverAPI) {
        // Every migration step starts from here, so when the check returns false nothing in this
        // class touches the maps or the server.
        if (isMigrationNeeded(context)) {
            migrateRegionIdAndAuthorization(context, serverAPI);
            migrateCart(context);
            convertOffers(serverAPI);
        }
    }

    private static void migrateCart(Context context) {
        //restore cart from shared preferences
        SharedPreferences preferences = context.getSharedPreferences("cart_preferences", Context.MODE_PRIVATE);
        // A missing key gives "[]", which runs the loop zero times and leaves the maps unchanged.
        String data = preferences.getString("cart", "[]");
        // A malformed element throws and ends the loop but keeps the entries parsed before it, and
        // a repeated product id keeps the last quantity. For example,
        // [{"product":{"id":5},"quantity":2}] leaves cartIds {5=2} and allIds {5=0}.
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONObject productObject = jsonObject.getJSONObject("product");

                int count = jsonObject.getInt("quantity");
                int id = productObject.getInt("id");
                cartIds.put(id, count);
                allIds.put(id, 0);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Opens the "favorites" Realm at schema version 16 with RealmMigrationPiluli applied, reads
     * every stored Product, and records each id in favoriteIds and allIds with 0 as the
     * placeholder value; the Realm is closed after the loop.
     */
    private static void migrateFavorites(Context context) {
        Realm.init(context.getApplicationContext());
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .name("favorites")
                .schemaVersion(16)
                .migration(new RealmMigrationPiluli())
                .build();

        Realm realm = Realm.getInstance(configuration);

        RealmResults<Product> favorites = realm.where(Product.class)
                .findAll();

        for (Product product : favorites) {
            favoriteIds.put(product.getId(), 0);
            allIds.put(product.getId(), 0);
        }
        realm.close();
    }


    private static void convertOffers(ServerAPI serverAPI) {
        // The id list is copied from allIds at this call, so ids added later are not sent. All
        // handling happens in the callback; onFailure does nothing, so the cart and favorites then
        // stay unconverted.
        serverAPI.convertOffers(new ArrayList(allIds.keySet()), new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONArray offersOldInfo = null;
                try {
                    JSONObject json = new JSONObject(response);
                    offersOldInfo = json.getJSONArray("offers");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A missing or unparsable reply leaves offersOldInfo null; the code still goes on
                // and requests details with the unconverted ids.
                if (offersOldInfo != null && offersOldInfo.length() > 0) {
                    for (int i = 0; i < offersOldInfo.length(); i++) {
                        try {
                            JSONObject offer = offersOldInfo.getJSONObject(i);
                            String oldId = offer.getString("old");
                            String newId = offer.getString("new");
                            // A pair such as old "120" with new "4501" becomes allNewIds
                            // {120=4501}; an element that lacks either key throws JSONException
                            // and is skipped.
                            if (oldId != null && newId != null) {
                                allNewIds.put(Integer.parseInt(oldId), Integer.parseInt(newId));
                            }
                        } catch (JSONException e) {
                            //пропускаем
                        }
                    }
                }


                CartInteractorImpl cartInteractor = CartInteractorImpl.getInstance();
                client = RealmClientFactory.getRealmClient();
                // Cart quantities move from the old id key to the new one, so cartIds {120=2} with
                // {120=4501} becomes {4501=2}. Favorites keep the old id as key and take the new
                // id as value, and the values are what the favorites request reads.
                for (Map.Entry<Integer, Integer> entry : allNewIds.entrySet()) {
                    if (cartIds.containsKey(entry.getKey())) {
                        int count = cartIds.get(entry.getKey());
                        cartIds.remove(entry.getKey());
                        cartIds.put(entry.getValue(), count);
                    }
                    if (favoriteIds.containsKey(entry.getKey())) {
                        favoriteIds.put(entry.getKey(), entry.getValue());
                    }

                }

                // Favorite ids come from the map values, so a favorite with no conversion is still
                // sent as its placeholder 0.
                int[] arrayFavorites = Stream.of(favoriteIds.values())
                        .mapToInt(i -> i)
                        .toArray();
                serverAPI.getProductDetails(arrayFavorites, new OnServerResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // If storing the returned products gives a null result, the client clears
                        // favorites.
                        RealmResults<ProductRealm> result = client.putProductsFromJson(response, -1, false);
                        if (result == null) {
                            client.clearFavorites();
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        System.out.println("");
                    }
                });


                // Cart ids come from the keys, so a cart entry with no conversion is requested
                // under its old id.
                int[] arrayCart = Stream.of(cartIds.keySet())
                        .mapToInt(i -> i)
                        .toArray();
                serverAPI.getProductDetails(arrayCart, new OnServerResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        RealmResults<ProductRealm> result = client.putProductsFromJson(response, -1, false);
                        if (result == null) {
                            return;
                        }
                        // Only stored products whose id is still a cartIds key are added back,
                        // each with its saved quantity.
                        for(ProductRealm product : result) {
                            if (cartIds.containsKey(product.getId())) {
                               int count = cartIds.get(product.getId());

                               cartInteractor.addToCart(null, product, count);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        System.out.println("");
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }


    private static boolean isMigrationNeeded(Context context) {
        Preferences preferencesClient = PreferencesFactory.getDefaultPreferences(context);
        // Reads the old preferences file directly; migration is needed only while the old region
        // key exists and the current region code is still 0.
        SharedPreferences sharedPreferences = context.getSharedPreferences("preferences",Context.MODE_PRIVATE);
        boolean isOldTokenAvailable = sharedPreferences.contains("PREF_USER_REGION_CODE") &&
                preferencesClient.getRegionCode() == 0;
        return isOldTokenAvailable;
    }


    private static void migrateRegionIdAndAuthorization(Context context, ServerAPI serverAPI) {
        AuthPreferencesClient authPreferencesClient = AuthPreferencesClient.getInstance();
        Preferences defaultPreferencesClient = PreferencesFactory.getDefaultPreferences(context);

        SharedPreferences sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        //receive old region
        int oldRegionCode = sharedPreferences.getInt("PREF_USER_REGION_CODE", 0);
        // Old code 3 becomes 618, 11 becomes 1084, and every other value, including the
        // missing-key default 0, becomes 672. Each branch stores a nonzero code, so the
        // region-code-zero test in isMigrationNeeded fails once that code is read back.
        switch (oldRegionCode) {
            case 3: {
                defaultPreferencesClient.setRegionCode(618);
                break;
            }
            case 11 : {
                defaultPreferencesClient.setRegionCode(1084);
                break;
            }
            default: {
                defaultPreferencesClient.setRegionCode(672); //для всех остальных
            }
        }


        // The old user JSON is read twice: Gson gives the email through User, and a JSONObject
        // gives the password. The password stays empty if its key is absent, and then the login is
        // skipped.
        String oldOldUserJson = sharedPreferences.getString("user", "");
        if (oldOldUserJson.length() > 0) {
            User oldOldUser = new Gson().fromJson(oldOldUserJson, User.class);
            String oldOldEmail = oldOldUser.getEmail();
            String oldOldPassword = "";
            try {
                JSONObject json2 = new JSONObject(oldOldUserJson);
                oldOldPassword = json2.getString("password");
            } catch (JSONException e) {

            }
            if (!oldOldEmail.isEmpty() && !oldOldPassword.isEmpty()) {
                serverAPI.loginViaEmail(oldOldEmail, oldOldPassword, new OnServerResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        User user = ParsingUtils.parseUser(response, null);
                        // A reply shorter than 3 characters, a user id of 0 or an empty token
                        // counts as failed authentication and only shows a toast.
                        if (response.length() < 3 || user.getId() == 0 || user.getToken().length() == 0) {
                            Toast.makeText(context, "Ошибка аутентификации", Toast.LENGTH_LONG).show();
                        } else {
                            // On success the user and the cart token from the same reply are
                            // stored, then the device's Firebase token is sent if one is
                            // available.
                            authPreferencesClient.setUser(user); //запоминаем пользователя
                            String newCartToken = ParsingUtils.parseCartToken(response);
                            defaultPreferencesClient.setCartToken(newCartToken);

                            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                            if (firebaseToken != null) serverAPI.sendFirebaseTokenToServer(firebaseToken); //регистрация токена для пуш
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                    }
                });
            }


        }


    }

}
