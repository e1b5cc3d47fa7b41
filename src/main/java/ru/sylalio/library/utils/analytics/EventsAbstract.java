/*
 * Declares the analytics operations that callers use: categorised events with an optional label
 * and numeric value, screen tracking, and e-commerce actions on a product with quantity, price, an
 * optional coupon code and an optional order id.
 */
package ru.sylalio.library.utils.analytics;

import android.support.annotation.Nullable;

import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

public abstract class EventsAbstract {

    public abstract void send(EventCategory category, String actionName);

    public abstract void send(EventCategory category, String actionName, String label);

    public abstract void send(EventCategory category, String actionName, String label, long value);

    public abstract void trackScreen(String screenName);

    public abstract void sendECommerceAnalytics(String actionName, ProductRealm product, int quantity, double price, @Nullable String couponCode, @Nullable Integer orderId);

}
