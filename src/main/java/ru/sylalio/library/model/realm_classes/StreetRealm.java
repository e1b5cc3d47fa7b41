/*
 * Stored street with a plain name and a search key. Each is written by its own setter.
 */
package ru.sylalio.library.model.realm_classes;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored street, keyed by id. name_l is a lower-cased copy of the name for searching.
 */
public class StreetRealm extends RealmObject {

    /**
     * Unique per street, so a street shared by several cities through their lists is stored once.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String name_l;

    public StreetRealm() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Does not update name_l. Callers must also call setName_l with the lower-cased name, for
     * example "Main" becoming "main", or searches miss the street.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setName_l(String name_l) {
        this.name_l = name_l;
    }
}
