/*
 * Drives the reminder screens through AppHost, starting from openReminders, which passes first
 * start and opens the reminder list from the catalogue drawer. One test creates a reminder through
 * CreateReminderActivity and ReminderTimeNewActivity, then follows it to its alarms, its
 * notification, the tap on that notification and the rescheduling on boot. The other test seeds
 * two reminders through ReminderManager and checks the list, removal by swipe, editing and the
 * product-name prefill. Alarms are read from the AlarmManager shadow. Saved reminders are read
 * from a new ReminderManager, which sees what the screens stored.
 */
package ru.sylalio.pilulj.view.activity;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.pilulj.R;
import ru.sylalio.pilulj.model.Reminder;
import ru.sylalio.pilulj.model.ReminderTime;
import ru.sylalio.pilulj.utils.ReminderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Medicine reminders through their screens: add, ring, tap, reboot; the list, its swipe and editing. */
@RunWith(AppTestRunner.class)
public class RemindersTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void addedReminderRingsWithItsDosageOpensTheCatalogueAndSurvivesAReboot() {
        AppHost host = new AppHost();
        // The add item on the list screen's options menu opens the creation screen.
        shadowOf(openReminders(host)).clickMenuItem(R.id.add_reminder);
        host.settle();
        CreateReminderActivity create = host.front(CreateReminderActivity.class);
        ((EditText) create.findViewById(R.id.reminder_title)).setText("Аспирин");
        // The test picks form 2 and then unit button 1, the second of that form's units, which the
        // time screen shows as "[ч. л.]".
        GridView forms = create.findViewById(R.id.forms);
        forms.performItemClick(forms.getChildAt(2), 2, 2); // syrup: мл, ч. л., ст. л.
        ((ViewGroup) create.findViewById(R.id.units_container)).getChildAt(1).performClick();

