/*
 * Stored pickup point. Display fields are read through getters, while the search copies, sort
 * position and cash flag are set from code. Setters on a managed instance need a write
 * transaction.
 */
package ru.sylalio.library.model.realm_classes.pickup;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored pickup point, keyed by id. The LowerCase fields are lower-cased copies for
 * searching, and sort_index keeps the order the points arrived in.
 */
public class PointRealm extends RealmObject {

    /**
     * The point id is the key, so loading a point again replaces its row.
     */
    @PrimaryKey
    private int id;
    private String delivery_id;
    private String info;
    private String address;
    /**
     * Read through getLatitude. The field name is what Realm stores, so renaming it changes the
     * schema.
     */
    private double lattitude;
    private double longitude;
    private String name;
    private String phone;
    private String time_schedule;
    private String infoLowerCase;
    private String addressLowerCase;
    private String nameLowerCase;
    private String time_scheduleLowerCase;
    /**
     * is_partner and max_weight have no accessors here and are filled only by Realm.
     */
    private boolean is_partner;
    private double min_cart;
    /**
     * The minimum cart total for this point. It reads 0.0 when missing, which sets no minimum.
     */
    private double max_weight;
    /**
     * Set by the caller in arrival order. Sorting on it keeps that order, and equal values keep no
     * defined order.
     */
    private int sort_index;
    private boolean cash_only;
    private MetroPointRealm metro;

    public PointRealm() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getInfo() {
        return info;
    }

    public String getPhone() {
        return phone;
    }

    public String getTimeSchedule() {
        return time_schedule;
    }

    public double getLatitude() {
        return lattitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getMin_cart() {
        return min_cart;
    }

    public boolean isCash_only() {
        return cash_only;
    }

    /**
     * Lets code override the stored cash-only flag.
     */
    public void setCash_only(boolean cash_only) {
        this.cash_only = cash_only;
    }

    public void setSort_index(int sort_index) {
        this.sort_index = sort_index;
    }

    /**
     * These setters store what they are given. They do not derive the value from the original
     * field.
     */
    public void setInfoLowerCase(String infoLowerCase) {
        this.infoLowerCase = infoLowerCase;
    }

    public void setAddressLowerCase(String addressLowerCase) {
        this.addressLowerCase = addressLowerCase;
    }

    public void setNameLowerCase(String nameLowerCase) {
        this.nameLowerCase = nameLowerCase;
    }

    public void setTime_scheduleLowerCase(String time_scheduleLowerCase) {
        this.time_scheduleLowerCase = time_scheduleLowerCase;
    }

    /**
     * May be null for points without a metro station.
     */
    public MetroPointRealm getMetro() {
        return metro;
    }
}
