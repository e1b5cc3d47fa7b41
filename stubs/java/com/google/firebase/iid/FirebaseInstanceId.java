package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Instance ID: a push token made once per install and kept in the app's
 * preferences; no server.
 */
public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Null while there is no application context to keep the token in.
     */
    public synchronized String getToken() {
        Context context = FirebaseApp.getApplicationContext();
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        // The token is made at once on the device, while the Firebase SDK's getToken returns null
        // until a token has been fetched from the server.
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
