/*
 * Realm model holding one picture URL string, plus the no-argument constructor Realm requires to
 * create instances.
 */
package ru.sylalio.library.model.realm_classes.product;

import io.realm.RealmObject;

/**
 * A product picture as older versions stored it; ProductRealm now keeps picture URLs as strings.
 */
public class PictureRealm extends RealmObject {

    private String pictureURL;

    public PictureRealm() {
    }
}
