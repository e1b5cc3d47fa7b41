/*
 * The action is kept under "&pa", and build returns a copy, so later setters leave maps already
 * built unchanged.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Google Analytics e-commerce product action: its fields as Measurement Protocol
 * parameters.
 */
public class ProductAction {

    public static final String ACTION_ADD = "add";
    public static final String ACTION_CHECKOUT = "checkout";
    public static final String ACTION_CLICK = "click";
    public static final String ACTION_PURCHASE = "purchase";
    public static final String ACTION_REMOVE = "remove";

    private final Map<String, String> params = new HashMap<>();

    public ProductAction(String action) {
        params.put("&pa", action);
    }

    public ProductAction setProductActionList(String list) {
        params.put("&pal", list);
        return this;
    }

    public ProductAction setTransactionId(String transactionId) {
        params.put("&ti", transactionId);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(params);
    }
}
