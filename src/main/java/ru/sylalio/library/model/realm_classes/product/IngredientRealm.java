/*
 * Realm model of an ingredient: an int primary key and a name, exposed only through getters, with
 * the public no-argument constructor Realm needs.
 */
package ru.sylalio.library.model.realm_classes.product;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An active ingredient of a product, keyed by id.
 */
public class IngredientRealm extends RealmObject {

    /**
     * Realm allows one stored object per id.
     */
    @PrimaryKey
    private int id;
    private String name;

    public IngredientRealm() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
