/*
 * Stored banner content. Apart from the URL, its fields can only be filled by Realm.
 */
package ru.sylalio.library.model.realm_classes.banner;

import io.realm.RealmObject;

/**
 * What a banner shows: its image, its link and its text.
 */
public class ContentBannerRealm extends RealmObject {

    private String url;
    private String image;
    /**
     * A link to a TextBannerRealm row, which is null when the banner has no text.
     */
    private TextBannerRealm text;

    public ContentBannerRealm() {
    }

    public String getUrl() {
        return url;
    }

    /**
     * The only setter, so only the URL can be replaced from code after loading.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public TextBannerRealm getText() {
        return text;
    }
}
