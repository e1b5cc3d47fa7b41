/*
 * Turns an Action plus optional string extras into a started activity. route picks the target
 * screen and falls back to MainActivity whenever the extras lack the keys that screen needs; some
 * actions replace the caller's extras with fixed ones. startActivityByClass then copies every
 * extra into the intent as a string. It also adds the typed extras read by ProductActivity,
 * WebViewActivity, SelfDeliveryPickerActivity and RestorePasswordActivity.
 */
package ru.sylalio.library.router;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import ru.sylalio.library.model.enums.WebViewURLs;
import ru.sylalio.library.view.activity.CartActivity;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.MainActivity;
import ru.sylalio.library.view.activity.ProductActivity;
import ru.sylalio.library.view.activity.ProfileActivity;
import ru.sylalio.library.view.activity.WebViewActivity;
import ru.sylalio.library.view.activity.auth.RestorePasswordActivity;
import ru.sylalio.library.view.activity.order.SelfDeliveryPickerActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialFirstOrderActivity;

public class Router {

    /**
     * Each constant has its own case in route that decides its screen.
     */
    public enum Action {
        ACTIVATION,
        AUTH,
        CART,
        CATEGORY,
        DELIVERY,
        DELIVERY_SUBURB,
        OFFER,
        PAGE,
        PICKUP,
        TUTORIAL
    }

    /**
     * An incomplete or null extras map lands on MainActivity instead of the requested screen.
     * AUTH, DELIVERY, DELIVERY_SUBURB and PICKUP are the exceptions, since they need no extras.
     */
    public static void route(Context context, Action action, @Nullable Map<String, String> extras) {
        // Kept whenever a case's key check fails.
        Class activityClass = MainActivity.class;

        switch (action) {
            case ACTIVATION:
                // Both email and code are required because startActivityByClass builds the restore
                // link from them.
                if (extras != null && extras.containsKey("email") && extras.containsKey("code")) {
                    activityClass = RestorePasswordActivity.class;
                }
                break;
            case AUTH:
                activityClass = ProfileActivity.class;
                break;
            case DELIVERY:
                // The caller's extras are thrown away, so only url reaches WebViewActivity. It
                // holds the enum constant's name, which startActivityByClass turns back into a
                // WebViewURLs value.
                extras = new HashMap<>();
                extras.put("url", WebViewURLs.DELIVERY.name());
                activityClass = WebViewActivity.class;
                break;
            case DELIVERY_SUBURB:
                extras = new HashMap<>();
                extras.put("url", WebViewURLs.DELIVERY_SUBURB.name());
                activityClass = WebViewActivity.class;
                break;
            case CART:
                // Either an id or a promo_code is enough to open the cart.
                if (extras != null && (extras.containsKey("id") || extras.containsKey("promo_code"))) {
                    activityClass = CartActivity.class;
                }
                break;
            case CATEGORY:
                if (extras != null && extras.containsKey("id")) {
                    activityClass = CatalogActivity.class;
                }
                break;
            case OFFER:
                if (extras != null && extras.containsKey("id")) {
                    activityClass = ProductActivity.class;
                }
                break;
            case PAGE:
                // url must be the name of a WebViewURLs constant, because it is later passed to
                // WebViewURLs.valueOf, which throws IllegalArgumentException for any other string.
                if (extras != null && extras.containsKey("url")) {
                    activityClass = WebViewActivity.class;
                }
                break;
            case PICKUP:
                extras = new HashMap<>();
                // Stored as the string "true" like every map value. startActivityByClass then
                // overwrites it with a boolean extra under the same key.
                extras.put("callFromMenu", "true");
                activityClass = SelfDeliveryPickerActivity.class;
                break;
            case TUTORIAL:
                if (extras != null && extras.containsKey("page")) {
                    // Only the page value 1rouble selects a tutorial screen; any other value keeps
                    // MainActivity.
                    switch (extras.get("page")) {
                        case "1rouble":
                            activityClass = TutorialFirstOrderActivity.class;
                            break;
                    }
                }
                break;
        }

        startActivityByClass(context, activityClass, extras);
    }

    private static void startActivityByClass(Context context, Class activityClass, @Nullable Map<String, String> extras) {
        Intent intent = new Intent(context, activityClass);
        if (extras != null) {
            // Every value goes in as a String extra, whatever type the target screen reads.
            for (String key : extras.keySet()) {
                String value = extras.get(key);
                intent.putExtra(key, value);
            }
        }
        // The screens read these under their own names and types
        if (activityClass == ProductActivity.class) intent.putExtra("extra_product", Integer.parseInt(extras.get("id")));
        else if (activityClass == WebViewActivity.class) intent.putExtra("URL_type", WebViewURLs.valueOf(extras.get("url")));
        else if (activityClass == SelfDeliveryPickerActivity.class) intent.putExtra("callFromMenu", true);
        else if (activityClass == RestorePasswordActivity.class) intent.setData(Uri.parse("eapteka://email=" + extras.get("email") + "&code=" + extras.get("code")));
        context.startActivity(intent);
    }

}
