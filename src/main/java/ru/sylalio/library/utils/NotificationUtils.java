/*
 * Shows short-lived status text in a TextView that hides itself after a delay, and opens a dialog
 * whose positive button sends the user to the system location settings.
 */
package ru.sylalio.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

public class NotificationUtils{

    /**
     * Milliseconds, as postDelayed expects, so the text stays visible for 2.5 seconds.
     */
    private static final long NOTIFICATION_DURATION_DEFAULT = 2500;

    /**
     * The pending hide task is kept in the view's tag so the next call can cancel it. Each call
     * therefore restarts the timer, and after a quick run of notifications the text stays up for
     * the full duration following the last one.
     */
    private static void showNotification(TextView tvNotification, String text, long duration){
        tvNotification.setText(text);
        tvNotification.setVisibility(View.VISIBLE);
        tvNotification.removeCallbacks(null);
        Object runnableObject = tvNotification.getTag();
        Runnable notificationRunnable = () -> tvNotification.setVisibility(View.GONE);
        if(runnableObject instanceof Runnable)
            tvNotification.removeCallbacks((Runnable)runnableObject);
        tvNotification.postDelayed(notificationRunnable, duration);
        tvNotification.setTag(notificationRunnable);
    }

    public static void showNotification(TextView tvNotification, String text){
        showNotification(tvNotification, text, NOTIFICATION_DURATION_DEFAULT);
    }

    public static void showDialogAllowsChangeGPSSettings(Activity activity){
        if (activity == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Чтобы продолжить разрешите устройству определять" +
                " ваше местоположение по GPS.")
                    .setPositiveButton("Настройки", (dialog1, id)
                    -> activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton("Отмена", (dialog, id) -> {});
            builder.show();
    }
}
