/*
 * Stored banner target. It is read through getType and getId, and nothing here can change it.
 */
package ru.sylalio.library.model.realm_classes.banner;

import io.realm.RealmObject;

/**
 * Where a banner leads: the type of the target ("offer", "meta" and so on) and its id.
 */
public class TargetBannerRealm extends RealmObject {

    private String type;
    private String value;
    /**
     * Reads 0 when the target came without an id.
     */
    private int id;
    private String promo_code;

    public TargetBannerRealm() {
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }
}
