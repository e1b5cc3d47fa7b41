/*
 * Read-only parsed config for the new-user offer. The titles default to empty strings, while the
 * gift list is returned exactly as parsed.
 */
package ru.sylalio.library.model.native_classes.gift;

import java.util.ArrayList;

/**
 * The gift offer for new users, read from the "promo_new_users" remote config JSON. The offer is
 * on when active is 1.
 */
public class GiftsInfo {
    private int active;
    private String title;
    private String titleUnauth;
    private ArrayList<Gift> gifts;

    /**
     * Reads 0 when the key is missing, so an incomplete config leaves the offer off.
     */
    public int getActive() {
        return active;
    }

    /**
     * Caches "" in place of null, so both titles are always safe to display.
     */
    public String getTitle() {
        if (title == null) {
            title = "";
        }
        return title;
    }

    public String getTitleUnauth() {
        if (titleUnauth == null) {
            titleUnauth = "";
        }
        return titleUnauth;
    }

    /**
     * Null when the JSON has no "gifts"; PreloadIntentService checks for that.
     */
    public ArrayList<Gift> getGifts() {
        return gifts;
    }
}
