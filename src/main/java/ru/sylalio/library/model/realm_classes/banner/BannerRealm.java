/*
 * Stored banner that links one content row and one target row, plus the time it was stored.
 */
package ru.sylalio.library.model.realm_classes.banner;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-stored banner: what it shows (content) and where a tap leads (target).
 */
public class BannerRealm extends RealmObject {

    /**
     * Both are links to other Realm objects and read as null if the banner came without them.
     */
    private ContentBannerRealm content;
    private TargetBannerRealm target;
    private Date timestamp;

    public BannerRealm() {
    }

    public ContentBannerRealm getContent() {
        return content;
    }

    public TargetBannerRealm getTarget() {
        return target;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * The only setter. On a managed object it must run inside a write transaction.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
