/*
 * Stored past order with its positions, totals and delivery details. It is filled field by field
 * through setters, which on a managed object must run in a write transaction. Several delivery
 * fields can be written but not read back through this class.
 */
package ru.sylalio.library.model.realm_classes.history;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored past order, keyed by the order id. Its dates are kept as the text ParsingUtils
 * gives them.
 */
public class OrderHistoryRealm extends RealmObject {

    /**
     * The order id is the key, so storing the same order again replaces its row.
     */
    @PrimaryKey
    private int id;
    /**
     * Links to CartHistoryItemRealm rows. Replacing this list does not delete the old item rows.
     */
    private RealmList<CartHistoryItemRealm> items;
    private String status;
    /**
     * price and delivery_price are doubles. Callers that add them should expect floating-point
     * rounding.
     */
    private double price;
    /**
     * date and delivery_date are plain strings, so sorting by them is text order rather than time
     * order.
     */
    private String date;
    private String delivery_date;
    /**
     * delivery_name and delivery_address have setters only.
     */
    private String delivery_name;
    private double delivery_price;
    private String delivery_address;
    /**
     * The interval bounds are ints with setters only, and they read 0 if never set.
     */
    private int delivery_time_from;
    private int delivery_time_to;
    /**
     * A String, so a missing point reads null rather than 0.
     */
    private String delivery_point_id;
    /**
     * content_token has a setter only.
     */
    private String content_token;
    /**
     * source stays null until setSource is called.
     */
    private String source;

    public OrderHistoryRealm() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public RealmList<CartHistoryItemRealm> getItems() {
        return items;
    }

    public void setItems(RealmList<CartHistoryItemRealm> items) {
        this.items = items;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDelivery_date() {
        return delivery_date;
    }

    public void setDelivery_date(String delivery_date) {
        this.delivery_date = delivery_date;
    }

    public void setDelivery_name(String delivery_name) {
        this.delivery_name = delivery_name;
    }

    public double getDelivery_price() {
        return delivery_price;
    }

    public void setDelivery_price(double delivery_price) {
        this.delivery_price = delivery_price;
    }

    public void setDelivery_address(String delivery_address) {
        this.delivery_address = delivery_address;
    }

    public void setDelivery_time_from(int delivery_time_from) {
        this.delivery_time_from = delivery_time_from;
    }

    public void setDelivery_time_to(int delivery_time_to) {
        this.delivery_time_to = delivery_time_to;
    }

    public String getDelivery_point_id() {
        return delivery_point_id;
    }

    public void setDelivery_point_id(String delivery_point_id) {
        this.delivery_point_id = delivery_point_id;
    }

    public void setContent_token(String content_token) {
        this.content_token = content_token;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
