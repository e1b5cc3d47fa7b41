/*
 * Stored metro station for a pickup point. Its name and color are read, and only the search key is
 * set from code.
 */
package ru.sylalio.library.model.realm_classes.pickup;

import io.realm.RealmObject;

/**
 * The metro station near a pickup point. metro_nameLowerCase is a lower-cased copy of the name
 * for searching.
 */
public class MetroPointRealm extends RealmObject {

    private String name;
    private String metro_nameLowerCase;
    private String color;

    public MetroPointRealm() {
    }

    public String getName() {
        return name;
    }

    /**
     * Independent of name. Callers set it to the lower-cased name, or searches on it miss the
     * station.
     */
    public void setMetro_nameLowerCase(String metro_nameLowerCase) {
        this.metro_nameLowerCase = metro_nameLowerCase;
    }

    public String getColor() {
        return color;
    }
}
