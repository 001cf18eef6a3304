/*
 * Restores all scheduled work after the device restarts.
 */
package com.belnetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** بعد إعادة التشغيل: أعد جدولة كل التنبيهات والمهام. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // AlarmManager alarms are cleared by a reboot, so each scheduler is asked to register its
        // work again.
        PrayerScheduler.schedule(context);
        Reminder.rescheduleAll(context);
        SalawatScheduler.schedule(context);
        UpdateCheck.schedule(context);
        UpdateCheck.scheduleJob(context);
        PrayerJobService.schedule(context);
    }
}
