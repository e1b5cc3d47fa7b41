/*
 * Stored favorite state of one product. Each product id has at most one row, and a later write
 * replaces it.
 */
package ru.sylalio.library.model.realm_classes;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-stored favorite mark of a product, keyed by the product id. status false marks a removed
 * favorite, and timestamp is the time of the last change.
 */
public class FavoriteRealm extends RealmObject {

    /**
     * The product id is the key, so marking a product again updates its row instead of adding a
     * new one.
     */
    @PrimaryKey
    private int id;
    private boolean status;
    private Date timestamp;

    public FavoriteRealm() {
    }

    /**
     * The arguments come in the order id, timestamp, status, not in field order. For example, new
     * FavoriteRealm(5, now, false) records that product 5 was removed at now.
     */
    public FavoriteRealm(int id, Date timestamp, boolean status) {
        this.id = id;
        this.timestamp = timestamp;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public boolean getStatus() {
        return status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Only the timestamp can be changed afterwards. status is fixed by the constructor or by
     * Realm.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
