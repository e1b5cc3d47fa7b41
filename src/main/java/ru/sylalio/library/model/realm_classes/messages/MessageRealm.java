/*
 * Stored user message linked to the order it is about. Only the read flag can be changed from
 * here.
 */
package ru.sylalio.library.model.realm_classes.messages;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-stored message to the user, keyed by id. isRead is set on this device only.
 */
public class MessageRealm extends RealmObject {

    @PrimaryKey
    private int id;
    private String type;
    private Date date;
    private String text;
    /**
     * Not sent by the server and changed only through setRead. Reloading a message with the same
     * id replaces the row, and the flag with it.
     */
    private boolean isRead;
    /**
     * A link to an OrderRealm row, which is null when the message is not about an order.
     */
    private OrderRealm order;

    public MessageRealm() {
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    /**
     * Must run in a write transaction when the object is managed.
     */
    public void setRead(boolean read) {
        isRead = read;
    }
}
