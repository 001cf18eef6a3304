/*
 * Robolectric tests that drive the home, prayer-time editor, statistics, More and settings screens
 * through taps, and also call PrayerCalc and PrayerScheduler directly. Each test starts from fresh
 * preferences, with PrayerCalc.DST at zero and exact alarms allowed. tearDown restores the JVM
 * default zone because clock() replaces it. clock() fixes the local time by moving the saved
 * location and the default zone together. alarm() reads the pending AdhanReceiver alarm back from
 * the shadow AlarmManager, so its trigger time can be compared with PrayerScheduler.times. The tap
 * helpers find views by their shown text, climb to a clickable ancestor and idle the main looper,
 * so posted work has run before any assertion.
 */
package com.belnetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Home times, countdown and day roll-over, manual offsets, check-off, navigation, theme; PrayerCalc and the adhan alarm rules. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTest {
    /**
     * Application context used for preferences, the PrayerCalc and scheduler calls, and the alarm
     * lookups.
     */
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Captured once when the class loads, before any clock() call replaces the default zone, so
     * tearDown can put it back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @Before public void setUp() {
        Ui.freshPrefs(c);
        // DST is static state that the Cairo test sets to 1. Zeroing it here keeps a failure there
        // from shifting every later computed time by an hour.
        PrayerCalc.DST = 0;
        // The exact-alarm test turns this permission off, and the shadow keeps it as static state,
        // so each test grants it again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * clock() installs a synthetic SimpleTimeZone. Restoring the captured zone keeps it from
     * reaching later tests in the same JVM.
     */
    @After public void tearDown() { TimeZone.setDefault(ZONE); }

    /**
     * The JVM clock cannot be set here, so the local time is set instead: the saved place moves to
     * latitude 30 at the longitude whose mean solar time is now `hour`, and the default zone to that
     * longitude's exact offset, so the clock reads `hour` and the prayer times are that place's.
     */
    static void clock(Context c, double hour) {
        // The epoch starts at UTC midnight, so milliseconds modulo one day give the time into the
        // current UTC day. Dividing by 3,600,000 turns that into fractional hours.
        double utc = (System.currentTimeMillis() % 86_400_000L) / 3_600_000.0;
        // Each hour of difference is 15 degrees of longitude. Java's % keeps the sign, so adding
        // 540 before the second % makes the value positive, and the final −180 folds it into
        // [−180, 180). Example: hour 0.01 at UTC 20.0 gives −299.85, then 240.15, then longitude
        // 60.15.
        double lng = (((hour - utc) * 15) % 360 + 540) % 360 - 180;
        // 240,000 ms is four minutes of clock per degree. Longitude 60.15 gives an offset of about
        // 4.01 h, so UTC 20.0 reads 0.01 locally.
        TimeZone.setDefault(new SimpleTimeZone((int) Math.round(lng * 240_000), "T"));
        // Latitude and longitude are stored as the raw bit patterns of doubles in long
        // preferences. apply() updates the in-memory preferences at once.
        Data.prefs(c).edit().putLong("lat", Double.doubleToRawLongBits(30))
                .putLong("lng", Double.doubleToRawLongBits(lng)).apply();
    }

    /** The alarm the app set for the receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Context c, Class<?> receiver) {
        // Returns the first scheduled alarm whose PendingIntent targets the receiver class.
        // Listener-based alarms have a null operation and are skipped.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (a.operation != null && receiver.getName().equals(
                    shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        // Null means no alarm targets the receiver, which the adhan test expects once every
        // prayer's adhan is off.
        return null;
    }

    /** Taps the n-th visible view showing the text (or its content description). */
    static void tapNth(Activity a, String text, int n) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches substrings and ignores case. So n counts, in tree order, every
        // view whose text or description contains the text.
        a.getWindow().getDecorView().findViewsWithText(out, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // n is zero-based; an index out of range throws and fails the test.
        View v = out.get(n);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Runs the work the click posted, such as dialogs and redraws, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the switch at the end of the row titled `title`. */
    static void flip(Activity a, String title) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, title, View.FIND_VIEWS_WITH_TEXT);
        View t = out.get(0);
        // A substring search can also hit longer titles that contain this one. The loop prefers
        // the view whose text equals the title, else keeps the first match; every match is cast to
        // TextView.
        for (View v : out) if (title.equals(((android.widget.TextView) v).getText().toString())) { t = v; break; }
        // Assumes the title sits two levels under the row, and that the row's last child is its
        // switch.
        android.view.ViewGroup row = (android.view.ViewGroup) t.getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static double hours(Calendar at) {
        // Clock time as fractional hours, the unit PrayerScheduler.times returns; 23:59:24 gives
        // 23.99.
        return at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE) / 60.0 + at.get(Calendar.SECOND) / 3600.0;
    }

    @Test public void homeShowsTodaysTimesCountsDownAndRollsOverAtMidnight() {
        // 23.99 h is about 23:59:24. That is after Isha, so the countdown targets tomorrow's Fajr
        // and the later clock change crosses midnight.
        clock(c, 23.99);
        MainActivity a = Ui.open(MainActivity.class);
        double[] t = PrayerScheduler.times(c, Calendar.getInstance());
        String all = Ui.all(a);
        // fmt puts the clock part before the first space (as "12:15 ص" shows), and only that part
        // is searched for.
        for (double h : t) assertTrue(all.contains(PrayerCalc.fmt(h).split(" ")[0]));
        assertTrue(all.contains("الفجر غداً"));
        // The countdown text contains " س " between its numbers. Splitting on spaces leaves hours
        // at index 0 and minutes at index 2.
        String[] left = Ui.find(a.getWindow().getDecorView(), " س ").getText().toString().split(" ");
        // Minutes to tomorrow's Fajr, using today's Fajr as the estimate. With Fajr at 4.5 and now
        // 23.99: (24 + 4.5 − 23.99) × 60 = 270.6.
        double want = (24 + t[0] - hours(Calendar.getInstance())) * 60;
        // The 1.5-minute tolerance covers rounding of the shown minutes and Fajr's drift from one
        // day to the next.
        assertEquals(want, Integer.parseInt(left[0]) * 60 + Integer.parseInt(left[2]), 1.5);
        // The third view holding the Fajr name. Tapping it checks Fajr off, as the next assertion
        // shows.
        tapNth(a, "الفجر", 2);
        assertTrue(Ui.all(a).contains("صليت 1 من 5"));

        // Moving the zone to 0.01 puts the same instant on the next local day.
        clock(c, 0.01);
        // Advancing one second lets the screen's timed refresh see the new day. The count resets
        // and the "tomorrow" label goes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        all = Ui.all(a);
        assertTrue(all.contains("صليت 0 من 5"));
        assertFalse(all.contains("غداً"));
        // After roll-over the shown Fajr must be the new date's, in full format.
        assertTrue(all.contains(PrayerCalc.fmt(PrayerScheduler.times(c, Calendar.getInstance())[0])));
    }

    @Test public void editingOnePrayerMovesItsHomeTimeAndTheAdhanAlarm() {
        // At 13:00 at latitude 30, with local mean solar noon near 12:00, Dhuhr is past. Asr is
        // then the pending adhan, so editing Asr moves the scheduled alarm.
        clock(c, 13);
        MainActivity a = Ui.open(MainActivity.class);
        // Index 3 of the times array is Asr, the same index later passed to PrayerCalc.offset.
        double asr = PrayerScheduler.times(c, Calendar.getInstance())[3];
        long before = alarm(c, AdhanReceiver.class).triggerAtTime;
        tapNth(a, "العصر", 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Six presses of + and one of − leave a net of 5, so each press moves the offset by one
        // minute.
        for (int i = 0; i < 6; i++) Ui.tap(d.getWindow().getDecorView(), "+");
        Ui.tap(d.getWindow().getDecorView(), "−");
        assertNotNull(Ui.find(d.getWindow().getDecorView(), "متأخر 5 دقائق"));
        // The positive button stores the offset; the next line reads it back under Asr's index.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, PrayerCalc.offset(c, 3));
        // 5 / 60.0 adds five minutes in hour units before formatting.
        assertTrue(Ui.all(a).contains(PrayerCalc.fmt(asr + 5 / 60.0).split(" ")[0]));
        // The alarm must be exactly 300,000 ms later, so the offset feeds the alarm as well as the
        // display.
        assertEquals(before + 5 * 60_000, alarm(c, AdhanReceiver.class).triggerAtTime);
    }

    @Test public void checkingOffPrayersScoresTodayAndFeedsTheStatistics() {
        clock(c, 13);
        // Seeds all five prayers under the Track.day(1) key, which gives the statistics one
        // complete day besides today.
        Data.prefs(c).edit().putString("tr_seen_salah_" + Track.day(1), "fajr,dhuhr,asr,maghrib,isha").apply();
        MainActivity a = Ui.open(MainActivity.class);
        tapNth(a, "الفجر", 1);
        tapNth(a, "الظهر", 1);
        assertTrue(Ui.all(a).contains("صليت 2 من 5"));
        // Tapping a checked prayer again unchecks it, so the score drops back to 1.
        tapNth(a, "الظهر", 1);
        assertTrue(Ui.all(a).contains("صليت 1 من 5"));
        Ui.tap(a, "صلوات اليوم");
        Intent i = Ui.started(a);
        assertEquals(SalahStatsActivity.class.getName(), i.getComponent().getClassName());

        SalahStatsActivity s = Ui.open(SalahStatsActivity.class, i);
        String all = Ui.all(s);
        // The seeded day counts as complete, and today's single check counts as "missed four". The
        // statistics span 60 days, so 60 − 2 leaves 58 unmarked.
        assertTrue(all.contains("أتممت الخمس: 1 يوم"));
        assertTrue(all.contains("فاتك أربع: 1 يوم"));
        assertTrue(all.contains("بدون علامات: 58 يوم"));
        assertTrue(all.contains("كمّل الباقي"));
        // Today's row reads the day key, three spaces, a dash and the score. Tapping it opens that
        // day's marks per prayer.
        Ui.tap(s, Track.day() + "   —   1 من 5");
        String day = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // ✓ marks a checked prayer and — an unchecked one.
        assertTrue(day.contains("الفجر: ✓") && day.contains("الظهر: —"));
    }

    @Test public void bottomBarMoreListHeaderBackAndHomeBell() {
        MainActivity a = Ui.open(MainActivity.class);
        // Index 0 is the first view labelled with the reminders title, here the bottom-bar entry.
        tapNth(a, "التذكيرات", 0);
        assertEquals(RemindersHubActivity.class.getName(), Ui.started(a).getComponent().getClassName());
        Ui.tap(a, "المزيد");
        Intent more = Ui.started(a);
        assertEquals(MoreActivity.class.getName(), more.getComponent().getClassName());
        // CLEAR_TOP means an existing More screen in the task is brought forward instead of a copy
        // being stacked.
        assertTrue((more.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        MoreActivity m = Ui.open(MoreActivity.class, more);
        android.widget.ListView lv = find(m.getWindow().getDecorView(), android.widget.ListView.class);
        int opened = 0;
        // Builds each adapter row directly, so every position is visited even if it is off screen.
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            View row = lv.getAdapter().getView(p, null, lv);
            // Rows without a click listener, such as headers, are skipped.
            if (!row.hasOnClickListeners()) continue;
            row.performClick();
            Intent i = Ui.started(m);
            // Chooser intents are for sharing and name no app screen, so they are not counted.
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) continue;
            // Every other row must resolve to a declared activity. The class name serves as the
            // failure message.
            assertNotNull(i.getComponent().getClassName(), c.getPackageManager().resolveActivity(i, 0));
            opened++;
        }
        // 22 rows open an app screen; adding or removing a row changes this number.
        assertEquals(22, opened);
        Ui.tap(m, "الرئيسية");
        assertEquals(MainActivity.class.getName(), Ui.started(m).getComponent().getClassName());
        tapNth(m, "رجوع", 0);
        assertTrue(m.isFinishing());
    }

    /** The first view of the class under v, in tree order. */
    static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first in pre-order: the node is checked before its children, and the first match
        // ends the search. Returns null when nothing matches.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T t = find(((android.view.ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void darkSwitchRebuildsTheScreensBehindIt() {
        // setup() runs create, start and resume, so the home screen is live before the theme
        // changes.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The page root's background is a ColorDrawable; its light-theme colour is kept for
        // comparison.
        int light = ((ColorDrawable) home.get().pageRoot.getBackground()).getColor();
        // Pausing home mimics another screen covering it while the setting changes.
        home.pause();
        SettingsActivity s = Ui.open(SettingsActivity.class);
        Ui.tap(s, "الوضع الليلي");
        assertTrue(Data.prefs(c).getBoolean("dark", false));
        // Resuming is where home must notice the stored "dark" flag. Idling runs the rebuild it
        // posts.
        home.resume();
        ShadowLooper.idleMainLooper();
        int dark = ((ColorDrawable) home.get().pageRoot.getBackground()).getColor();
        assertTrue(C.dark);
        assertNotEquals(light, dark);
        // C.dark and C.BG are static theme state; the new background must equal the dark palette's
        // BG.
        assertEquals(C.BG, dark);
    }

    @Test public void cairoOnTheSolsticeMatchesItsPublishedTimetable() {
        // Fixed UTC+2 with no summer rule, to match the timetable.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // Cairo, 21 June, EET without summer time: sunrise 4:54, Dhuhr 11:57, Maghrib 18:59.
        PrayerCalc.Times t = PrayerCalc.compute(2023, 6, 21, 30.0444, 31.2357, 0);
        // The two-minute tolerance allows for rounding differences with the published table.
        assertEquals(4 + 54 / 60.0, t.sunrise, 2 / 60.0);
        assertEquals(11 + 57 / 60.0, t.dhuhr, 2 / 60.0);
        assertEquals(18 + 59 / 60.0, t.maghrib, 2 / 60.0);
        assertTrue(t.fajr < t.sunrise && t.dhuhr < t.asr && t.asr < t.maghrib && t.maghrib < t.isha);
        // With last argument 1, Isha equals Maghrib plus exactly 1.5 hours (90 minutes) to 1e-9,
        // so it is a fixed interval.
        assertEquals(t.maghrib + 1.5, PrayerCalc.compute(2023, 6, 21, 30.0444, 31.2357, 1).isha, 1e-9);
        // DST adds one hour to computed times. It is reset right after so the checks below are
        // unshifted.
        PrayerCalc.DST = 1;
        assertEquals(t.dhuhr + 1, PrayerCalc.compute(2023, 6, 21, 30.0444, 31.2357, 0).dhuhr, 1e-9);
        PrayerCalc.DST = 0;
        // At latitude 70 in June the sun does not set, so sunrise has no value and fmt prints
        // placeholders.
        assertEquals("--:--", PrayerCalc.fmt(PrayerCalc.compute(2023, 6, 21, 70, 25, 0).sunrise));
        // fmt wraps hours past 24: 24.25 prints as 12:15 in the morning.
        assertEquals("12:15 ص", PrayerCalc.fmt(24.25));
    }

    @Test public void afterIshaTheAlarmIsTomorrowsFirstPrayerWithAdhanOn() {
        // 23:30 is after Isha, so the next adhan falls tomorrow.
        clock(c, 23.5);
        PrayerScheduler.schedule(c);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        // Midnight starting tomorrow in the synthetic zone; times() is evaluated for that date.
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
        double[] t = PrayerScheduler.times(c, day);
        ShadowAlarmManager.ScheduledAlarm a = alarm(c, AdhanReceiver.class);
        // The trigger is midnight plus the prayer time rounded to whole minutes. Fajr at 4.37 h
        // gives round(262.2) = 262 minutes, or 15,720,000 ms.
        assertEquals(day.getTimeInMillis() + Math.round(t[0] * 60) * 60_000, a.triggerAtTime);
        // The "idx" extra numbers the five prayers, so Fajr is 0.
        assertEquals(0, shadowOf(a.operation).getSavedIntent().getIntExtra("idx", -1));

        PrayerCalc.setAdhanFor(c, 0, false);
        PrayerScheduler.schedule(c);
        a = alarm(c, AdhanReceiver.class);
        // With Fajr's adhan off, the next alarm is for times index 2 with idx 1. Index 1 of times
        // is passed over and is not counted by idx.
        assertEquals(day.getTimeInMillis() + Math.round(t[2] * 60) * 60_000, a.triggerAtTime);
        assertEquals(1, shadowOf(a.operation).getSavedIntent().getIntExtra("idx", -1));

        // Turning off the remaining four leaves no adhan, so no receiver alarm remains.
        for (int i = 1; i < 5; i++) PrayerCalc.setAdhanFor(c, i, false);
        PrayerScheduler.schedule(c);
        assertNull(alarm(c, AdhanReceiver.class));
    }

    @Test public void offsetsStayWithinAnHourEitherWay() {
        PrayerCalc.setOffset(c, 0, 90);
        PrayerCalc.setOffset(c, 5, -75);
        // Stored 90 and −75 read back as 60 and −60: offsets are capped at one hour either way.
        assertEquals(60, PrayerCalc.offset(c, 0));
        assertEquals(-60, PrayerCalc.offset(c, 5));
        double[] raw = PrayerCalc.ordered(PrayerCalc.compute(2024, 3, 1, 30, 31));
        // adjusted applies the stored offsets in hour units, so 60 minutes moves index 0 by
        // exactly +1 and index 5 by −1.
        double[] moved = PrayerCalc.ordered(PrayerCalc.adjusted(PrayerCalc.compute(2024, 3, 1, 30, 31), c));
        assertEquals(raw[0] + 1, moved[0], 1e-9);
        assertEquals(raw[5] - 1, moved[5], 1e-9);
        // Index 2 has no offset, so it stays unchanged.
        assertEquals(raw[2], moved[2], 1e-9);

        clock(c, 13);
        MainActivity a = Ui.open(MainActivity.class);
        tapNth(a, "الفجر", 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 3; i++) Ui.tap(d.getWindow().getDecorView(), "+");
        // Three presses from the stored 60 still read 60, because the dialog keeps the same
        // one-hour cap.
        assertNotNull(Ui.find(d.getWindow().getDecorView(), "متأخر 60 دقيقة"));
        // The neutral button resets the offset to zero, which is saved at once.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, PrayerCalc.offset(c, 0));
    }

    @Test public void theAdhanAlarmIsExactWhenAllowedAndInexactOtherwise() {
        clock(c, 13);
        PrayerScheduler.schedule(c);
        // With exact alarms allowed, the window length equals the shadow's exact marker.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm(c, AdhanReceiver.class).getWindowLengthMs());
        // Without permission the scheduler falls back to an inexact alarm that is still allowed to
        // fire while the device idles.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        PrayerScheduler.schedule(c);
        ShadowAlarmManager.ScheduledAlarm a = alarm(c, AdhanReceiver.class);
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
        assertTrue(a.allowWhileIdle);
        // Rescheduling leaves a single alarm rather than adding a second one.
        assertEquals(1, shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
