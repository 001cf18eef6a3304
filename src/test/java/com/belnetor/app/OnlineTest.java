/*
 * Exercises the screens and jobs that fetch over HTTP, both with the server answering and with
 * every connection sent to a closed port. setUp clears the preferences and installs a media-info
 * provider, so the shadow player only accepts sources that really answer with audio. offline() and
 * a slow ProxySelector swap the JVM-wide proxy choice, and tearDown restores it and stops the
 * radio service so neither leaks into the next test. The until() helper polls conditions while
 * pumping the main looper, because the app finishes its network work on background threads.
 */
package com.belnetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs that reach an outside server, against the stand-in (stubs/StandIn.java, which .ci/run starts and
 * its data files in stubs/ feed), and the paths taken when a server answers 404 or nothing at all.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * The JVM default is captured once, so tearDown can undo both offline() and the slow selector
     * set in the tafsir test.
     */
    private static final ProxySelector NET = ProxySelector.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        Data.prefs(app).edit().clear().commit();
        // The player fetches its source, and takes it only when an audio answer comes (it does not follow redirects).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String url = ReflectionHelpers.getField(ds, "dataSource");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                // Only a 200 reply with an audio/ content type counts. Because redirects are not
                // followed, a 3xx reply is treated as unplayable, so a playable source must
                // already be the final URL.
                boolean audio = c.getResponseCode() == 200 && c.getContentType().startsWith("audio/");
                c.disconnect();
                if (audio) return new ShadowMediaPlayer.MediaInfo(1000, 0);
            } catch (Exception ignored) {}
            return null;
        });
    }

    @After public void tearDown() {
        ProxySelector.setDefault(NET);
        RadioService.stop(app);
    }

    /** From here on every connection goes to a closed port: the servers answer nothing. */
    private static void offline() { ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9))); }

    /** Runs the main looper while background work finishes, until the condition holds (10 s at most). */
    private static void until(BooleanSupplier c) throws InterruptedException {
        // Each round sleeps 20 ms and idles the looper, and 500 rounds cap the wait at 10 s. The
        // closing assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Joins every text in the dialog's view tree, so checks can search the whole sheet.
     */
    private static String shown(android.app.Dialog d) { return String.join("\n", Ui.texts(d.getWindow().getDecorView())); }

    private void place(double lat, double lng) {
        // SharedPreferences has no double type, so coordinates are stored as their raw long bits.
        Data.prefs(app).edit().putLong("lat", Double.doubleToRawLongBits(lat)).putLong("lng", Double.doubleToRawLongBits(lng)).commit();
    }

    @Test public void updateDialogShowsTheNewestReleaseAndOpensIt() throws Exception {
        MainActivity a = Ui.open(MainActivity.class);
        // The update check runs in the background, so the dialog appears only after until() has
        // pumped the looper.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The installed build is 2.0 (12) and the server's release is 2.1 (13), and the release is
        // also cached as code 13.
        assertTrue(shadowOf(d).getMessage().toString().contains("النسخة اللي عندك: 2.0 (12)\nالنسخة الجديدة: 2.1 (13)"));
        assertEquals(13, UpdateCheck.cached(app).code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://app-download.example/app-13.apk", Ui.started(a).getDataString());
    }

    @Test public void updateWithNoServerShowsOnlyTheStoredManifest() throws Exception {
        offline();
        Ui.open(MainActivity.class);
        // The 500 ms wait lets the failing check finish. No dialog may appear, since nothing is
        // cached yet.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A cached manifest with the installed code 12 must show nothing. Code 13 must show the
        // dialog from the cache alone, with the server unreachable.
        Data.prefs(app).edit().putString("update_info", "{\"code\":12,\"name\":\"2.0\"}").commit();
        Ui.open(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Data.prefs(app).edit().putString("update_info", "{\"code\":13,\"name\":\"2.1\"}").commit();
        Ui.open(MainActivity.class);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2.1 (13)"));
    }

    /** Opens the Mushaf on the ayah, taps it and picks the tafsir; returns the sheet once its text came. */
    private AlertDialog tafsir(int s, int a) throws Exception {
        MushafActivity m = Ui.open(MushafActivity.class, new Intent().putExtra("surah", s).putExtra("ayah", a));
        tapAyah(m.getWindow().getDecorView(), s, a);
        // Item 0 of the ayah's action list opens the tafsir sheet.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        // The sheet first shows a loading text, and the test waits until the fetched text replaces
        // it.
        until(() -> !shown(sheet).contains("جاري الجلب"));
        return sheet;
    }

    /**
     * Depth-first search of the view tree for a Spanned TextView that holds an AyahSpan matching
     * surah s and ayah a. It clicks the span, idles the looper, and returns true so the search
     * stops at the first match.
     */
    private static boolean tapAyah(View v, int s, int a) {
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned t = (Spanned) ((TextView) v).getText();
            for (MushafPage.AyahSpan sp : t.getSpans(0, t.length(), MushafPage.AyahSpan.class))
                if (sp.s == s && sp.a == a) { sp.onClick(v); ShadowLooper.idleMainLooper(); return true; }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (tapAyah(((ViewGroup) v).getChildAt(i), s, a)) return true;
        return false;
    }

    @Test public void tafsirSheetShowsTheOnlineTextAndKeepsIt() throws Exception {
        AlertDialog sheet = tafsir(1, 1);
        String text = "نص تجريبي من بديل الخادم: التفسير الميسر، سورة الفاتحة، الآية ١.";
        assertTrue(shown(sheet).contains(text));
        // Fetched text is cached as tafsir/<source>_<surah>_<ayah>.txt, where 16 is the source
        // shown by default here.
        File cache = new File(app.getExternalFilesDir(null), "tafsir/16_1_1.txt");
        assertEquals(text, Files.readString(cache.toPath()));
        Ui.tap(sheet.getWindow().getDecorView(), "السعدي");
        until(() -> shown(sheet).contains("تفسير السعدي، سورة الفاتحة"));
        // Picking another source is persisted, so tafsir_id becomes 91.
        assertEquals(91, Data.prefs(app).getInt("tafsir_id", 0));

        // A source tapped before another answers after it (its server is slow): the text stays the later choice's.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI u) {
                try { Thread.sleep(500); } catch (InterruptedException e) { throw new AssertionError(e); }
                return List.of(Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI u, SocketAddress a, IOException e) { }
        });
        File late = new File(app.getExternalFilesDir(null), "tafsir/14_1_1.txt");
        late.delete();
        Ui.tap(sheet.getWindow().getDecorView(), "ابن كثير");
        Ui.tap(sheet.getWindow().getDecorView(), "الميسر");
        // The 14 file appearing shows the late answer did arrive and was cached. The extra 200 ms
        // and looper idle give any UI update it posted the chance to run, so the check below is
        // meaningful.
        until(late::exists);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(sheet).contains(text));
        assertFalse(shown(sheet).contains("تفسير ابن كثير"));
    }

    @Test public void tafsirWithoutTheServerText() throws Exception {
        // 404 for Muyassar: the tafsir that ships with the app; for another source: the retry message.
        assertTrue(shown(tafsir(1, 3)).contains(Data.tafsir(app, 1, 3)));
        Data.prefs(app).edit().putInt("tafsir_id", 91).commit();
        assertTrue(shown(tafsir(1, 2)).contains("تعذّر جلب التفسير"));
        // No answer at all: a text read before still opens from the cache.
        Data.prefs(app).edit().putInt("tafsir_id", 14).commit();
        // With source 14 online, this call caches 1:1 first, so the offline call can open it from
        // the file. Ayah 112:1 was never fetched, so offline it must show the failure text.
        tafsir(1, 1);
        offline();
        assertTrue(shown(tafsir(1, 1)).contains("تفسير ابن كثير، سورة الفاتحة"));
        assertTrue(shown(tafsir(112, 1)).contains("تعذّر جلب التفسير"));
    }

    @Test public void hifzWithNoServerSaysItCannotPlay() throws Exception {
        offline();
        HifzSurahActivity a = Ui.open(HifzSurahActivity.class, new Intent().putExtra("surah", 112));
        Ui.tap(a, "آية 3");
        assertNotNull(Ui.find(a.getWindow().getDecorView(), "مش قادر أشغّل الآية دي دلوقتي."));
    }

    /** Taps the download badge of the surah's row and confirms. */
    private static void download(RecitersActivity a, String surah) {
        // The surah label's grandparent is its row, and child 0 of the row is the download badge.
        View row = (View) Ui.find(a.getWindow().getDecorView(), "سورة " + surah).getParent().getParent();
        ((ViewGroup) row).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the bulk download dialog and returns its text once the sizes are in. */
    private static String bulkSize(RecitersActivity a) throws Exception {
        Ui.tap(a, "تحميل كل السور…");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is enabled only once the sizes are known, so waiting on it means the
        // text is final.
        until(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        return shown(d);
    }

    @Test public void surahDownloadsToItsFileAndBulkSizesComeFromTheServer() throws Exception {
        Data.prefs(app).edit().putInt("reciter_id", 118).commit();
        RecitersActivity a = Ui.open(RecitersActivity.class);
        download(a, "الفاتحة");
        // Audio is stored as audio/<reciter>_<hash of the server base URL>_<three-digit
        // surah>.mp3, so for reciter 118 Al-Fatiha ends in _001.mp3.
        File f = new File(app.getExternalFilesDir(null), "audio/118_" + "https://server13.mp3quran.net/husr/".hashCode() + "_001.mp3");
        until(f::exists);
        // Equal length to the tone file shows the whole surah file was saved as served.
        assertEquals(new File("stubs/tone.mp3").length(), f.length());
        String size = bulkSize(a);
        // With one surah already downloaded, 113 remain. A size of 0 MB with no estimate marker
        // shows the sizes came from the server.
        assertTrue(size.contains("113 سورة هتتحمّل") && size.contains("الحجم: 0 م.ب") && !size.contains("تقديري"));
    }

    @Test public void surahMissingOnTheServerComesAyahByAyahAndNoAnswerFails() throws Exception {
        RecitersActivity a = Ui.open(RecitersActivity.class); // reciter 1: server6 holds surahs 1 and 112-114
        download(a, "العصر");
        String base = new File(app.getExternalFilesDir(null), "audio/1_" + "https://server6.mp3quran.net/akdr/".hashCode()).getPath();
        until(() -> new File(base + "_103.mp3").exists());
        // Surah 103 has three ayahs and no whole-surah file on that server, so the three ayah
        // files are joined, giving three times the tone's length.
        assertEquals(3 * new File("stubs/tone.mp3").length(), new File(base + "_103.mp3").length());
        offline();
        download(a, "الفاتحة");
        until(() -> "فشل تحميل السورة، تأكد من الإنترنت".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download must leave no partial file behind.
        assertFalse(new File(base + "_001.mp3").exists());
        // With no server answer the sizes are estimated, and the dialog marks them as such.
        assertTrue(bulkSize(a).contains("(تقديري)"));
    }

    @Test public void radioFollowsTheRedirectToTheLiveStream() throws Exception {
        RadioActivity a = Ui.open(RadioActivity.class);
        TextView button = ReflectionHelpers.getField(a, "btn");
        button.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.ACTION_START, start.getAction());
        // A started service is only queued under Robolectric, so the test builds it and delivers
        // the start command itself.
        Robolectric.buildService(RadioService.class, start).create().startCommand(0, 1);
        until(() -> RadioService.state() == RadioService.PLAYING);
        // The player rejects redirects, so a session-bearing stream URL as the source shows the
        // service resolved the redirect itself.
        assertTrue(RadioService.source().startsWith("https://stream.radiojar.com/live/8s5u5tpdtwzuv?session="));
        // Advancing the clock 500 ms lets the activity's delayed status update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("شغالة", ReflectionHelpers.<TextView>getField(a, "tv").getText().toString());
        button.performClick();
        assertEquals(RadioService.IDLE, RadioService.state());
        offline();
        button.performClick();
        Robolectric.buildService(RadioService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        until(() -> RadioService.state() == RadioService.FAILED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("مفيش اتصال — دوس تشغيل تاني", ReflectionHelpers.<TextView>getField(a, "tv").getText().toString());
    }

    /** Runs the daily prayer job as the system would and waits until it finishes. */
    private void runPrayerJob() throws Exception {
        PrayerJobService s = Robolectric.setupService(PrayerJobService.class);
        // Builds JobParameters through the platform constructor with only the job id PRAYER set,
        // as the system would pass it.
        s.onStartJob(new JobParameters(null, null, PrayerJobService.PRAYER, null, null, null, 0, false, false, false, null, null, null));
        until(() -> shadowOf(s).getIsJobFinished());
    }

    @Test public void prayerJobFillsTheWeekThatStandsInForUnusableTimes() throws Exception {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        // The nearest latitude where the app's own calculation finds no Fajr today.
        double lat = 40;
        while (!Double.isNaN(PrayerCalc.compute(y, m, d, lat, 0.5, 0).fajr) && !Double.isNaN(PrayerCalc.compute(y, m, d, -lat, 0.5, 0).fajr)) lat++;
        if (Double.isNaN(PrayerCalc.compute(y, m, d, -lat, 0.5, 0).fajr)) lat = -lat;
        place(lat, 0.5);
        PrayerJobService.schedule(app);
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(PrayerJobService.PRAYER));
        runPrayerJob();
        String week = Data.prefs(app).getString("net_week", "");
        // The job stores seven days of times fetched for that place.
        assertEquals(7, new JSONObject(week).getJSONObject("days").length());
        PrayerCalc.Times t = PrayerCalc.resolve(app, y, m, d, lat, 0.5, 0);
        assertFalse(Double.isNaN(t.fajr));
        // resolve must fill the NaN Fajr from the stored week, matching PrayerNet.cached exactly.
        assertEquals(PrayerNet.cached(app, y, m, d, lat, 0.5, 0).fajr, t.fajr, 0);
        // No answer: the stored week stays and the adhan alarm is armed all the same.
        offline();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Clearing the alarms first means any alarm found afterwards was set by this offline run.
        shadowOf(am).getScheduledAlarms().clear();
        runPrayerJob();
        assertEquals(week, Data.prefs(app).getString("net_week", ""));
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test public void mosquesNearTheLocationNearestFirstWideningWhenNoneIsNear() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        place(30.5877, 31.5020);
        MosqueActivity a = Ui.open(MosqueActivity.class);
        until(() -> Ui.all(a).contains("الأقرب الأول"));
        String s = Ui.all(a);
        // Three mosques within 2.5 km are listed nearest first, and one farther away is left out.
        assertTrue(s.contains("3 مسجد في نطاق ٢٫٥ كم"));
        assertTrue(s.indexOf("مسجد النور") < s.indexOf("مسجد الرحمة") && s.indexOf("مسجد الرحمة") < s.indexOf("مسجد التوحيد"));
        assertFalse(s.contains("مسجد الهدى"));
        place(30.7315, 31.3000);
        MosqueActivity b = Ui.open(MosqueActivity.class);
        // Nothing lies within 2.5 km of this place, so the search widens to 5 km and finds one
        // mosque.
        until(() -> Ui.all(b).contains("1 مسجد في نطاق ٥ كم"));
        assertTrue(Ui.all(b).contains("مسجد الفتح"));
    }

    @Test public void mosquesWhenNoneIsWithinTenKmOrNoServerAnswers() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        place(31.2, 32.5);
        MosqueActivity a = Ui.open(MosqueActivity.class);
        // Here nothing lies within 10 km. The retry then goes to a closed port and must show the
        // map-service error instead.
        until(() -> Ui.all(a).contains("مفيش مساجد مسجّلة على الخريطة في نطاق ١٠ كم"));
        offline();
        Ui.tap(a, "حاول تاني");
        until(() -> Ui.all(a).contains("مش قادر أوصل لخدمة الخرائط"));
    }
}
