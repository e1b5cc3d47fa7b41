/*
 * Handles an alarm scheduled by ReminderManager.setAlarm. It reads the title, message, icon and
 * date window from the intent extras and ignores firings outside that window. Otherwise it posts a
 * notification that opens CatalogActivity and shows a short toast. Repeating alarms keep firing
 * every period whatever the dates are, so the window is checked here on each firing.
 */
package ru.sylalio.pilulj.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.Calendar;

import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.pilulj.utils.ReminderManager;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * ReminderManager.setAlarm writes the extras under these same keys.
     */
    public static final String PARAM_TITLE = "param_title";
    public static final String PARAM_MESSAGE = "param_message";
    public static final String PARAM_ICON_RES_ID = "param_icon_res_id";
    public static final String PARAM_START_DATE_MILLIS = "param_start_date_millis";
    public static final String PARAM_END_DATE_MILLIS = "param_end_date_millis";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing key reads as null, 0 or 0L. A missing end date of 0 would accept firings only
        // during the first day after the epoch.
        String title = intent.getExtras().getString(PARAM_TITLE);
        String message = intent.getExtras().getString(PARAM_MESSAGE);
        int iconResId = intent.getExtras().getInt(PARAM_ICON_RES_ID);
        long startDateMillis = intent.getExtras().getLong(PARAM_START_DATE_MILLIS);
        long endDateMillis = intent.getExtras().getLong(PARAM_END_DATE_MILLIS);
        // With endDateMillis = 0, firings are accepted up to 86,400,000 ms, exclusive.
        // Long.MAX_VALUE is left as it is because adding a day to it would wrap negative and
        // reject every firing.
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        // the end date is inclusive, so the reminder stays active for one more day after it
        if(currentTimeInMillis<startDateMillis
                || currentTimeInMillis>=(endDateMillis==Long.MAX_VALUE ? endDateMillis : endDateMillis+86400000L))
            return;
        // The null extra means the opened activity gets no extras.
        new ReminderManager(context).showReminder(title, message, iconResId, CatalogActivity.class, null);
        Toast.makeText(context, "Время приёма", Toast.LENGTH_SHORT).show();
    }
}
