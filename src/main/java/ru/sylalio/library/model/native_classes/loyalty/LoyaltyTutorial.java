/*
 * Read-only tutorial step. Both getters turn a missing value into "" and store it.
 */
package ru.sylalio.library.model.native_classes.loyalty;

/**
 * A step of a loyalty program tutorial from raw/loyalty: its text and a drawable name with ".png".
 */
public class LoyaltyTutorial {
    private String text;
    private String image;

    public String getText() {
        if (text == null) {
            text = "";
        }
        return text;
    }

    /**
     * Returns "" when no image was given, so a caller that builds a drawable name from it gets
     * nothing to load.
     */
    public String getImage() {
        if (image == null) {
            image = "";
        }
        return image;
    }
}
