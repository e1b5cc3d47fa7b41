/*
 * Stored instruction section holding a name and HTML content. The content is read through two
 * getters that return the same field.
 */
package ru.sylalio.library.model.realm_classes.product;

import io.realm.RealmObject;

/**
 * One titled section of a product's instruction. The content is kept as the server sends it, as
 * HTML markup.
 */
public class BlockRealm extends RealmObject {

    /**
     * Null until set, and shown as the section title.
     */
    private String name;
    private String contentEncoded;

    public BlockRealm() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The stored content, as getContentEncoded gives it.
     */
    public String getContent() {
        return contentEncoded;
    }

    /**
     * Returns the same field as getContent.
     */
    public String getContentEncoded() {
        return contentEncoded;
    }

    /**
     * Stores the markup as given, without escaping or checking it.
     */
    public void setContentEncoded(String contentEncoded) {
        this.contentEncoded = contentEncoded;
    }
}
