/*
 * Old product row whose field set has to match the stored data, so Realm can open it.
 */
package ru.sylalio.library.model.realm_classes.old;

import io.realm.RealmObject;

/**
 * Product as an older app version stored it, known to Realm as "Product". It is only read, to carry
 * its ids into the current storage.
 */
public class Product extends RealmObject {

    /**
     * Changing, adding or removing any of these fields changes the schema Realm checks, which then
     * needs a migration.
     */
    private String currencyId;
    private int categoryId;
    private int id;
    private String title;
    private float price;
    private float oldPrice;
    private String country;
    private String vendor;
    private String ean;
    private String form;
    private int min;
    private String imageUrl;
    private int availableCount;
    private String description;
    private float rate;
    private boolean active;
    private int discountAmount;
    private int discountFrom;
    private String thumbnail;
    private float popularity;
    private String searchable;
    private int orderId;
    private String shelfLife;

    public Product() {
    }

    /**
     * The only accessor, so the id is all that is read from these rows.
     */
    public int getId() {return id;}
}
