/*
 * Stored alternative form of a product. Its fields are read-only through getters, which use
 * camelCase names for the snake_case stored fields.
 */
package ru.sylalio.library.model.realm_classes.product;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Another dosage or form of a product, keyed by its product id.
 */
public class FormRealm extends RealmObject {

    /**
     * The product id is the key, so a form shared by several products is one row.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String vendor;
    private String country;
    private String icon;
    private double price;
    private int available_count;
    private String ean;
    /**
     * A flag rather than a price, and false when absent.
     */
    private boolean min_price;
    private int sort;
    private double old_price;
    private int rate;
    private int reviews_count;
    /**
     * popularity, sort, ean and others have no getter here and are filled by Realm only.
     */
    private int popularity;
    private String form;

    public FormRealm() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getCountry() {
        return country;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Reads 0.0 when the form has no old price, so a caller that shows a discount should check for
     * 0.
     */
    public double getOldPrice() {
        return old_price;
    }

    public int getRate() {
        return rate;
    }

    /**
     * Reads the reviews_count field, which is 0 when absent.
     */
    public int getReviewsCount() {
        return reviews_count;
    }
}
