/*
 * Stored order summary that a message links to. With no accessors, its fields can only be filled
 * and queried by field name through Realm.
 */
package ru.sylalio.library.model.realm_classes.messages;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The order a message tells about, keyed by the order id.
 */
public class OrderRealm extends RealmObject {

    /**
     * The order id is the key, so several messages about one order share this row.
     */
    @PrimaryKey
    private int id;
    private String status;
    private double price;

    public OrderRealm() {
    }
}
