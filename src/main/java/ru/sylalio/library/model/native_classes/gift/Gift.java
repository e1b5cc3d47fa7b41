/*
 * Read-only pair parsed from JSON. id reads 0 and code stays null when missing, with no
 * empty-string default.
 */
package ru.sylalio.library.model.native_classes.gift;

/**
 * A gift offer: the product id and the promo code that applies it.
 */
public class Gift {
    private int id;
    private String code;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }
}
