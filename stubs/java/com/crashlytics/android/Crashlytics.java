package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Crashlytics kit: keeps the user, log lines and logged exceptions in memory;
 * nothing is reported.
 */
public class Crashlytics {

    private static final List<String> logs = new ArrayList<>();
    private static final List<Throwable> exceptions = new ArrayList<>();
    private static String userName;
    private static String userEmail;

    public static synchronized void log(String message) {
        logs.add(message);
    }

    public static synchronized void logException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }
}
