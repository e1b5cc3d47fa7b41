/*
 * Stores the reminder list as one JSON string in private shared preferences and turns it into
 * AlarmManager alarms. add, remove and clear only rewrite the stored list, and alarms change when
 * commit runs. commit cancels each alarm whose request code was saved under the alarm-id key, then
 * schedules one alarm for each active ReminderTime with a new random code and saves those codes.
 * Each alarm broadcasts to ReminderReceiver, which calls showReminder. After editing the list
 * callers must call commit, and the boot receiver calls it to restore alarms.
 */
package ru.sylalio.pilulj.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;

import ru.sylalio.pilulj.R;
import ru.sylalio.pilulj.model.Reminder;
import ru.sylalio.pilulj.model.ReminderTime;
import ru.sylalio.pilulj.receiver.ReminderReceiver;

public class ReminderManager {
    private static final String PREFERENCES_NAME = "reminder_preferences";
    private static final String PREFERENCE_REMINDERS = "reminders";
    private static final String PREFERENCE_ALARM_IDS = "alarm_ids";
    Context context;
    private SharedPreferences preferences;
    /**
     * One editor is created in init and reused for every write, and each write uses commit, which
     * writes synchronously.
     */
    private SharedPreferences.Editor editor;
    private Gson gson;

    public ReminderManager(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
        gson = new Gson();
    }

    private ReminderManager saveReminders(ArrayList<Reminder> reminders) {
        // Serializes and rewrites the whole list on every change.
        editor.putString(PREFERENCE_REMINDERS, gson.toJson(reminders)).commit();
        return this;
    }

    public ReminderManager add(Reminder reminder) {
        ArrayList<Reminder> reminders = getAll();
        // New reminders go to index 0, so every existing position passed to remove shifts up by
        // one after each add.
        reminders.add(0, reminder);
        saveReminders(reminders);
        return this;
    }

    public ArrayList<Reminder> getAll() {
        String json = preferences.getString(PREFERENCE_REMINDERS, "[]");
        Type reminderListType = new TypeToken<ArrayList<Reminder>>(){}.getType();
        // A missing key yields "[]", which gives an empty list.
        return gson.fromJson(json, reminderListType);
    }

    public ReminderManager clear() {
        editor.remove(PREFERENCE_REMINDERS).commit();
        return this;
    }

    public boolean remove(int pos) {
        ArrayList<Reminder> reminders = getAll();
        // Only the upper bound is checked, so a negative pos reaches ArrayList.remove, which
        // throws.
        if(pos >= reminders.size())
            return false;
        reminders.remove(pos);
        saveReminders(reminders);
        return true;
    }

    private ArrayList<Integer> getAlarmIds() {
        String json = preferences.getString(PREFERENCE_ALARM_IDS, "[]");
        Type idListType = new TypeToken<ArrayList<Integer>>(){}.getType();
        return gson.fromJson(json, idListType);
    }

    private ReminderManager setAlarmIds(ArrayList<Integer> ids) {
        // Removing the key makes getAlarmIds return an empty list afterwards.
        if(ids==null)
            editor.remove(PREFERENCE_ALARM_IDS).commit();
        else {
            String json = gson.toJson(ids);
            editor.putString(PREFERENCE_ALARM_IDS, json).commit();
        }
        return this;
    }

