/*
 * Singleton over a private SharedPreferences file that holds a cookie string set and a user key.
 * Each setter writes through one shared editor, calls apply() at once and returns this for
 * chaining.
 */
package ru.sylalio.library.provider.api.okhttp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public class Cookies {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private static final String PREFERENCE_COOKIES = "cookies";
    private static final String PREFERENCE_USER_KEY = "userKey";

    /**
     * Created with the first Context passed; later getInstance calls ignore their argument.
     */
    private static Cookies instance;

    @SuppressLint("CommitPrefEdits")
    private Cookies(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_COOKIES, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static Cookies getInstance(Context context) {
        if (instance == null) {
            instance = new Cookies(context);
        }
        return instance;
    }

    /**
     * A null value removes the key instead of storing null.
     */
    private Cookies setStringPreference(@NonNull String key, @Nullable String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
        return this;
    }

    public Cookies setUserKey(String key) {
        setStringPreference(PREFERENCE_USER_KEY, key);
        return this;
    }

    /**
     * Returns an empty string when no user key is stored, never null.
     */
    public String getUserKey() {
        String s = preferences.getString(PREFERENCE_USER_KEY, "");
        if (s == null) s = "";
        return s;
    }

    /**
     * Replaces the whole stored set with a one-element set, so earlier cookies are dropped.
     */
    public Cookies setCookies(String token) {
        Set<String> set = new HashSet<>();
        set.add(token);
        setCookies(set);
        return this;
    }

    public Cookies setCookies(Set<String> value) {
        editor.putStringSet(PREFERENCE_COOKIES, value).apply();
        return this;
    }

    public Set<String> getCookies() {
        return preferences.getStringSet(PREFERENCE_COOKIES, new HashSet<String>());
    }

    /**
     * Wipes the entire file, so the user key goes along with the cookies.
     */
    public Cookies clear() {
        editor.clear().apply();
        return this;
    }
}
