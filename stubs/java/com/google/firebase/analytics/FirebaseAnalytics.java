package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Firebase Analytics: logged events and user properties are sent nowhere.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * Also hands the application context to the other Firebase stand-ins.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.initializeApp(context);
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Accepts any event name or parameters, while the Firebase SDK limits event names to 40
     * characters and rejects invalid ones.
     */
    public void logEvent(String name, Bundle params) {
    }

    public void setUserProperty(String name, String value) {
    }

    public static class Param {
        public static final String COUPON = "coupon";
        public static final String CURRENCY = "currency";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";
    }

    public static class Event {
        public static final String ADD_TO_CART = "add_to_cart";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String REMOVE_FROM_CART = "remove_from_cart";
    }
}
