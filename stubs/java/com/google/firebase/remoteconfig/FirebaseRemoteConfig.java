package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config: defaults come from a defaultsMap XML resource and, as the SDK
 * keeps them on disk, are kept in the app's preferences, so a process that has not set them yet
 * (woken by a push) reads them too; there is no server, so a fetch completes at once with no new
 * values and only the defaults are in effect.
 */
public class FirebaseRemoteConfig {

    private static final String PREFERENCES = "com.google.firebase.remoteconfig";

    private static FirebaseRemoteConfig instance;

    // a fetch brings no values, so all it leaves is something to activate
    private boolean fetchPending;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}.
     */
    public synchronized void setDefaults(int resourceId) {
        Context context = FirebaseApp.getApplicationContext();
        if (context == null) {
            return;
        }
        Map<String, String> values = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    } else if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())
                        && key != null) {
                    values.put(key, value == null ? "" : value);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A file that cannot be parsed throws here, while the Firebase SDK logs the error and
            // keeps the entries read before it.
            throw new IllegalArgumentException("Cannot read remote config defaults " + resourceId, e);
        } finally {
            parser.close();
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * No server: the fetched set is empty and the task succeeds at once. The cache age is not used.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (this) {
            fetchPending = true;
        }
        return Tasks.forResult(null);
    }

    /**
     * Makes the last fetched (always empty) set active; false when nothing was fetched since the last call.
     */
    public synchronized boolean activateFetched() {
        if (!fetchPending) {
            return false;
        }
        fetchPending = false;
        return true;
    }

    /**
     * The default, else "": with no server, no fetched value is ever active.
     */
    public synchronized String getString(String key) {
        Context context = FirebaseApp.getApplicationContext();
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * The value read as a long; 0 when it is missing or not a number.
     */
    public long getLong(String key) {
        String value = getString(key).trim();
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            try {
                // A decimal is cut to its whole part, so "2.9" gives 2, while the Firebase SDK's
                // getLong gives 0 for a value that is not a whole number.
                return (long) Double.parseDouble(value);
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }
}
