/*
 * Declares, in the io.realm package, an accessor contract for a product record: each of its 23
 * fields has one realmGet$ method and one realmSet$ method. Values come as String, int, float or
 * boolean, and no method throws a checked exception.
 */
package io.realm;

/**
 * Every field named here has both a getter and a setter, and each setter takes the same type its
 * getter returns.
 */
public interface ru_sylalio_library_model_realm_classes_old_ProductRealmProxyInterface {
    /**
     * The getters take no arguments and return the field's current value.
     */
    public String realmGet$currencyId();
    public int realmGet$categoryId();
    public int realmGet$id();
    public String realmGet$title();
    /**
     * Both prices are float, not a decimal type, so they carry float rounding.
     */
    public float realmGet$price();
    public float realmGet$oldPrice();
    public String realmGet$country();
    public String realmGet$vendor();
    public String realmGet$ean();
    public String realmGet$form();
    public int realmGet$min();
    public String realmGet$imageUrl();
    public int realmGet$availableCount();
    public String realmGet$description();
    public float realmGet$rate();
    public boolean realmGet$active();
    public int realmGet$discountAmount();
    public int realmGet$discountFrom();
    public String realmGet$thumbnail();
    public float realmGet$popularity();
    public String realmGet$searchable();
    public int realmGet$orderId();
    public String realmGet$shelfLife();
    /**
     * Each setter takes one new value and returns nothing.
     */
    public void realmSet$currencyId(String value);
    public void realmSet$categoryId(int value);
    public void realmSet$id(int value);
    public void realmSet$title(String value);
    public void realmSet$price(float value);
    public void realmSet$oldPrice(float value);
    public void realmSet$country(String value);
    public void realmSet$vendor(String value);
    public void realmSet$ean(String value);
    public void realmSet$form(String value);
    public void realmSet$min(int value);
    public void realmSet$imageUrl(String value);
    public void realmSet$availableCount(int value);
    public void realmSet$description(String value);
    public void realmSet$rate(float value);
    /**
     * This is the only boolean field.
     */
    public void realmSet$active(boolean value);
    public void realmSet$discountAmount(int value);
    public void realmSet$discountFrom(int value);
    public void realmSet$thumbnail(String value);
    public void realmSet$popularity(float value);
    public void realmSet$searchable(String value);
    public void realmSet$orderId(int value);
    public void realmSet$shelfLife(String value);
}
