package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Dynamic Links: links are built locally and short links are resolved from
 * the ones this process made; there is no link service.
 */
public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    /**
     * Short link to the long link it stands for.
     */
    private final Map<String, String> shortLinks = new HashMap<>();

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /**
     * The link the intent opens: for a short or long dynamic link the deep link it carries,
     * otherwise the intent's data itself; null data when the intent has none.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        String longLink;
        synchronized (this) {
            longLink = shortLinks.get(data.toString());
        }
        Uri link = longLink != null ? Uri.parse(longLink) : data;
        String deepLink = link.isHierarchical() ? link.getQueryParameter(DynamicLink.PARAM_LINK) : null;
        // Data that is not a dynamic link comes back as its own link here, while the Firebase SDK
        // gives a null result for an intent that carries no dynamic link.
        return Tasks.forResult(new PendingDynamicLinkData(deepLink != null ? Uri.parse(deepLink) : data));
    }

    synchronized void putShortLink(Uri shortLink, Uri longLink) {
        shortLinks.put(shortLink.toString(), longLink.toString());
    }
}
