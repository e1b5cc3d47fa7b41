/*
 * Read-only loyalty card type. Its text getters turn null into "" and keep it, while its numbers
 * read 0 when absent.
 */
package ru.sylalio.library.model.native_classes.loyalty;

/**
 * A loyalty card type with the price by that card (value) and the purchases it needs
 * (buy_count). Field names are kept in snake_case like the server keys.
 */
public class CardType {
    private String type;
    private String name;
    /**
     * value and buy_count read 0 if the server omits them. A card with buy_count 0 therefore needs
     * no purchases.
     */
    private double value;
    private int buy_count;

    /**
     * Stores "" back into the field on first use, so the field is never null after this call.
     */
    public String getType() {
        if (type == null) {
            type = "";
        }
        return type;
    }

    public String getName() {
        if (name == null) {
            name = "";
        }
        return name;
    }

    public double getValue() {
        return value;
    }

    public int getBuy_count() {
        return buy_count;
    }
}
