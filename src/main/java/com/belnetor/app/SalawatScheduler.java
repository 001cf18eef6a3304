/*
 * Keeps the repeating reminder alive by booking one alarm at a time; the receiver calls schedule
 * again after each firing. The next due time is stored under K_NEXT and read back by nextAt and
 * ensure, and the receiver writes K_LAST. schedule uses the strongest alarm type that the platform
 * and permission allow, falling back step by step. cancel handles the off state, and warnIfInexact
 * tells the user once when exact alarms are not permitted.
 */
package com.belnetor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

/**
 * يجدول تذكير الصلاة على النبي على فترات ثابتة.
 */
public class SalawatScheduler {

    public static final String K_NEXT = "salawat_next";
    /** وقت آخر تشغيل للتذكير. */
    public static final String K_LAST = "salawat_last";

    /**
     * Request code 5150 with the same receiver intent yields a matching PendingIntent every time,
     * so each schedule replaces the previous alarm and cancel can find it.
     */
    private static PendingIntent pending(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 5150,
                new Intent(ctx, SalawatReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Zero means no alarm is booked: either none was ever scheduled or the last attempt failed.
     */
    public static long nextAt(Context ctx) {
        return Data.prefs(ctx).getLong(K_NEXT, 0);
    }

    /** متى شُغّل التذكير آخر مرّة، صفرٌ إن لم يُشغَّل. */
    public static long lastAt(Context ctx) { return Data.prefs(ctx).getLong(K_LAST, 0); }

    /**
     * Before API 31, exact alarms need no permission. Any failure while asking counts as allowed,
     * so schedule still tries the exact paths and falls back if they throw.
     */
    public static boolean exactAllowed(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            return am == null || am.canScheduleExactAlarms();
        } catch (Throwable t) { return true; }
    }

    /** يجدول المنبّه التالي. */
    public static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        if (!Salawat.enabled(ctx)) { cancel(ctx); return; }

        // With a 15-minute interval, a stored 10:00 seen at 10:05 becomes 10:15. Seen at 10:40,
        // 10:15 has also passed, so it becomes 10:55. After one late firing, the reminders stay on
        // their original grid whenever possible.
        long now = System.currentTimeMillis();
        long interval = Salawat.minutes(ctx) * 60_000L;
        long at = nextAt(ctx);
        // إن فات الموعد يُبنى موعد جديد بعده بفترة، أو من الآن إن فات هذا أيضاً
        if (at <= now) {
            if (at > 0) {
                at += interval;
                if (at <= now) at = now + interval;
            } else {
                at = now + interval;
            }
        }

        PendingIntent pi = pending(ctx);
        boolean scheduled = false;

        // للفترات الأقل من 10 دقائق يُستخدم setAlarmClock
        if (exactAllowed(ctx) && interval < 600_000L) {
            try {
                PendingIntent show = PendingIntent.getActivity(ctx, 5151,
                        new Intent(ctx, SalawatActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pi);
                scheduled = true;
            } catch (Throwable ignored) { }
        }
        // Each fallback runs only if the earlier call was skipped or threw. setAndAllowWhileIdle
        // needs no exact permission, but its firing time may drift.
        if (!scheduled && exactAllowed(ctx)) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                scheduled = true;
            } catch (Throwable ignored) { }
        }
        if (!scheduled) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); scheduled = true; }
            catch (Throwable ignored) { }
        }

        // يُسجَّل الموعد التالي فقط إن نجحت الجدولة، وإلا صفر
        Data.prefs(ctx).edit().putLong(K_NEXT, scheduled ? at : 0).apply();
    }

    /** يعيد الجدولة إن لم يكن هناك موعد أو فات الموعد بأكثر من دقيقة. */
    public static void ensure(Context ctx) {
        try {
            if (!Salawat.enabled(ctx)) return;
            long at = nextAt(ctx);
            if (at == 0 || at < System.currentTimeMillis() - 60_000)
                schedule(ctx);
        } catch (Throwable ignored) { }
    }

    /**
     * The key is removed rather than set to zero, and nextAt still reads the missing key as zero.
     */
    public static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pending(ctx));
        Data.prefs(ctx).edit().remove(K_NEXT).apply();
    }

    /**
     * ينبّه مرّة واحدة إن لم يُسمح بالمنبّهات الدقيقة، ويفتح صفحة الإذن عند الضغط.
     */
    public static void warnIfInexact(Context ctx) {
        try {
            if (!Salawat.enabled(ctx) || exactAllowed(ctx)) return;
            SharedPreferences prefs = Data.prefs(ctx);
            if (prefs.getBoolean("salawat_exact_warned", false)) return; // مرّة
            if (!Reminder.canNotify(ctx)) return;
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Notification channels exist only from API 26. Creating an existing channel id again
            // does not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel("belnetor_alerts",
                        "تنبيهات تحتاج ضبط", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("تنبيه لما إذن أو إعداد يمنع التذكير من الوصول في وقته");
                nm.createNotificationChannel(ch);
            }
            // Tapping the notification opens the exact-alarm permission screen for this package.
            Intent si = new Intent(
                    android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + ctx.getPackageName()));
            si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, si,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, "belnetor_alerts")
                    : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_bell)
             .setContentTitle("تذكير الصلاة على النبي ممكن يتأخر")
             .setContentText("من غير إذن «المنبهات الدقيقة» النظام ممكن يأخر التذكير ساعات. دوس واسمح.")
             // النص الكامل يظهر عند توسيع الإشعار
             .setStyle(new Notification.BigTextStyle()
                     .bigText("من غير إذن «المنبهات الدقيقة» النظام ممكن يأخر التذكير ساعات. دوس واسمح."))
             .setAutoCancel(true)
             .setContentIntent(pi);
            nm.notify(7201, b.build());
            // The flag is set only after notify succeeds, so an earlier failure lets a later call
            // try again.
            prefs.edit().putBoolean("salawat_exact_warned", true).apply();
        } catch (Throwable ignored) { }
    }

    /** تشغيل فوري للتذكير. */
    public static void playNow(Context ctx) {
        SalawatReceiver.play(ctx.getApplicationContext());
    }
}
