package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for the result of shortening a dynamic link.
 */
public class ShortDynamicLink {

    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
