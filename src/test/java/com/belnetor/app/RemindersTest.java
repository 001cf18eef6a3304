/*
 * Robolectric tests for the reminder screens, driven through their switches, time pickers and
 * alarms. Each test starts with cleared preferences and exact alarms allowed. The helpers find an
 * armed alarm by its "kind" extra, fire it, and read back the single notification it posts.
 * Time-zone changes are undone after each test by restoring the zone captured when the class
 * loads.
 */
package com.belnetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Morning, evening, daily-reading and fasting reminders, their hub, the fasting defaults and texts, the permissions screen. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * One application context shared by all helpers; the alarm shadow below reads this same
     * service, so every helper sees the same scheduled alarms.
     */
    private final Application c = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = c.getSystemService(AlarmManager.class);
    /**
     * Captured once when the class loads, so the restore in tearDown returns to the zone the run
     * started in even after a test sets GMT+02:00.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @Before public void setUp() {
        // Clearing preferences makes every reminder start switched off; commit rather than apply
        // makes the clear finish before the screen under test reads it.
        Data.prefs(c).edit().clear().commit();
        // Exact alarms are allowed by default; the permissions test turns this off for itself and
        // later back on.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After public void tearDown() { TimeZone.setDefault(ZONE); }

    /** The reminder alarm armed for the kind, or null. */
    private ShadowAlarmManager.ScheduledAlarm rem(String kind) {
        // Scans every armed alarm and matches the "kind" extra of the intent inside its
        // PendingIntent. Several kinds can be armed at once, so this is how one is picked out, and
        // null means that kind has no alarm.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (kind.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("kind"))) return a;
        return null;
    }

    /** Fires the alarm and returns the notification it posted. */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm a) {
        // Earlier notifications are cleared so that the count of one checked below belongs to this
        // alarm alone.
        c.getSystemService(NotificationManager.class).cancelAll();
        shadowOf(alarms).fireAlarm(a);
        // Idling the main looper lets the broadcast the alarm sends run and post its notification
        // before the list is read.
        ShadowLooper.idleMainLooper();
        List<Notification> all = shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String opens(Notification n) {
        // Class name of the activity that a tap on the notification would start.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static void pickTime(int h, int m) {
        // The cast fails unless the most recent dialog is a time picker, so this also checks that
        // the switch or tap just made opened one.
        TimePickerDialog d = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.updateTime(h, m);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that the confirm listener's work, saving the time and re-arming the alarm,
        // finishes before the test checks it.
        ShadowLooper.idleMainLooper();
    }

    private static long today(int h, int m) {
        Calendar at = Calendar.getInstance();
        // Seconds and milliseconds are zeroed because reminders fire on the whole minute. For
        // example, today(7, 15) is today at exactly 07:15:00.000 in the default zone.
        at.set(Calendar.HOUR_OF_DAY, h); at.set(Calendar.MINUTE, m); at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis();
    }

    @Test public void aReminderIsSwitchedOnTimedNotifiesSilentlyAndReArms() {
        PrayerTest.clock(c, 7);
        RemindersActivity a = Ui.open(RemindersActivity.class);
        PrayerTest.flip(a, "أذكار الصباح");
        // Without POST_NOTIFICATIONS, switching on shows a dialog instead of the time picker, and
        // the reminder stays off.
        assertEquals("الإشعارات مقفولة", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(Reminder.enabled(c, Reminder.MORNING));

        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PrayerTest.flip(a, "أذكار الصباح");
        pickTime(7, 15);
        assertTrue(Ui.all(a).contains("يعمل يوميًا الساعة 7:15 ص"));
        assertEquals(today(7, 15), rem("morning").triggerAtTime);
        // 7.25 + 0.5/60 equals 7 + 15/60 + 30/3600, that is 7 h 15 min 30 s written in hours, half
        // a minute past the trigger.
        PrayerTest.clock(c, 7.25 + 0.5 / 60);
        Notification n = fire(rem("morning"));
        assertEquals("أذكار الصباح", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AdhkarActivity.class.getName(), opens(n));
        // A null sound on the notification's channel is what makes this reminder silent.
        assertNull(c.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getSound());
        // After firing, the alarm is re-armed for the same minute a day later: 86 400 000 ms is 24
        // hours.
        assertEquals(today(7, 15) + 86_400_000L, rem("morning").triggerAtTime);

        // Turning the master switch off cancels the morning alarm. Turning it back on reports all
        // three reminders running, so the evening and daily-reading alarms are armed too, though
        // neither was switched on by itself.
        PrayerTest.flip(a, "التذكيرات");
        assertTrue(Ui.all(a).contains("متوقف — لا تنبيه"));
        assertNull(rem("morning"));
        PrayerTest.flip(a, "التذكيرات");
        assertTrue(Ui.all(a).contains("يعمل 3 من 3"));
        assertNotNull(rem("evening"));
        assertEquals(DailyActivity.class.getName(), opens(fire(rem("ward"))));
    }

    @Test public void theHubSummarisesEveryReminderAndSwitchesTheFastOne() {
        RemindersHubActivity h = Ui.open(RemindersHubActivity.class);
        String all = Ui.all(h);
        // Fresh preferences leave all five prayer alarms on and the three adhkar reminders off.
        assertTrue(all.contains("يعمل — 5 من 5 صلوات") && all.contains("متوقفة — اضغط لإدارة الثلاثة"));
        PrayerTest.flip(h, "تذكير الصيام");
        assertEquals("الإشعارات مقفولة", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(Reminder.enabled(c, Reminder.FAST));

        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PrayerTest.flip(h, "تذكير الصيام");
        // Once switched on, the fast reminder defaults to Sunday and Wednesday at 8:00 PM, and the
        // summary goes on to name the next one.
        assertTrue(Ui.all(h).contains("يعمل الأحد والأربعاء 8:00 م — القادم "));
        Ui.tap(h, "تذكير الصيام");
        pickTime(21, 30);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(rem("fast").triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(Ui.all(h).contains("يعمل الأحد والأربعاء 9:30 م"));

        Ui.tap(h, "الورد والأذكار");
        assertEquals(RemindersActivity.class.getName(), Ui.started(h).getComponent().getClassName());
        Ui.tap(h, "الأذان");
        assertEquals(AdhanActivity.class.getName(), Ui.started(h).getComponent().getClassName());
        Ui.tap(h, "جرّب تنبيه بعد دقيقتين");
        // The test alarm is checked against now plus two minutes (120 000 ms), with 5 s allowed
        // for the time that passes between the tap and this line.
        assertEquals(System.currentTimeMillis() + 120_000, rem(Reminder.TEST).triggerAtTime, 5000);
        // Turning the adhan master off is reflected by a freshly opened hub, not by the one
        // already showing.
        PrayerScheduler.setAdhanMaster(c, false);
        assertTrue(Ui.all(Ui.open(RemindersHubActivity.class)).contains("الأذان\nمتوقف — لا صوت لأي صلاة"));
    }

    @Test public void theFastReminderDefaultsToEightTheEveningBeforeAndNamesItsDay() {
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Ui.open(MainActivity.class);
        // Opening the home screen seeds the fast reminder time as minutes after midnight: 20 × 60
        // = 1200 is 8:00 PM. The reminder itself stays off with no alarm.
        assertEquals(20 * 60, Data.prefs(c).getInt("rem_at_fast", -1));
        assertFalse(Reminder.enabled(c, Reminder.FAST));
        assertNull(rem("fast"));
        Reminder.set(c, Reminder.FAST, true);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(rem("fast").triggerAtTime);
        boolean sunday = at.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        assertTrue(sunday || at.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY);
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        Notification n = fire(rem("fast"));
        assertEquals("تذكير بالصيام", n.extras.getString(Notification.EXTRA_TITLE));
        // A Sunday reminder announces Monday's fast and a Wednesday reminder announces Thursday's,
        // which is why the expected text follows the weekday of the trigger.
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith(sunday ? "غدًا الاثنين" : "غدًا الخميس"));
        assertEquals(RemindersActivity.class.getName(), opens(n));
    }

    @Test public void fastRemindersFallOnSundayAndWednesdayEveningsForTheNextFast() {
        // A fixed zone makes the day-of-month and hour checks below the same on every machine;
        // tearDown restores the zone afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Calendar now = Calendar.getInstance();
        now.set(2025, Calendar.JANUARY, 1, 21, 0, 0);   // a Wednesday, after the reminder time
        // Each row is a start time and the day of month expected for the next reminder. From
        // Wednesday 21:00 on day 1, already past 20:00, the next one is Sunday the 5th. Four days
        // minus two hours later is Sunday 19:00, still before 20:00, so it is still the 5th. Five
        // days after the start is Monday 21:00, so it moves to Wednesday the 8th.
        long[][] cases = {{now.getTimeInMillis(), 5}, {now.getTimeInMillis() + 4 * 86_400_000L - 7_200_000L, 5},
                {now.getTimeInMillis() + 5 * 86_400_000L, 8}};
        for (long[] k : cases) {
            Reminder.schedule(c, Reminder.FAST, k[0]);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(rem("fast").triggerAtTime);
            assertEquals(k[1], at.get(Calendar.DAY_OF_MONTH));
            assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
            // Firing each case also re-arms the alarm, but the next row calls schedule again with
            // its own start time.
            String text = fire(rem("fast")).extras.getString(Notification.EXTRA_TEXT);
            assertTrue(text, text.startsWith(k[1] == 5 ? "غدًا الاثنين" : "غدًا الخميس"));
        }
    }

    @Test public void thePermissionsScreenAsksForEachOrOpensItsSettings() {
        // Exact alarms are denied before the screen is built, so its first rendering shows the
        // not-set status.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<PermissionsActivity> ctl = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity p = ctl.get();
        String all = Ui.all(p);
        assertTrue(all.contains("متوقفة — لن يعمل أي تذكير حتى تفعّلها"));
        assertTrue(all.contains("غير مضبوط — النظام قد يؤخر التنبيه دقائق"));
        assertTrue(all.contains("غير مسموح — النظام ممكن يأخر التذكير أو يوقفه"));

        Ui.tap(p, "الإشعارات");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
        // The exact-alarm settings intent is given a resolving activity here. The check below
        // compares action, data and target with filterEquals, which ignores extras.
        Intent exact = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + c.getPackageName()));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Exact";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(exact, ri);
        Ui.tap(p, "المنبّه في وقته بالظبط");
        assertTrue(exact.filterEquals(Ui.started(p)));
        Ui.tap(p, "إيقاف تحسين البطارية");
        // Battery optimisation and autostart both lead to the app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Ui.started(p).getAction());
        Ui.tap(p, "التشغيل التلقائي");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Ui.started(p).getAction());
        Ui.tap(p, "تذكير الصيام");
        assertEquals(RemindersActivity.class.getName(), Ui.started(p).getComponent().getClassName());
        Ui.tap(p, "جرّب تنبيه بعد دقيقتين");
        assertNotNull(rem(Reminder.TEST));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Status lines are re-read on resume, so pause and resume are needed to see the changed
        // exact-alarm and battery states.
        ctl.pause().resume();
        assertTrue(Ui.all(p).contains("مضبوط — الأذان والتذكيرات في دقيقتها"));
        shadowOf(c.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(c.getPackageName(), true);
        ctl.pause().resume();
        assertTrue(Ui.all(p).contains("مسموح — النظام مش هيأخر التذكير"));
    }
}
