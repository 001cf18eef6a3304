/*
 * Handles the broadcast that Reminder arms. It reads the kind from the intent, makes sure a silent
 * notification channel exists, posts a notification that opens the matching screen, and then asks
 * Reminder to arm the next occurrence. The fast kind gets its own low-importance channel, wording
 * from string resources chosen by the fast-day extra, and a big-text style. All other kinds share
 * one channel and take their title and body from Reminder.
 */
package com.belnetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Fires a reminder notification: no sound, no vibration, and it clears itself when tapped.
 *  After firing it re-arms the next occurrence, except for the test reminder. */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String CH = "belnetor_quiet";
    private static final String CH_FAST = "belnetor_fast_1";

    @Override public void onReceive(Context c, Intent intent) {
        String kind = intent.getStringExtra("kind");
        // An intent without a kind is treated as the ward reminder.
        if (kind == null) kind = Reminder.WARD;

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        boolean fast = Reminder.FAST.equals(kind);
        String chId = fast ? CH_FAST : CH;

        // Channels exist only from Android 8; creating one that already exists is allowed, so this
        // runs on every fire.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch;
            if (fast) {
                ch = new NotificationChannel(CH_FAST, "تذكير الصيام", NotificationManager.IMPORTANCE_LOW);
            } else {
                ch = new NotificationChannel(CH, "تنبيهات الأذكار والورد",
                        NotificationManager.IMPORTANCE_DEFAULT);
            }
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setVibrationPattern(new long[]{0});
            ch.setShowBadge(false);
            if (fast) {
                ch.setDescription("صامت تمامًا: بلا صوت وبلا اهتزاز، يظهر في شريط الإشعارات فقط");
            }
            nm.createNotificationChannel(ch);
        }

        Intent open;
        // Morning and evening open AdhkarActivity and fast opens RemindersActivity; ward, test and
        // any other kind open DailyActivity.
        if (Reminder.MORNING.equals(kind) || Reminder.EVENING.equals(kind)) open = new Intent(c, AdhkarActivity.class);
        else if (Reminder.FAST.equals(kind)) open = new Intent(c, RemindersActivity.class);
        else open = new Intent(c, DailyActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(c, chId);
        else b = new Notification.Builder(c);

        String title = fast ? c.getString(R.string.fast_title) : Reminder.title(kind);
        String body;
        if (fast) {
            // A missing or unrecognised fast-day extra falls through to the Thursday wording.
            boolean monday = Reminder.FAST_MONDAY.equals(intent.getStringExtra(Reminder.EXTRA_FAST_DAY));
            body = c.getString(monday ? R.string.fast_monday : R.string.fast_thursday);
        } else {
            body = Reminder.body(kind);
        }

        // Zero defaults, a zero vibration pattern and a null sound keep versions without channels
        // silent too; auto-cancel removes the notification once tapped.
        b.setContentTitle(title)
         .setContentText(body)
         .setSmallIcon(R.drawable.ic_stat_belnetor)
         .setContentIntent(pi)
         .setDefaults(0)
         .setVibrate(new long[]{0})
         .setSound(null)
         .setAutoCancel(true)
         .setPriority(Notification.PRIORITY_DEFAULT)
         .setCategory(Notification.CATEGORY_REMINDER);

        if (fast) {
            b.setStyle(new Notification.BigTextStyle().bigText(body));
        }

        // The id is 9000 plus a value from 0 to 99 derived from the kind, so a later notification
        // of the same kind replaces the earlier one.
        nm.notify(9000 + Math.abs(kind.hashCode() % 100), b.build());

        // جدولة التنبيه القادم، إلا في التجربة
        if (!Reminder.TEST.equals(kind)) {
            // Scheduling from one minute ahead makes nextAt skip the occurrence that just fired,
            // even if the alarm was delivered at or slightly before its target time.
            Reminder.schedule(c, kind, System.currentTimeMillis() + 60_000);
        }
    }
}
