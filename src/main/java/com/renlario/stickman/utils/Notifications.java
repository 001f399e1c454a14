/*
 * Schedules a single return reminder: the first call marks a preference flag and sets an alarm
 * that broadcasts a reminder action three days later.
 */
package com.renlario.stickman.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.Analytics;

public class Notifications {

    private static final String sBonusPack = "lansatro.space1";
    /**
     * In seconds; scheduleReturnNotification multiplies by 1000, giving 259,200,000 ms.
     */
    private final static long DELAY = 3 * 24 * 3600; // 3 days
    public static final String NOTIF_SETTING = "notif";

    public static void scheduleReturnNotification() {
        SharedPreferences prefs = StickmanApp.sInstance.getSharedPreferences(
                NOTIF_SETTING, 0);
        // The flag is committed before the alarm is set, so later calls, even in new processes,
        // never schedule again.
        if (!prefs.contains(sBonusPack)) {
            prefs.edit().putBoolean(sBonusPack, true).commit();
            PendingIntent pendingIntent = PendingIntent.getBroadcast(StickmanApp.sInstance, 0,
                    new Intent("ru.sampledev.stickman.PLZ_RETURN"), 0);
            AlarmManager alarmManager = (AlarmManager) StickmanApp.sInstance.getSystemService(
                    Context.ALARM_SERVICE);
            // RTC alarms do not wake the device; the broadcast goes out once it is next awake
            // after the deadline.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000 * DELAY,
                    pendingIntent);
            Analytics.event(NOTIF_SETTING, "scheduled", sBonusPack);
        }
    }
}
