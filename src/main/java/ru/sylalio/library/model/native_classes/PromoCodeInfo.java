/*
 * Immutable record of one applied code: id, type and value are fixed by the constructor and
 * afterwards only read.
 */
package ru.sylalio.library.model.native_classes;

/**
 * A promo or loyalty code kept in the cart's map under its program code ("promo" for a common
 * code). id is the gift's offer id, 0 for other types.
 */
public class PromoCodeInfo
{
    private int id;
    private Type type;
    private String value;

    public PromoCodeInfo(int id, Type type, String value)
    {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public int getId()
    {
        return id;
    }

    public Type getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The kind of code, which tells the cart how to read value and id.
     */
    public enum Type
    {
        COMMON,
        GIFT,
        LOYALTY_PROGRAM
    }
}
