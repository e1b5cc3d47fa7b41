/*
 * Every method ignores its argument; the real Crashlytics records it for crash reports.
 */
package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit: nothing is kept or reported.
 */
public class Crashlytics {

    public static void log(String message) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }
}
