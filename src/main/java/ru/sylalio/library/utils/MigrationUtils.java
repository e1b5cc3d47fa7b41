/*
 * Moves data from the old SharedPreferences stores into the current storage. The cart JSON is
 * replayed item by item into the cart interactor. The region code goes to the new preferences, the
 * user to the auth client and the user key to the cookie store. Both steps run synchronously
 * before the listener is called on the same thread. Neither step clears the old preferences, so
 * the old values remain after the call.
 */
package ru.sylalio.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.sylalio.library.interactor.cart.CartInteractor;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.provider.api.okhttp.Cookies;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.realm.migration.CartItem;

public class MigrationUtils {

    private static final String OLD_PREFERENCES_NAME = "preferences";
    private static final String PREFERENCE_USER_KEY = "user_key";

    public void migrationTo300(Context context, OnMigrationFinishListener listener) {
        migrateCart(context);
        migrateRegionAndAuthorization(context);
        listener.onFinish();
    }

    private void migrateCart(Context context) {
        List<CartItem> cart = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences("cart_preferences",
                Context.MODE_PRIVATE);
        String cartJson = preferences.getString("cart", "");
        // An empty string means no stored cart, so Gson is skipped and the list stays empty.
        if(cartJson.length() > 0) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<CartItem>>(){}.getType();
            cart = gson.fromJson(cartJson, type);
        }
        // Gson returns null for a JSON "null" document, so the null check covers that as well as
        // an empty list.
        if(cart != null && cart.size() > 0) {
            CartInteractor cartInteractor = CartInteractorImpl.getInstance();
            for(CartItem cartItem: cart) {
                cartInteractor.addToCart(null, cartItem.getProduct(), cartItem.getQuantity());
            }
        }
    }

    private void migrateRegionAndAuthorization(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OLD_PREFERENCES_NAME, Context.MODE_PRIVATE);
        Preferences newPreferences = PreferencesFactory.getDefaultPreferences(context);
        // A default of 0, or empty strings, means the value is absent; a stored region code of 0
        // is treated the same way and is not copied.
        int regionCode = preferences.getInt("PREF_USER_REGION_CODE", 0);
        String userJson = preferences.getString("user", "");
        String userKey = preferences.getString(PREFERENCE_USER_KEY, "");
        if(regionCode != 0) newPreferences.setRegionCode(regionCode);
        if(userJson.length() > 0) {
            Gson gson = new Gson();
            User user = gson.fromJson(userJson, User.class);
            AuthPreferencesClient.getInstance().setUser(user);
        }
        if(userKey.length() > 0) {
            Cookies.getInstance(context).setUserKey(userKey);
        }
    }

}
