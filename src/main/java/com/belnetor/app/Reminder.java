/*
 * Stores each reminder kind's on/off flag and time of day in the app preferences and turns them
 * into broadcast alarms that ReminderReceiver handles. set and setTime write the preference and
 * then schedule or cancel. schedule asks nextAt for the next trigger and pi for the broadcast,
 * which for the fast kind also carries the fast day worked out by fastDay from the same instant.
 * Each kind has a fixed request code, so scheduling again replaces that kind's earlier alarm and
 * cancel matches it. nextLabel and timeLabel format times for display, while canNotify and
 * openNotificationSettings cover the notification permission.
 */
package com.belnetor.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

/** Off-by-default reminders for adhkar.
 *  Time-based: one alarm per reminder that re-arms itself for the next occurrence.
 *  Notifications have NO sound, NO vibration, and clear themselves when tapped. */
public class Reminder {

    public static final String MORNING = "morning";
    public static final String EVENING = "evening";
    public static final String WARD   = "ward";       // the daily ward reminder
    // Fasting reminder goes one day AHEAD of Monday and Thursday.
    public static final String FAST   = "fast";
    public static final String TEST   = "test";

    /** Which of the two fast days this reminder is FOR, carried on the alarm so
     *  the words describe the day they actually correspond to. */
    public static final String FAST_MONDAY   = "mon";
    public static final String FAST_THURSDAY = "thu";
    /**
     * Intent extra key under which pi stores the result of fastDay for the fast kind.
     */
    public static final String EXTRA_FAST_DAY = "fast_day";

    // Defaults, in minutes after local midnight.
    public static int defaultMinutes(String kind) {
        if (MORNING.equals(kind)) return 6 * 60 + 30;   //  6:30am
        if (EVENING.equals(kind)) return 18 * 60 + 30;  //  6:30pm
        if (FAST.equals(kind))    return 20 * 60;       //  8:00pm, the evening BEFORE the fast
        // Every other kind, including ward and test, defaults to 9:00pm.
        return 21 * 60;                                 //  9:00pm
    }

    /**
     * Reminders are off until the rem_on_ key is set true; the time falls back to defaultMinutes
     * until a rem_at_ value is written.
     */
    public static boolean  enabled(Context c, String k) { return Data.prefs(c).getBoolean("rem_on_" + k, false); }
    public static int      minutes(Context c, String k) { return Data.prefs(c).getInt("rem_at_" + k, defaultMinutes(k)); }

    public static void set(Context c, String k, boolean on) {
        Data.prefs(c).edit().putBoolean("rem_on_" + k, on).apply();
        if (on) schedule(c, k); else cancel(c, k);
    }
    /**
     * Minutes are stored as given, e.g. 450 means 7:30am to nextAt and timeLabel.
     */
    public static void setTime(Context c, String k, int minutes) {
        Data.prefs(c).edit().putInt("rem_at_" + k, minutes).apply();
        if (enabled(c, k)) schedule(c, k);   // move it if it is already on
    }

    public static String title(String k) {
        if (MORNING.equals(k)) return "أذكار الصباح";
        if (EVENING.equals(k)) return "أذكار المساء";
        if (WARD.equals(k))    return "ورد اليوم";
        if (FAST.equals(k))    return "تذكير بالصيام";
        return "تجربة التنبيه";
    }
    public static String body(String k) {
        if (MORNING.equals(k)) return "ابدأ يومك بأذكار الصباح من حصن المسلم";
        if (EVENING.equals(k)) return "أذكار المساء قبل أن ينتهي اليوم";
        if (WARD.equals(k))    return "آية اليوم ودعاؤه في انتظارك";
        if (FAST.equals(k))    return "";   // the fast has its own localised wording
        return "لو وصلتك هذه الرسالة فالتنبيهات تعمل والتطبيق مغلق";
    }

    /**
     * Distinct request codes give each kind its own PendingIntent; intents differing only in
     * extras would otherwise match and overwrite each other. Test and any unknown kind share 7104.
     */
    private static int reqCode(String k) {
        switch (k) {
            case MORNING: return 7101;
            case EVENING: return 7102;
            case WARD:    return 7103;
            case FAST:    return 7105;
            default:      return 7104;
        }
    }

    /** Pending broadcast for one reminder kind. */
    private static PendingIntent pi(Context c, String k) {
        // Used by cancel and testIn; PendingIntent matching ignores extras, so the fast day
        // computed here does not affect which alarm cancel removes.
        return pi(c, k, System.currentTimeMillis());
    }

