/*
 * Hands out the Preferences singleton, SPPreferences, opened either from a given context or from
 * the application context when none is passed.
 */
package ru.sylalio.library.provider.preferences;

import android.content.Context;

import ru.sylalio.library.application.PharmaApp;

public class PreferencesFactory {

    public static Preferences getDefaultPreferences(Context context) {
        // Созданём интерфейс хранения SharedPreferences
        return SPPreferences.getInstance(context);
    }

    public static Preferences getDefaultPreferences() {
        // Созданём интерфейс хранения SharedPreferences
        return SPPreferences.getInstance(PharmaApp.getInstance().getApplicationContext());
    }


}