        // Handlers are called directly with a null view, here and for saveClick, so they must not
        // rely on their argument.
        create.newReminderTimeClick(null);
        host.settle();
        ReminderTimeNewActivity time = host.front(ReminderTimeNewActivity.class);
        assertTrue(AppHost.texts(time).contains("[ч. л.]"));
        ((EditText) time.findViewById(R.id.quantity)).setText("2");
        // Clicking the time field opens a TimePickerDialog. Setting 8:30 and pressing its positive
        // button fills the field, and the trigger check below reads 08:30 back from the alarm.
        host.click(R.id.time);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(8, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) time.findViewById(R.id.interval_spinner)).setSelection(ReminderTimeNewActivity.TWICE_A_DAY);
        // After the twice-a-day interval is selected, the end date comes from a DatePickerDialog
        // set to today, and its positive button stores it.
        host.click(R.id.end_date_field);
        Calendar today = midnight();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back returns to the creation screen, whose row summary joins the quantity, the unit and
        // the interval.
        host.back();
        assertTrue(AppHost.texts(create).contains("2 [ч. л.]; Дважды в день"));

        create.saveClick(null);
        host.settle();
        // The time added here sits at index 1 of the saved reminder's times, and its end date
        // equals today's midnight to the second. The other entry accounts for the second of the
        // two alarms.
        ReminderTime saved = new ReminderManager(app).getAll().get(0).getTimes().get(1);
        assertEquals(today.getTimeInMillis() / 1000, saved.getEndDateInMillis() / 1000);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The order of the alarms is not fixed, so the twice-a-day alarm is picked by its
        // 43,200,000 ms interval, which is 12 hours.
        ShadowAlarmManager.ScheduledAlarm twiceADay = alarms.get(alarms.get(0).getIntervalMs() == 43_200_000L ? 0 : 1);
        assertEquals(43_200_000L, twiceADay.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, twiceADay.getType());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(twiceADay.getTriggerAtMs());
        assertEquals(8, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));

        // Firing the alarm posts a notification on a channel that must already exist, with the
        // title and dosage on two lines. It also shows a toast with the same heading.
        shadowOf(alarmManager).fireAlarm(twiceADay);
        host.settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals("Время приёма", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Аспирин\nДозировка: 2 [ч. л.]", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Время приёма", ShadowToast.getTextOfLatestToast());
        int shown = host.shown.size();
        // PendingIntent.send throws a checked exception, which is rethrown as an AssertionError so
        // the test fails. Sending must open exactly one new activity, and that activity must be
        // the catalogue.
        try {
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        host.settle();
        assertEquals(shown + 1, host.shown.size());
        host.front(CatalogActivity.class);

        // a reboot drops the alarms; the boot broadcast sets them again
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms)) alarmManager.cancel(alarm.operation);
        // The reboot loop above walks a copy because cancel, which matches alarms by their
        // PendingIntent, removes entries from the shadow's list.
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        // The boot broadcast goes through the application context. Settling lets its receiver run,
        // and the receiver sets both alarms again from the saved reminders.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void listShowsTheRemindersASwipeRemovesOneAndATapEditsIt() {
        ReminderManager manager = new ReminderManager(app);
        // The reminders are committed before the screen opens, so the list reads them from the
        // store. Each has one time and therefore one alarm.
        manager.add(reminder("Цитрамон")).add(reminder("Аспирин")).commit();
        AppHost host = new AppHost();
        EditRemindersActivity list = openReminders(host);
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Аспирин", "Цитрамон", "1 [таб.]; Каждый день, 09:00")));

        ListView rows = list.findViewById(R.id.reminders_list);
        // A synthetic swipe along the middle of the first row: down at x=10, a move to mid-width,
        // then up at the width minus 10, all within 100 ms.
        int y = rows.getChildAt(0).getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, rows.getWidth() / 2, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, rows.getWidth() - 10, y, 0));
        host.settle();
        // The swiped row held "Аспирин", so "Цитрамон" remains, and removing the reminder also
        // cancels its only alarm.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Цитрамон", manager.getAll().get(0).getTitle());
        assertEquals(1, manager.getAll().size());
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        // Tapping the remaining row opens the creation screen in edit mode. Saving a new title
        // still leaves one reminder, so editing replaces the reminder rather than adding one.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        host.settle();
        CreateReminderActivity edit = host.front(CreateReminderActivity.class);
        assertEquals("Редактирование напоминания", edit.getSupportActionBar().getTitle());
        ((EditText) edit.findViewById(R.id.reminder_title)).setText("Цитрамон П");
        edit.saveClick(null);
        host.settle();
        assertTrue(AppHost.texts(host.front(EditRemindersActivity.class)).contains("Цитрамон П"));
        assertEquals(1, manager.getAll().size());

        // the product page opens the same screen with the product's name as the title
        CreateReminderActivity fromProduct = (CreateReminderActivity) host.start(new Intent(app, CreateReminderActivity.class)
                .putExtra(CreateReminderActivity.PARAM_PRODUCT_NAME, "Нурофен"));
        assertEquals("Нурофен", ((EditText) fromProduct.findViewById(R.id.reminder_title)).getText().toString());
    }

    /**
     * Runs first start, choosing the intro_choose_town_spb button, then opens the reminders from
     * the catalogue's drawer item. The drawer on the reminders screen must show its own item as
     * checked.
     */
    private static EditRemindersActivity openReminders(AppHost host) {
        TestAccounts.firstStart(host, R.id.intro_choose_town_spb);
        NavigationView drawer = host.front(CatalogActivity.class).findViewById(R.id.navigation_drawer_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_reminders, 0);
        host.settle();
        EditRemindersActivity reminders = host.front(EditRemindersActivity.class);
        NavigationView own = reminders.findViewById(R.id.navigation_drawer_view);
        assertTrue(own.getMenu().findItem(R.id.nav_reminders).isChecked());
        return reminders;
    }

    /**
     * Sets hour 9, quantity 1, every day and the unit "таб.". The minute keeps its default, which
     * the list shows as 09:00.
     */
    private static Reminder reminder(String title) {
        ReminderTime time = new ReminderTime().setHour(9).setQuantity(1).enableAllDays();
        return new Reminder().setTitle(title).setUnitString("таб.").setTimes(new ArrayList<>(Arrays.asList(time)));
    }

    /**
     * Milliseconds are zeroed as well, so the picked date and the stored end date can be compared
     * to the second.
     */
    private static Calendar midnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
