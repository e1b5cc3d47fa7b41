/*
 * Stored position of a past order. Its product link, name, price, amount and time are each set by
 * their own setter.
 */
package ru.sylalio.library.model.realm_classes.history;

import io.realm.RealmObject;

import java.util.Date;

import ru.sylalio.library.model.realm_classes.product.ProductRealm;

/**
 * One position of a past order. The id is the product id and is no primary key, so several
 * orders may hold the same product.
 */
public class CartHistoryItemRealm extends RealmObject {

    private int id;
    /**
     * A link to a ProductRealm row that may be null if no product was linked.
     */
    private ProductRealm product;
    /**
     * Name and price are stored on this row apart from the linked product, so they keep their
     * values if the product row changes.
     */
    private String name;
    private double price;
    /**
     * An int count, with no check against zero or negative values.
     */
    private int amount;
    private Date timestamp;

    public CartHistoryItemRealm() {
    }

    /**
     * Has no getter here, so the id is set for storage and Realm queries only.
     */
    public void setId(int id) {
        this.id = id;
    }

    public ProductRealm getProduct() {
        return product;
    }

    public void setProduct(ProductRealm product) {
        this.product = product;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Has no getter here and is null until set.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
