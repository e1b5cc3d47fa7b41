/*
 * Sends app analytics to Google Analytics and Firebase through the application object held by a
 * lazily created shared instance. The shorter send overloads fill in an empty label and a zero
 * value and delegate to the four-argument send. That method builds one Google Analytics event and
 * one Firebase event, and adds a Firebase search event when the action or category mentions
 * search. Screen views go to the application's default tracker. E-commerce actions are mapped to
 * Firebase event names and are sent only when the action name is recognised.
 */
package ru.sylalio.library.utils.analytics;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.firebase.analytics.FirebaseAnalytics;

import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.AnalyticsEvent;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.view.activity.base.BaseActivity;

public class EventsImpl extends EventsAbstract {

    private static EventsImpl instance;
    private PharmaApp application;

    private EventsImpl() {
        // Each public method checks this field for null first, so events are dropped while no
        // application instance is available.
        application = PharmaApp.getInstance();
    }

    public static EventsImpl getInstance() {
        if (instance == null) {
            instance = new EventsImpl();
        }
        return instance;
    }

    @Override
    public void send(EventCategory category, String actionName) {
        send(category, actionName, "", 0);
    }

    @Override
    public void send(EventCategory category, String actionName, String label) {
        send(category, actionName, label, 0);
    }

    @Override
    public void send(EventCategory category, String actionName, String label, long value) {
        // Both a null label and the literal text "null" become empty, so Google Analytics gets an
        // empty label and Firebase gets no label parameter.
        if (label == null) {
            label = "";
        }
        if ("null".equals(label)) {
            label = "";
        }

        // Формируем событие для Google Analytics
        AnalyticsEvent analyticsEvent = new AnalyticsEvent()
                .setCategory(category.name())
                .setAction(actionName)
                .setLabel(label)
                .setValue(value);

        // Формируем событие для Firebase
        String fbEventName = category.name().toLowerCase() + "_" + actionName;
        // The Firebase name above is the lower-case category name joined to the action as given: a
        // category named CART with the action open gives cart_open.
        Bundle fbEventParams = new Bundle();

        // Label and value are added only when present. A value of zero or below is left out, so
        // the zero default from the shorter overloads never appears in Firebase.
        if (!label.isEmpty()) {
            fbEventParams.putString("label", label);
        }
        if (value > 0) {
            fbEventParams.putLong("value", value);
        }

        try {
            if (null != application) {
                application.sendGoogleAnalyticsEvent(analyticsEvent);
                application.sendFirebaseEvent(fbEventName, fbEventParams);
                // The action match is case-sensitive (SEARCH or search, not Search), but the
                // category is lower-cased first. The label is sent as the search term, even when
                // it is empty.
                if (actionName.contains("SEARCH")
                        || actionName.contains("search")
                        || category.name().toLowerCase().contains("search")) {
                    Bundle searchBundle = new Bundle();

                    searchBundle.putString("search_term", label);
                    application.sendFirebaseEvent("search", searchBundle);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void sendECommerceAnalytics(String actionName, @Nullable ProductRealm product, int quantity, double price, @Nullable String couponCode, @Nullable Integer orderId) {
        // E-commerce actions reach Firebase only through this path.
        if (null != application) {
            sendFirebaseECommerceEvent(actionName, product, quantity, price, couponCode, orderId);
        }
    }

    /**
     * Отправка E-Commerce событий для Google Analytics
     */
    private void sendGoogleECommerceEvent(String actionName, @Nullable ProductRealm product, int quantity, @Nullable Integer orderId) {
        String listItemName = (String) BaseActivity.getBuildConfigValue(application.getApplicationContext(), "VERSION_NAME");
        Tracker tracker = application.getDefaultTracker();
        ProductAction productAction;
        Product gaProduct = new Product()
                .setId(String.valueOf(product.getId()))
                .setName(product.getName())
                .setCategory(String.valueOf(product.getParentId()))
                .setBrand(product.getVendor())
                .setPrice(product.getPrice())
                .setQuantity(quantity);

        switch (actionName) {
            case "click":
                productAction = new ProductAction(ProductAction.ACTION_CLICK).setProductActionList(listItemName);
                tracker.send(new HitBuilders.ScreenViewBuilder().addProduct(gaProduct).setProductAction(productAction).build());
                break;
            case "add":
                productAction = new ProductAction(ProductAction.ACTION_ADD).setProductActionList(listItemName);
                tracker.send(new HitBuilders.ScreenViewBuilder().addProduct(gaProduct).setProductAction(productAction).build());
                break;
            case "remove":
                productAction = new ProductAction(ProductAction.ACTION_REMOVE).setProductActionList(listItemName);
                tracker.send(new HitBuilders.ScreenViewBuilder().addProduct(gaProduct).setProductAction(productAction).build());
                break;
            case "checkout":
                productAction = new ProductAction(ProductAction.ACTION_CHECKOUT).setProductActionList(listItemName);
                tracker.send(new HitBuilders.ScreenViewBuilder().addProduct(gaProduct).setProductAction(productAction).build());
                break;
            case "purchase":
                if (null != orderId) {
                    productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setProductActionList(listItemName).setTransactionId(String.valueOf(orderId));
                    tracker.send(new HitBuilders.ScreenViewBuilder().addProduct(gaProduct).setProductAction(productAction).build());
                }
                break;
        }
    }

    /**
     * Отправка E-Commerce событий для Firebase
     */
    private void sendFirebaseECommerceEvent(String actionName, @Nullable ProductRealm product, int quantity, double price, @Nullable String couponCode, @Nullable Integer orderId) {
        // Stays empty for actions that have no case below, such as click, and the check at the end
        // then skips sending.
        String eventName = "";

        // Уже начинаем формировать параметры :)
        Bundle eventParams = new Bundle();

        // With a product, its own price is used instead of the price argument, and value is price
        // times quantity: price 150.0 and quantity 3 give 450.0. Without a product, only the price
        // argument is sent.
        if (null != product) {
            eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(product.getId()));
            eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(product.getName()));
            eventParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, String.valueOf(product.getParentId()));
            eventParams.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
            eventParams.putDouble(FirebaseAnalytics.Param.VALUE, product.getPrice() * quantity);
            eventParams.putDouble(FirebaseAnalytics.Param.PRICE, product.getPrice());
        } else {
            eventParams.putDouble(FirebaseAnalytics.Param.PRICE, price);
        }

        eventParams.putString(FirebaseAnalytics.Param.CURRENCY, "RUB");

        // An empty coupon is treated the same as a missing one.
        if (null != couponCode && !couponCode.isEmpty()) {
            eventParams.putString(FirebaseAnalytics.Param.COUPON, couponCode);
        }

        if (null != orderId) {
            eventParams.putString(FirebaseAnalytics.Param.TRANSACTION_ID, String.valueOf(orderId));
        }

        // Определяем имя события
        switch (actionName) {
            case "add":
                eventName = FirebaseAnalytics.Event.ADD_TO_CART;
                break;
            case "remove":
                eventName = FirebaseAnalytics.Event.REMOVE_FROM_CART;
                break;
            case "checkout":
                eventName = FirebaseAnalytics.Event.BEGIN_CHECKOUT;
                break;
            // A purchase without an order id leaves the name empty, so nothing is sent.
            case "purchase":
                if (null != orderId) {
                    eventName = "ecommerce_purchase";
                }
                break;
        }

        if (!eventName.isEmpty()) {
            application.sendFirebaseEvent(eventName, eventParams);
        }
    }

    @Override
    public void trackScreen(String currentScreenName) {
        // Without the application no tracker can be obtained, so the screen view is skipped.
        if (application == null) {
            return;
        }

        Tracker tracker = application.getDefaultTracker();
        // The screen name is set on the shared tracker before the hit is built, and it stays set
        // for later hits sent from that tracker.
        tracker.setScreenName(currentScreenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
