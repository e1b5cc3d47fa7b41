/*
 * Stored city holding its list of streets. Apart from the timestamp, nothing here can be set from
 * Java, so Realm fills the fields from incoming data.
 */
package ru.sylalio.library.model.realm_classes;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-stored city with its streets, as the handbook sends them.
 */
public class CityRealm extends RealmObject {

    /**
     * Not a primary key, so Realm allows several rows with the same city id.
     */
    private int id;
    private String name;
    /**
     * A RealmList of linked StreetRealm rows. Removing a street from this list does not delete the
     * street row.
     */
    private RealmList<StreetRealm> streets;
    private Date timestamp;

    public CityRealm() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RealmList<StreetRealm> getStreets() {
        return streets;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * The only setter, which marks when this city was stored. It must run in a write transaction
     * on a managed object.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
