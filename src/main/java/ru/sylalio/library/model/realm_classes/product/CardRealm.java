/*
 * Stored card price for a product, read through getId and getPrice only.
 */
package ru.sylalio.library.model.realm_classes.product;

import io.realm.RealmObject;

/**
 * A loyalty card offer attached to a product: the card's id and its price for the product. The id
 * is no primary key, so several products may hold equal cards.
 */
public class CardRealm extends RealmObject {

    /**
     * A String id, so it compares by text. Several rows may share it.
     */
    private String id;
    private String name;
    private String title;
    private double price;
    private int limit;

    public CardRealm() {
    }

    public String getId() {
        return id;
    }

    /**
     * Reads 0.0 when no price was sent.
     */
    public double getPrice() {
        return price;
    }
}
