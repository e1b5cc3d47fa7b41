/*
 * Collects everything a checkout needs into one mutable holder that is filled only through its
 * setters and then handed on whole to be sent. It has no getters, so nothing in this code reads
 * the values back. Whatever turns it into the request reads the fields themselves. A field that is
 * never set goes out with its Java default: null for objects, 0 for numbers. The setters can be
 * called in any order, and each later call overwrites the earlier value.
 */
package ru.sylalio.library.model.native_classes;

import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;

import ru.sylalio.library.model.realm_classes.CartItemRealm;

/**
 * The order sent by ServerAPI.makeOrder. Field names are the keys of the sent order.
 */
public class OrderDetails
{
    /**
     * The contact fields are stored exactly as given. No setter here trims them, checks them or
     * turns null into an empty string.
     */
    private String userName;
    private String userPhone;
    private String userEmail;
    private String deliveryAddress;
    private String city;
    /**
     * city_id and street_id hold 0 until they are set, because an int field cannot be null. An
     * order with a street typed in but no id chosen still carries street_id 0 next to the street
     * text.
     */
    private int city_id;
    private String street;
    private int street_id;
    private String building;
    private String construction;
    private String block;
    /**
     * entrance, floor and apartment are ints as well, so an address without an apartment carries
     * apartment 0 rather than an absent value.
     */
    private int entrance;
    private int floor;
    private int apartment;
    private String intercom;
    /**
     * The day is kept as text, while time_from and time_to are Date objects. Whoever fills them
     * has to keep the two forms consistent, because nothing here compares them.
     */
    private String date;
    private Date time_from;
    private Date time_to;
    private String callInterval;
    private String shipping_id;
    private String shipping_point;
    private int shipping_price;
    /**
     * Stays 0.0 unless setNeed_change is called. The value is passed through as given, with no
     * rounding.
     */
    private double need_change;
    private String comment;
    private String source;
    private String version;
    /**
     * Holds the RealmResults reference itself. As a Realm result it is live and bound to the Realm
     * instance and thread that produced it, so the order has to be read while that Realm is still
     * open.
     */
    private RealmResults<CartItemRealm> products;
    private HashMap<String, PromoCodeInfo> promo;

    public OrderDetails()
    {}

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setUserPhone(String userPhone)
    {
        this.userPhone = userPhone;
    }

    public void setUserEmail(String userEmail)
    {
        this.userEmail = userEmail;
    }

    public void setDeliveryAddress(String deliveryAddress)
    {
        this.deliveryAddress = deliveryAddress;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public void setCity_id(int city_id)
    {
        this.city_id = city_id;
    }

    public void setStreet(String street)
    {
        this.street = street;
    }

    public void setStreet_id(int street_id)
    {
        this.street_id = street_id;
    }

    public void setBuilding(String building)
    {
        this.building = building;
    }

    public void setConstruction(String construction)
    {
        this.construction = construction;
    }

    public void setBlock(String block)
    {
        this.block = block;
    }

    public void setEntrance(int entrance)
    {
        this.entrance = entrance;
    }

    public void setFloor(int floor)
    {
        this.floor = floor;
    }

    public void setApartment(int apartment)
    {
        this.apartment = apartment;
    }

    public void setIntercom(String intercom)
    {
        this.intercom = intercom;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setTime_from(Date time_from)
    {
        this.time_from = time_from;
    }

    public void setTime_to(Date time_to)
    {
        this.time_to = time_to;
    }

    public void setCallInterval(String callInterval)
    {
        this.callInterval = callInterval;
    }

    public void setShipping_id(String shipping_id)
    {
        this.shipping_id = shipping_id;
    }

    public void setShipping_point(String shipping_point)
    {
        this.shipping_point = shipping_point;
    }

    public void setShipping_price(int shipping_price)
    {
        this.shipping_price = shipping_price;
    }

    public void setNeed_change(double need_change)
    {
        this.need_change = need_change;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setProducts(RealmResults<CartItemRealm> products)
    {
        this.products = products;
    }

    /**
     * Keeps a copy, since OrderManager clears the session map right after this.
     */
    public void setPromo(HashMap<String, PromoCodeInfo> promo)
    {
        // The new HashMap copies the entries but shares the PromoCodeInfo objects. A null argument
        // makes this constructor throw NullPointerException, so callers must pass a map, even an
        // empty one.
        this.promo = new HashMap<>(promo);
    }
}
