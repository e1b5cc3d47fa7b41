/*
 * Read-only tutorial page. Every getter replaces null with "" and keeps it, so display code need
 * not check for null.
 */
package ru.sylalio.library.model.native_classes.tutorial;

/**
 * One tutorial page: title, text and a drawable name with ".png".
 */
public class TutorialContent {
    private String title;
    private String text;
    private String image;

    /**
     * Stores "" back, so the first call on a null field changes the object.
     */
    public String getTitle() {
        if (title == null) {
            title = "";
        }
        return title;
    }

    public String getText() {
        if (text == null) {
            text = "";
        }
        return text;
    }

    public String getImage() {
        if (image == null) {
            image = "";
        }
        return image;
    }
}
