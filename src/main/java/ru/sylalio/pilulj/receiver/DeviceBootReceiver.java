/*
 * Rebuilds every alarm from the stored reminders whenever this receiver gets a broadcast, whatever
 * its action, because alarms do not survive a device restart.
 */
package ru.sylalio.pilulj.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.sylalio.pilulj.utils.ReminderManager;

public class DeviceBootReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        new ReminderManager(context).commit();
    }
}