    // The fast day is decided from the same instant the alarm is timed from.
    private static PendingIntent pi(Context c, String k, long now) {
        Intent i = new Intent(c, ReminderReceiver.class);
        i.putExtra("kind", k);
        if (FAST.equals(k)) i.putExtra(EXTRA_FAST_DAY, fastDay(c, now));
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
        // re-armed fast alarm carries the newly computed fast day.
        return PendingIntent.getBroadcast(c, reqCode(k), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** نكشف حالة منح الإشعارات كي تصارح الواجهة المستخدم بأن التنبيه لن ينطلق. */
    public static boolean canNotify(Context c) {
        // Returns false only when the Android 13+ runtime permission is denied or notifications
        // are switched off for the app; a missing NotificationManager or any exception counts as
        // able to notify.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                    && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm == null || nm.areNotificationsEnabled();
        } catch (Throwable ignored) { return true; }
    }

    /** فتح إعداد إشعارات التطبيق مباشرة إن أمكن، ثم تفاصيل التطبيق كخيار أخير. */
    public static void openNotificationSettings(Context c) {
        // The app notification settings screen is tried first, then the app details screen if that
        // throws; if both fail nothing happens. NEW_TASK lets a non-activity context start them.
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, c.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Throwable first) {
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + c.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Indexed by DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1.
     */
    private static final String[] DAY_NAMES = {"الأحد","الاتنين","الثلاثاء","الأربعاء","الخميس","الجمعة","السبت"};
    /**
     * Indexed directly by Calendar.MONTH, which starts at 0 for January.
     */
    private static final String[] MONTH_NAMES = {"يناير","فبراير","مارس","أبريل","مايو","يونيو","يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر"};

    /** وصف موعد التنبيه القادم باليوم والتاريخ والساعة. */
    public static String nextLabel(Context c, String kind) {
        long next = nextAt(c, kind, System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(next);
        int h24 = cal.get(Calendar.HOUR_OF_DAY);
        String suffix = h24 < 12 ? "ص" : "م";
        // Converts to a 12-hour clock: hour 0 becomes 12 ص, 13 becomes 1 م, and 12 stays 12 م.
        int h12 = h24 % 12;
        if (h12 == 0) h12 = 12;
        return DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + C.num(cal.get(Calendar.DAY_OF_MONTH)) + " "
                + MONTH_NAMES[cal.get(Calendar.MONTH)] + "، "
                + C.num(h12) + ":"
                + String.format(Locale.ROOT, "%02d", cal.get(Calendar.MINUTE))
                + " " + suffix;
    }

    /**
     * nextAt only lands the fast kind on a Sunday or Wednesday, so a Sunday trigger means the
     * Monday fast and any other means Thursday; e.g. a Wednesday 8:00pm trigger yields thu.
     */
    public static String fastDay(Context c, long now) {
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(nextAt(c, FAST, now));
        return trigger.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? FAST_MONDAY : FAST_THURSDAY;
    }

    /**
     * Places the stored time on the day of now with seconds zeroed, then moves forward to the
     * first occurrence strictly after now.
     */
    public static long nextAt(Context c, String k, long now) {
        int minutes = minutes(c, k);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(now);
        at.set(Calendar.HOUR_OF_DAY, minutes / 60);
        at.set(Calendar.MINUTE, minutes % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (FAST.equals(k)) {
            // Walks day by day to the first Sunday or Wednesday whose trigger is still ahead; e.g.
            // now Wednesday 9:00pm with 8:00pm stored skips Wednesday and stops on Sunday 8:00pm.
            // Eight steps cover today plus a full week.
            for (int i = 0; i < 8; i++) {
                int day = at.get(Calendar.DAY_OF_WEEK);
                if ((day == Calendar.SUNDAY || day == Calendar.WEDNESDAY)
                        && at.getTimeInMillis() > now) break;
                at.add(Calendar.DAY_OF_YEAR, 1);
            }
            return at.getTimeInMillis();
        }
        // Other kinds need at most one step; a time exactly equal to now also moves to tomorrow.
        if (at.getTimeInMillis() <= now) at.add(Calendar.DAY_OF_YEAR, 1);
        return at.getTimeInMillis();
    }

    /** Arm one reminder from now. */
    public static void schedule(Context c, String k) {
        schedule(c, k, System.currentTimeMillis());
    }

    /** Arm one reminder from a given instant; the fast day and the alarm time
     *  are both taken from that same instant. */
    public static void schedule(Context c, String k, long now) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // nextAt and pi receive the same now, so the alarm time and the fast day in its extras
        // always describe the same evening.
        long at = nextAt(c, k, now);
        PendingIntent pi = pi(c, k, now);
        // Exact alarms are a special-access right on Android 12+. Never let that
        // permission state turn an enabled reminder into an app crash.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        try {
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else       am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception ignored) {
            // If the first call throws, the inexact call is tried once more and any further
            // failure is dropped, leaving this reminder unarmed.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); } catch (Exception ignored2) {}
        }
    }

    /** Arm a one-off test that fires a few minutes from now, independent of the daily cadence
     *  (the test reminder has no time-of-day of its own). */
    public static long testIn(Context c, int afterMinutes) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        // The long multiplier keeps the minutes-to-milliseconds product in long arithmetic; the
        // method returns 0 when no AlarmManager is available.
        long at = System.currentTimeMillis() + afterMinutes * 60_000L;
        // The test kind has its own request code, so a new test replaces a pending one without
        // touching the daily reminders.
        PendingIntent pi = pi(c, TEST);
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        try {
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else       am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception ignored) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); } catch (Exception ignored2) {}
        }
        return at;
    }
    public static void cancel(Context c, String k) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pi(c, k));
    }

    /** Re-arm every enabled reminder. */
    public static void rescheduleAll(Context c) {
        // The test kind is left out, so a pending test is never re-armed here.
        for (String k : new String[]{MORNING, EVENING, WARD, FAST}) {
            if (enabled(c, k)) schedule(c, k);
        }
    }

    public static String timeLabel(Context c, String k) {
        int m = minutes(c, k);
        // e.g. 1110 minutes gives h 18 and min 30, shown as 6:30 م.
        int h = m / 60, min = m % 60;
        String s = h < 12 ? "ص" : "م";
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        return C.ar(h12) + ":" + String.format(Locale.ROOT, "%02d", min) + " " + s;
    }

}