    private boolean removeAlarm(int id) {
        // The intent has the same target as setAlarm's, and PendingIntent matching ignores extras,
        // so together with the same request code this reaches the scheduled alarm.
        Intent intent = new Intent(context.getApplicationContext(), ReminderReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(pendingIntent==null)
            return false;
        alarmManager.cancel(pendingIntent);
        return true;
    }

    private void setAlarm(int id, int hour, int minute, int periodInSeconds, long startDateMillis, long endDateMillis, String title, String message, int iconResId) {
        Intent intent = new Intent(context.getApplicationContext(), ReminderReceiver.class);
        intent.putExtra(ReminderReceiver.PARAM_TITLE, title);
        intent.putExtra(ReminderReceiver.PARAM_MESSAGE, message);
        intent.putExtra(ReminderReceiver.PARAM_ICON_RES_ID, iconResId);
        intent.putExtra(ReminderReceiver.PARAM_START_DATE_MILLIS, startDateMillis);
        intent.putExtra(ReminderReceiver.PARAM_END_DATE_MILLIS, endDateMillis);
        // Separate request codes keep one PendingIntent per alarm. With flags 0, an existing
        // matching PendingIntent is returned unchanged, so a shared code would reuse the first
        // alarm's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // first trigger: today at the given time, or tomorrow if that time has already passed
        Calendar calendar = Calendar.getInstance();
        // At 09:30, a target of 09:15 moves to tomorrow. A target of 09:30 also moves, because an
        // equal minute counts as passed, while 10:00 stays today. Seconds are then zeroed, but
        // milliseconds keep their current value.
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        if(currentHour>hour)
            calendar.add(Calendar.DATE, 1);
        else if(currentHour==hour && currentMinute>=minute)
            calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        // The multiplication is done in long, so 86400 becomes 86,400,000 ms without int overflow.
        // A period of zero or less schedules a single alarm.
        if (periodInSeconds > 0)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), periodInSeconds*1000L, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private void setAlarm(int id, int hour, int minute, String title, String message, int iconResId) {
        // Defaults to a daily repeat with no start or end limit.
        setAlarm(id, hour, minute, 86400, 0, Long.MAX_VALUE, title, message, iconResId);
    }

    public ReminderManager commit() {
        // Old alarms are cancelled first using the saved codes. Their random codes cannot be
        // rebuilt any other way, and without this they would keep firing next to the new ones.
        ArrayList<Integer> alarmIds = getAlarmIds();
        Iterator<Integer> alarmIdIterator = alarmIds.iterator();
        while(alarmIdIterator.hasNext())
            removeAlarm(alarmIdIterator.next());
        setAlarmIds(null);

        Calendar calendar = Calendar.getInstance();
        Random random = new Random();
        alarmIds = new ArrayList<Integer>();

        ArrayList<Reminder> reminders = getAll();
        Iterator<Reminder> reminderIterator = reminders.iterator();
        while(reminderIterator.hasNext()) {
            Reminder reminder = reminderIterator.next();
            // One alarm per active time, so a reminder with three active times gets three alarms.
            Iterator<ReminderTime> timeIterator = reminder.getTimes().iterator();
            while(timeIterator.hasNext()) {
                ReminderTime time = timeIterator.next();
                if(!time.isActive())
                    continue;
                // A new code is drawn each commit and saved below, so the next commit can cancel
                // it.
                int alarmId = random.nextInt();
                alarmIds.add(alarmId);
                // A zero icon id falls back to a default drawable.
                int iconResId = reminder.hasProductIcon() ? reminder.getProductIconResourceId() : R.drawable.ic_form_one_selected;
                // A title of "Аспирин" with quantity 1 and unit "ед." gives the message
                // "Аспирин\nДозировка: 1 [ед.]".
                setAlarm(
                    alarmId,
                    time.getHour(),
                    time.getMinute(),
                    time.getPeriodInSeconds(),
                    time.getStartDateInMillis(),
                    time.getEndDateInMillis(),
                    "Время приёма",
                    reminder.getTitle() + "\nДозировка: " + time.getQuantity() + " [" + time.getUnit() + "]",
                    iconResId
                );
            }
        }

        // The codes are saved only after every alarm has been scheduled.
        setAlarmIds(alarmIds);
        return this;
    }

    public void showReminder(String title, String announcement, int iconResId, Class<?> cls, Bundle extra) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder;
        // The channel id also serves as its visible name.
        String channelId = "Medical";
        Random rand = new Random();
        // The push service creates this channel only when a push comes; an alarm may come first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH));

        Intent notificationIntent = new Intent(context, cls);
        if (extra!=null)
            notificationIntent.putExtras(extra);
        // A random request code gives each notification its own PendingIntent instead of reusing
        // one with older extras.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, rand.nextInt(), notificationIntent, 0);

        builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconResId)
                .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(announcement))
                .setContentText(announcement)
                .setContentIntent(pendingNotificationIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // A random id posts each reminder as a new notification instead of replacing the previous
        // one, and auto-cancel removes it when tapped.
        notificationManager.notify(new Random().nextInt(), builder.build());
    }

}
