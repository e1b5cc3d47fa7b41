/*
 * Holds one product review persisted by Realm and keyed by a unique id. It stores the reviewer, a
 * rating and the review text, and its getters return an empty string instead of null for the user
 * and the text, so callers can display them without null checks.
 */
package ru.sylalio.library.model.realm_classes.product;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ReviewRealm extends RealmObject {

    @PrimaryKey
    private int id;
    private String user;
    private int rate;
    private String text;

    public ReviewRealm(){}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUser() {
        if (user == null)
            return "";
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getText() {
        if (text == null)
            return "";
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
