/*
 * Robolectric tests that drive the adhan path from settings to sound. The settings screen and the
 * custom-voice flow write per-prayer voice indexes, switches and levels into Data.prefs.
 * PrayerScheduler turns these into one AdhanReceiver alarm whose idx extra names the next prayer,
 * and firing it leads to AdhanService, whose MediaPlayer is caught by the shadow create listener.
 * setUp resets the prefs, the copied files and the static fields of AlarmLevel, CallGate and both
 * preview players, so nothing set by one test reaches the next. The alarm stream starts at 6 in
 * every test, so each test can check that a run raises it to the chosen level and puts 6 back.
 */
package com.belnetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/** Adhan settings, the adhan at prayer time, re-arming after boot, and an adhan held during a call. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    /**
     * The one application context used for prefs, alarms, the started-service queue and the
     * content resolver shadows.
     */
    private final Application c = RuntimeEnvironment.getApplication();
    private final AudioManager audio = c.getSystemService(AudioManager.class);
    private final AlarmManager alarms = c.getSystemService(AlarmManager.class);
    /**
     * Every MediaPlayer the app creates, in creation order, so players.get(0) is the first one
     * made in a test; it is filled by the create listener set in setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** Sources the media layer refuses, as it would a broken file. */
    private final Set<DataSource> refused = new HashSet<>();
    /**
     * Read once when the class loads and restored after each test, so a default zone changed
     * during one test does not carry over.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @Before public void setUp() {
        // commit writes synchronously, so the cleared prefs are on disk before any code under test
        // reads them.
        Data.prefs(c).edit().clear().commit();
        // Removes custom voice files copied by an earlier test, so CustomAdhan.count and the
        // folder listing start from zero.
        for (File f : CustomAdhan.dir(c).listFiles()) f.delete();
        // These static fields outlive a single test, so they are put back to their starting values
        // here rather than relying on the order tests run in.
        ReflectionHelpers.setStaticField(AlarmLevel.class, "am", null);
        ReflectionHelpers.setStaticField(AlarmLevel.class, "holds", 0);
        ReflectionHelpers.setStaticField(CallGate.class, "watcher", null);
        AdhanReceiver.stopNow();
        AdhanPreview.stop();
        Preview.stop();
        // Any source in refused makes the media layer report no info, so preparing it fails; every
        // other source reports 60_000 ms, which is why the first test idles 61 seconds to reach
        // the end of playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> refused.contains(ds) ? null : new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((mp, sh) -> players.add(sh));
        // Baseline alarm level of 6, the value the tests expect to find again once playback ends
        // or fails.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
    }

    @After public void tearDown() { TimeZone.setDefault(ZONE); }

    /** A custom adhan as the add flow leaves it: voice index 8. */
    private File custom(String name) throws Exception {
        File f = new File(CustomAdhan.dir(c), "mine.mp3");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        // One JSON object linking the display name to the file name inside CustomAdhan.dir; the
        // name is pasted in unescaped, so callers must not pass a double quote or backslash.
        Data.prefs(c).edit().putString("custom_adhan", "[{\"name\":\"" + name + "\",\"file\":\"mine.mp3\"}]").apply();
        return f;
    }

    private static int idx(ShadowAlarmManager.ScheduledAlarm a) {
        // The prayer an alarm is for, read from the idx extra of its PendingIntent; -1 means the
        // intent carried no idx.
        return shadowOf(a.operation).getSavedIntent().getIntExtra("idx", -1);
    }

    /** Runs the service the app asked Android to start. */
    private ServiceController<AdhanService> service() {
        // The receiver only asks for the service once the pending broadcast has run on the main
        // looper, so the looper is idled before the started-service queue is read.
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(c).getNextStartedService();
        assertEquals(AdhanService.class.getName(), i.getComponent().getClassName());
        // Builds the service from the exact intent the app sent and runs onCreate then
        // onStartCommand with start id 1, as the system would.
        return Robolectric.buildService(AdhanService.class, i).create().startCommand(0, 1);
    }

    /**
     * Expected stream index for a percent of the alarm stream's maximum, rounded; with a maximum
     * of 7, 40 gives round(2.8) = 3.
     */
    private int level(int pct) { return Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * pct / 100f); }

    @Test public void atPrayerTimeTheChosenVoicePlaysAtItsLevelAndTheNextPrayerIsArmed() throws Exception {
        File f = custom("أذان مسجدنا");
        // Voice 8 is the single custom voice that custom() stores; it is given to prayer 2, which
        // the scheduler picks as next at 13:00.
        Data.prefs(c).edit().putInt("adhan_voice_2", 8).apply();
        Levels.set(c, Levels.ADHAN, 40);
        PrayerTest.clock(c, 13);
        PrayerScheduler.schedule(c);
        ShadowAlarmManager.ScheduledAlarm asr = PrayerTest.alarm(c, AdhanReceiver.class);
        assertEquals(2, idx(asr));
        // Moves the clock to one minute past the alarm: the gap in ms over 3_600_000 is hours, so
        // a 3.5-hour gap gives 13 + 3.5 + 0.0167, about 16.52.
        PrayerTest.clock(c, 13 + (asr.triggerAtTime - System.currentTimeMillis()) / 3_600_000.0 + 1 / 60.0);
        shadowOf(alarms).fireAlarm(asr);
        ServiceController<AdhanService> s = service();

        ShadowMediaPlayer p = players.get(0);
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), p.getDataSource());
        assertTrue(p.isReallyPlaying());
        assertEquals("أذان العصر", shadowOf(s.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(level(40), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // While the adhan plays, the alarm for the following prayer, index 3, is already set.
        assertEquals(3, idx(PrayerTest.alarm(c, AdhanReceiver.class)));

        // 61 seconds passes the 60_000 ms length from the media info provider, so playback
        // completes, the level returns to 6 and the service is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AdhanService.class.getName(), shadowOf(c).getNextStoppedService().getComponent().getClassName());

        // With the master switch off the alarm is gone, and even a direct broadcast to the
        // receiver starts no service.
        PrayerScheduler.setAdhanMaster(c, false);
        assertNull(PrayerTest.alarm(c, AdhanReceiver.class));
        c.sendBroadcast(new Intent(c, AdhanReceiver.class).putExtra("idx", 3));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(c).getNextStartedService());
    }

    @Test public void aVoiceThatWillNotOpenStopsTheServiceAndLeavesTheAlarmLevel() throws Exception {
        // The custom file is put in refused, so preparing it fails the way a broken file would.
        refused.add(DataSource.toDataSource(custom("تالف").getAbsolutePath()));
        Data.prefs(c).edit().putInt("adhan_voice_0", 8).apply();
        c.sendBroadcast(new Intent(c, AdhanReceiver.class).putExtra("idx", 0));
        ServiceController<AdhanService> s = service();
        // After the failed open no player is kept, the service stopped itself, the level was never
        // raised from 6, and the wake lock is released.
        assertFalse(AdhanReceiver.hasPlayer());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void adhanSettingsSwitchPrayersAndChooseVoicesForAllOrOne() {
        PrayerTest.clock(c, 13);
        AdhanActivity a = Ui.open(AdhanActivity.class);
        // The status line counts enabled prayers; switching one prayer off drops it to 4 of 5 and
        // moves the next alarm from prayer 2 to prayer 3.
        assertTrue(Ui.all(a).contains("يعمل — 5 من 5 صلوات"));
        PrayerTest.flip(a, "العصر");
        assertTrue(Ui.all(a).contains("يعمل — 4 من 5 صلوات"));
        assertTrue(Ui.all(a).contains("متوقف — لا أذان لهذه الصلاة"));
        assertEquals(3, idx(PrayerTest.alarm(c, AdhanReceiver.class)));

        // The all-prayers pick of voice 5 comes first and the single pick for the fifth prayer
        // second, so only adhan_voice_4 ends up different; the reverse order would overwrite it.
        Ui.tap(a, "صوت واحد للخمسة");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        Ui.tap(a, "العشاء");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 4; i++) assertEquals(5, Data.prefs(c).getInt("adhan_voice_" + i, -1));
        assertEquals(1, Data.prefs(c).getInt("adhan_voice_4", -1));
        assertTrue(Ui.all(a).contains(PrayerCalc.voiceLabel(1)));

        // The master switch off shows the all-off status and removes the alarm; on again re-arms
        // prayer 3, since prayer 2 is still switched off.
        PrayerTest.flip(a, "صوت الأذان");
        assertTrue(Ui.all(a).contains("متوقف — لا صوت لأي صلاة"));
        assertNull(PrayerTest.alarm(c, AdhanReceiver.class));
        PrayerTest.flip(a, "صوت الأذان");
        assertEquals(3, idx(PrayerTest.alarm(c, AdhanReceiver.class)));
    }

    private void name(String typed) {
        // Leaves the suggested name in place when typed is null, presses OK, then waits for the
        // copy that OK starts.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null) ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        copied();
    }

    /** Runs the main looper until the copy that the name dialog started has reported back. */
    private static void copied() {
        ShadowLooper.idleMainLooper();
        // The copy runs off the main thread and reports on the main looper, so this loops up to
        // 500 times 10 ms, about 5 seconds, while the latest toast is still the copying message.
        for (int i = 0; i < 500 && "بينسخ الملف…".equals(ShadowToast.getTextOfLatestToast()); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            ShadowLooper.idleMainLooper();
        }
    }

    @Test public void aCustomAdhanFileIsAddedPreviewedAndDeleted() {
        AdhanActivity a = Ui.open(AdhanActivity.class);
        Ui.tap(a, "صوت واحد للخمسة");
        // With no custom voice yet, item 8 is the add line, and picking it opens the system
        // document picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri empty = Uri.parse("content://docs/empty.mp3"), mine = Uri.parse("content://docs/my_adhan.mp3");
        // Two content URIs: one with an empty stream, one with three bytes.
        shadowOf(c.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(new byte[0]));
        shadowOf(c.getContentResolver()).registerInputStream(mine, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(empty));
        // The empty stream is refused with the empty-file toast and nothing is added.
        name(null);
        assertEquals("الملف فاضي", ShadowToast.getTextOfLatestToast());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(mine));
        // The name field is prefilled from the file name without its extension: my_adhan.mp3 gives
        // my_adhan.
        assertEquals("my_adhan", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        name("أذان مسجدنا");
        assertEquals("اتضاف: أذان مسجدنا", ShadowToast.getTextOfLatestToast());
        // Item 8 is now the added voice; picking it sets all five prayers to 8 and starts a
        // preview of it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 5; i++) assertEquals(8, Data.prefs(c).getInt("adhan_voice_" + i, -1));
        assertTrue(Ui.all(a).contains("بيتشغل الآن أذان مسجدنا"));

        Ui.tap(a, "إيقاف التجربة");
        assertFalse(AdhanPreview.playing());
        Ui.tap(a, "اسمع 20 ثانية");
        assertTrue(players.get(players.size() - 1).isReallyPlaying());
        // Still playing at 19 seconds and stopped by 21, so the listen button's limit falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(AdhanPreview.playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AdhanPreview.playing());

        SeekBar bar = PrayerTest.find(a.getWindow().getDecorView(), SeekBar.class);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Touching the bar plays the preview at the full level; dragging to 30 sets the stream to
        // level(30), and releasing stores 30 and puts the stream back to 6.
        l.onStartTrackingTouch(bar);
        assertTrue(players.get(players.size() - 1).isReallyPlaying());
        assertEquals(level(100), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        l.onProgressChanged(bar, 30, true);
        assertEquals(level(30), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(1f, players.get(players.size() - 1).getLeftVolume(), 0);   // the level alone sets the loudness
        assertNotNull(Ui.find(a.getWindow().getDecorView(), "30٪"));
        l.onStopTrackingTouch(bar);
        assertEquals(30, Levels.percent(c, Levels.ADHAN));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        Ui.tap(a, "صوت واحد للخمسة");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Builds row 8 straight from the list adapter and finds the delete control by its content
        // description.
        View row = list.getListView().getAdapter().getView(8, null, list.getListView());
        ArrayList<View> bin = new ArrayList<>();
        row.findViewsWithText(bin, "حذف الصوت", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        bin.get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, CustomAdhan.count(c));
        assertEquals(0, CustomAdhan.dir(c).listFiles().length);
        // Every prayer that used the deleted voice falls back to PrayerCalc.fallbackVoice.
        for (int i = 0; i < 5; i++) assertEquals(PrayerCalc.fallbackVoice(), Data.prefs(c).getInt("adhan_voice_" + i, -1));

        // The page is left while a file still copies: the copy is kept, and no voice dialog opens on the gone page.
        CountDownLatch copying = new CountDownLatch(1);
        Uri slow = Uri.parse("content://docs/slow.mp3");
        // Every read blocks on the latch, then returns 1 three times and -1, so the copy is still
        // running while the page is destroyed.
        shadowOf(c.getContentResolver()).registerInputStream(slow, new InputStream() {
            int left = 3;
            @Override public int read() {
                try { copying.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
                return left-- > 0 ? 1 : -1;
            }
        });
        // A second page under its own controller, so it can be destroyed part way through the
        // copy.
        ActivityController<AdhanActivity> gone = Robolectric.buildActivity(AdhanActivity.class).setup();
        Ui.tap(gone.get(), "صوت واحد للخمسة");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        shadowOf(gone.get()).receiveResult(shadowOf(gone.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(slow));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The page is destroyed before the latch is released, so the copy finishes only after the
        // page is gone.
        gone.pause().stop().destroy();
        copying.countDown();
        copied();
        assertEquals(1, CustomAdhan.count(c));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void afterARestartEveryAlarmAndJobIsArmedAgain() {
        PrayerTest.clock(c, 13);
        // Turns on the morning reminder and salawat, so BootReceiver has their alarms to re-arm as
        // well.
        Data.prefs(c).edit().putBoolean("rem_on_morning", true).putBoolean("salawat_on", true).apply();
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Re-arming after boot at 13:00 gives the same next prayer, 2, as a direct schedule, plus
        // the reminder, salawat, BootReceiver's own daily alarm and both jobs.
        assertEquals(2, idx(PrayerTest.alarm(c, AdhanReceiver.class)));
        assertEquals("morning", shadowOf(PrayerTest.alarm(c, ReminderReceiver.class).operation).getSavedIntent().getStringExtra("kind"));
        assertNotNull(PrayerTest.alarm(c, SalawatReceiver.class));
        assertNotNull(PrayerTest.alarm(c, BootReceiver.class));
        Set<Integer> jobs = new HashSet<>();
        for (JobInfo j : c.getSystemService(JobScheduler.class).getAllPendingJobs()) jobs.add(j.getId());
        assertTrue(jobs.contains(PrayerJobService.PRAYER) && jobs.contains(PrayerJobService.UPDATE));
    }

    @Test public void anAdhanDueDuringACallWaitsAndPlaysOnceTheCallEnds() throws Exception {
        File f = custom("أذان مسجدنا");
        Data.prefs(c).edit().putInt("adhan_voice_0", 8).apply();
        // MODE_IN_CALL makes the service hold the adhan: no player is created, the service stops
        // itself, the pending kind is adhan, and a recheck alarm is set RECHECK_MS ahead, within 5
        // seconds.
        audio.setMode(AudioManager.MODE_IN_CALL);
        c.sendBroadcast(new Intent(c, AdhanReceiver.class).putExtra("idx", 0));
        ServiceController<AdhanService> s = service();
        assertTrue(players.isEmpty());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        assertEquals("adhan", CallGate.pendingKind(c));
        ShadowAlarmManager.ScheduledAlarm again = PrayerTest.alarm(c, DeferredSoundReceiver.class);
        assertEquals(CallGate.RECHECK_MS, again.triggerAtTime - System.currentTimeMillis(), 5000);
        // A recheck that fires while the call is still on plays nothing and leaves a recheck alarm
        // set.
        shadowOf(alarms).fireAlarm(again);
        ShadowLooper.idleMainLooper();
        assertTrue(players.isEmpty());
        assertNotNull(PrayerTest.alarm(c, DeferredSoundReceiver.class));

        // No alarm is fired here: once the mode is back to normal, idling the main looper is
        // enough for the held adhan to start, clear the pending kind and cancel the recheck.
        audio.setMode(AudioManager.MODE_NORMAL);
        ShadowLooper.idleMainLooper();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals("", CallGate.pendingKind(c));
        assertNull(PrayerTest.alarm(c, DeferredSoundReceiver.class));
        // A late recheck broadcast after the adhan has played creates no second player.
        c.sendBroadcast(new Intent(c, DeferredSoundReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(1, players.size());
    }
}
