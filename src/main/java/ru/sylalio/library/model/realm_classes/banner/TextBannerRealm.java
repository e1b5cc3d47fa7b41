/*
 * Stored banner text. It is read only through getTitle, and nothing here can change it.
 */
package ru.sylalio.library.model.realm_classes.banner;

import io.realm.RealmObject;

/**
 * The text lines of a banner.
 */
public class TextBannerRealm extends RealmObject {

    private String title;
    private String subtitle;

    public TextBannerRealm() {
    }

    /**
     * May return null when the banner had no title.
     */
    public String getTitle() {
        return title;
    }
}
