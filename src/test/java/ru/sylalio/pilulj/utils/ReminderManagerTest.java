/*
 * Feeds Reminder objects built from ReminderTime entries into a ReminderManager through its
 * chained add and commit calls. It then reads the schedule back from Robolectric's AlarmManager
 * shadow, or fires the alarms and reads the posted notifications. JUnit makes a new instance for
 * every test, so each test gets its own manager and shadow handle. The two static helpers at the
 * end build the reminders.
 */
package ru.sylalio.pilulj.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.pilulj.model.Reminder;
import ru.sylalio.pilulj.model.ReminderTime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** ReminderManager's scheduling: the first alarm, the repeat interval, the start and end dates. */
@RunWith(AppTestRunner.class)
public class ReminderManagerTest {
    private static final long DAY = 86_400_000L;
    private final Context app = RuntimeEnvironment.getApplication();
    private final ReminderManager manager = new ReminderManager(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void firstAlarmIsTheNextTimeOfDayFromTheCurrentMinuteOn() {
        Calendar now = Calendar.getInstance();
        // Seconds are zeroed so that now lies exactly on the minute that at() copies. Milliseconds
        // stay, which is why triggers are compared in whole seconds.
        now.set(Calendar.SECOND, 0);
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.MINUTE, 2);
        // Example: run at 10:15:00.400, the reminders ask for 10:15 and 10:17. The expected
        // triggers are today at 10:17:00 and tomorrow at 10:15:00, and the TreeSet orders them
        // that way.
        manager.add(reminder("Сейчас", at(now))).add(reminder("Позже", at(later))).commit();

        TreeSet<Long> triggers = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) triggers.add(alarm.getTriggerAtMs() / 1000);
        // the current minute has begun, so it moves to tomorrow; two minutes on stays today
        assertEquals(Arrays.asList(later.getTimeInMillis() / 1000, (now.getTimeInMillis() + DAY) / 1000), new ArrayList<>(triggers));
    }

    @Test
    public void intervalRepeatsTheAlarmOnceSetsItOnceAndInactiveTimesGetNone() {
        ReminderTime off = new ReminderTime();
        off.setIsActive(false);
        // Periods are given in seconds. 28800 becomes a repeat of 28,800,000 ms, 0 gives a
        // one-shot alarm whose interval is 0, and the inactive time gets no alarm at all.
        manager.add(reminder("Курс", new ReminderTime().setPeriodInSeconds(28800), new ReminderTime().setPeriodInSeconds(0), off));
        // A second commit still leaves two alarms, so committing again replaces the schedule
        // rather than adding to it.
        manager.commit().commit();

        TreeSet<Long> intervals = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            intervals.add(alarm.getIntervalMs());
        }
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(Arrays.asList(0L, 28_800_000L), new ArrayList<>(intervals));
    }

    @Test
    public void alarmNotifiesFromTheStartDateThroughTheWholeEndDay() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long today = midnight.getTimeInMillis();
        // Every alarm is fired regardless of its time, so only the date rules decide what posts.
        // No end date, or an end date of today's midnight, both notify because the whole end day
        // counts. An end date of yesterday, or a start date of tomorrow, posts nothing.
        manager.add(reminder("Без конца", new ReminderTime()))
                .add(reminder("До сегодня", new ReminderTime().setEndDateInMillis(today)))
                .add(reminder("До вчера", new ReminderTime().setEndDateInMillis(today - DAY)))
                .add(reminder("С завтра", new ReminderTime().setStartDateInMillis(today + DAY)))
                .commit();

        // The loop walks a copy, because firing can change the shadow's alarm list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) alarms.fireAlarm(alarm);
        // Idling the main looper delivers what the fired alarms sent, so the notifications exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        TreeSet<String> shown = new TreeSet<>();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // The first line of the text is the reminder title, as the full "Аспирин\nДозировка: 2
            // [ч. л.]" text in RemindersTest shows.
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().split("\n")[0]);
        }
        assertEquals(Arrays.asList("Без конца", "До сегодня"), new ArrayList<>(shown));
    }

    /**
     * Only hour and minute are copied; every other field keeps the ReminderTime default.
     */
    private static ReminderTime at(Calendar time) {
        return new ReminderTime().setHour(time.get(Calendar.HOUR_OF_DAY)).setMinute(time.get(Calendar.MINUTE));
    }

    private static Reminder reminder(String title, ReminderTime... times) {
        // Arrays.asList gives a fixed-size list, so it is copied into a resizable ArrayList before
        // setTimes.
        return new Reminder().setTitle(title).setTimes(new ArrayList<>(Arrays.asList(times)));
    }
}
