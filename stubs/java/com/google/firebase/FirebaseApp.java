package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for FirebaseApp: holds the application context that the Firebase stand-ins read
 * resources and preferences with. FirebaseAnalytics.getInstance(Context), which the Application
 * calls in onCreate, sets it.
 */
public final class FirebaseApp {

    private static Context applicationContext;

    private FirebaseApp() {
    }

    /**
     * Returns no FirebaseApp and reads no project options, unlike the Firebase SDK's
     * initializeApp.
     */
    public static void initializeApp(Context context) {
        applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /**
     * Null until initializeApp has run.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
