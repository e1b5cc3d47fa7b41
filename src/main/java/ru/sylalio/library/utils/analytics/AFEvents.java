/*
 * Reports registration, add-to-cart and purchase events to AppsFlyer through one lazily created
 * shared instance that holds the application object. Each method builds a map from AppsFlyer
 * parameter names to values and passes it to trackEvent with the application context. Prices and
 * revenue are sent in roubles as whole numbers.
 */
package ru.sylalio.library.utils.analytics;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

/**
 * AppsFlyer analytics events.
 */
public class AFEvents {

    private static AFEvents instance;
    private PharmaApp application;

    private AFEvents() {
        // The application is read once, on the first getInstance call, and every later event uses
        // that same object for its context.
        application = PharmaApp.getInstance();
    }

    public static AFEvents getInstance() {
        if (instance == null) {
            instance = new AFEvents();
        }
        return instance;
    }

    public void sendRegistartionEvent() {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.REGSITRATION_METHOD, "e-mail");
        AppsFlyerLib.getInstance().trackEvent(application.getApplicationContext(), AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
    }

    public void sendAddToCartEvent(ProductRealm product, int quantity) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, String.valueOf(product.getId()));
        // The cast drops the fraction rather than rounding, so a price of 199.99 is sent as 199.
        eventValue.put(AFInAppEventParameterName.PRICE, (int) product.getPrice());
        eventValue.put(AFInAppEventParameterName.QUANTITY, quantity);
        eventValue.put(AFInAppEventParameterName.CURRENCY, "RUB");
        AppsFlyerLib.getInstance().trackEvent(application.getApplicationContext(), AFInAppEventType.ADD_TO_CART, eventValue);
    }

    public void sendPurchaseEvent(RealmResults<CartItemRealm> cartItemRealms, double cartTotalPrice) {
        // A null result sends nothing, while an empty result still sends a purchase with empty
        // arrays and the given revenue.
        if (cartItemRealms == null) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<Integer> prices = new ArrayList<>();
        ArrayList<Integer> quantity = new ArrayList<>();
        // All three lists are filled in the same pass, so position i in each array describes the
        // same cart item.
        for (CartItemRealm item : cartItemRealms) {
            ids.add(String.valueOf(item.getProduct().getId()));
            prices.add((int) item.getProduct().getPrice());
            quantity.add(item.getAmount());
        }
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, ids.toArray(new String[ids.size()]));
        eventValue.put(AFInAppEventParameterName.PRICE, prices.toArray(new Integer[prices.size()]));
        eventValue.put(AFInAppEventParameterName.QUANTITY, quantity.toArray(new Integer[quantity.size()]));
        eventValue.put(AFInAppEventParameterName.CURRENCY, "RUB");
        // Revenue is the caller's total, not a sum of prices times amounts, and it is also
        // truncated: 1499.90 becomes 1499.
        eventValue.put(AFInAppEventParameterName.REVENUE, (int) cartTotalPrice);


        AppsFlyerLib.getInstance().trackEvent(application.getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
    }

}
