/*
 * Makes a view visible, optionally setting a TextView's text first, and hides it again after a
 * delay. The pending hide Runnable is kept in the view's tag, so a later show or
 * cancelNotification can remove it. Each new show cancels the earlier hide, so the full duration
 * starts again.
 */
package ru.sylalio.pilulj.utils;

import android.view.View;
import android.widget.TextView;

public abstract class NotificationUtilsPiluli {
    /**
     * Durations are in milliseconds and go straight to postDelayed.
     */
    public static final long NOTIFICATION_DURATION_DEFAULT = 2500L;
    public static final long NOTIFICATION_DURATION_LONG = 10000L;

    public static void showNotification(final View v, long duration) {
        v.setVisibility(View.VISIBLE);
        v.removeCallbacks(null);
        final Object tag = v.getTag();
        final Runnable r = new Runnable() {
            public void run() {
                v.setVisibility(View.GONE);
            }
        };
        // Without this, showing at 0 ms and again at 2000 ms would hide the view at 2500 ms
        // instead of 4500 ms.
        if (tag instanceof Runnable)
            v.removeCallbacks((Runnable) tag);
        v.postDelayed(r, duration);
        // Overwrites any tag the view held, so callers must not use the tag for anything else.
        v.setTag(r);
    }

    public static void showNotification(final View v) {
        showNotification(v, NOTIFICATION_DURATION_DEFAULT);
    }

    public static void showNotification(final TextView tv, String text, long duration) {
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
        tv.removeCallbacks(null);
        final Object tag = tv.getTag();
        final Runnable r = new Runnable() {
            public void run() {
                tv.setVisibility(View.GONE);
            }
        };
        if (tag instanceof Runnable)
            tv.removeCallbacks((Runnable) tag);
        tv.postDelayed(r, duration);
        tv.setTag(r);
    }

    public static void showNotification(final TextView tv, String text) {
        showNotification(tv, text, NOTIFICATION_DURATION_DEFAULT);
    }

    public static void showNotification(final TextView tv, int stringId, long duration) {
        // Resolves the string resource through the view's own context.
        showNotification(tv, tv.getContext().getString(stringId), duration);
    }

    public static void showNotification(final TextView tv, int stringId) {
        showNotification(tv, stringId, NOTIFICATION_DURATION_DEFAULT);
    }

    public static void cancelNotification(final View v) {
        final Object tag = v.getTag();
        // Only a Runnable tag is removed and cleared, and any other tag is left alone, but the
        // view is hidden in every case.
        if(tag != null && tag instanceof Runnable) {
            v.removeCallbacks((Runnable) tag);
            v.setTag(null);
        }
        v.setVisibility(View.GONE);
    }

}
