/*
 * Robolectric tests of the listening features, with no network and all on the main looper. deliver
 * stands in for Android in front of PlayerService: each start request becomes onStartCommand on
 * one live instance, and a stop or stopSelf destroys it, so the static player state the tests read
 * (mp, nowTitle, the sleep timer) behaves as on a device. Downloads are faked as files of chosen
 * sizes in DownloadsActivity.audioDir. A stream goes through the service's WebView page, whose
 * events the tests post straight to its Bridge, so web() must run after a stream has started and
 * before post is used.
 */
package com.belnetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The listening jobs: reciters, PlayerService on files and on its web page, bulk download, the downloads library, the
 * sleep timer, Hifz repeats and the player screen. No network: audio files are put under the app's external files
 * dir, the media player is the host's, and the web page's reports are posted to its bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one running service, or null after deliver has destroyed it.
     */
    private ServiceController<PlayerService> svc;
    private PlayerService.Bridge page;
    private File audio;
    /**
     * Length every fake media reports; the provider lambda reads it at prepare time, so a test can
     * change it before playing.
     */
    private int mediaMs = 60_000;

    @Before public void setUp() {
        Data.prefs(app).edit().clear().commit();
        // The service's statics outlive a test, so any callback, player and current surah left by
        // the last test are cleared here.
        PlayerService.onComplete = null;
        PlayerService.stop(app);
        PlayerService.nowSurah = 0;
        // Drains the stop that PlayerService.stop just recorded, so the first deliver of this test
        // does not destroy a service it has only just started.
        while (shadowOf(app).getNextStoppedService() != null) { }
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(mediaMs, 0));
        audio = DownloadsActivity.audioDir(app);
        for (File f : audio.listFiles()) f.delete();
    }

    /**
     * Destroys any live service so its player and page do not outlive the test.
     */
    @After public void tearDown() { if (svc != null) svc.destroy(); }

    /** Runs what the app asked of PlayerService as Android would: a stop ends the service, a start reaches it. */
    private void deliver() {
        ShadowLooper.idleMainLooper();
        // Each round first ends the live service if a stop was requested or it stopped itself,
        // then takes the next start; checking in this order means a stop followed by a start
        // reaches a new instance.
        for (Intent i; ; ) {
            if (svc != null && (shadowOf(app).getNextStoppedService() != null || shadowOf(svc.get()).isStoppedBySelf())) {
                svc.destroy();
                svc = null;
            }
            if ((i = shadowOf(app).getNextStartedService()) == null) return;
            // Only the first start after none creates an instance; later starts reuse it, as the
            // system would.
            if (svc == null) svc = Robolectric.buildService(PlayerService.class, i).create();
            svc.withIntent(i).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    private static void click(View v) { v.performClick(); ShadowLooper.idleMainLooper(); }

    /** A download as RecitersActivity names it: {reciter id}_{server hash}_{NNN}.mp3, plus the tail. */
    private File file(int reciterId, int moshaf, int surah, int bytes, String tail) throws Exception {
        Data.Reciter r = reciter(reciterId);
        // The name is reciter id, the hash of the moshaf's server string, the three-digit surah (1
        // gives 001), .mp3 and the tail, such as .part.
        File f = new File(audio, r.id + "_" + r.moshaf.get(moshaf).server.hashCode() + "_"
                + String.format(Locale.ROOT, "%03d", surah) + ".mp3" + tail);
        // The size is what the tests vary: 5000 zero bytes counts as a good file, 1000 and 500 as
        // broken ones.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[bytes]); }
        return f;
    }

    private Data.Reciter reciter(int id) {
        for (Data.Reciter r : Data.reciters(app)) if (r.id == id) return r;
        throw new AssertionError(id);
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static View root(android.app.Dialog d) { return d.getWindow().getDecorView(); }

    /** The row that shows the text: two levels up from it. */
    private static ViewGroup rowOf(View root, String text) {
        View t = Ui.find(root, text);
        assertNotNull(text, t);
        // The text's view sits two levels below the row, so the second parent is the row itself.
        return (ViewGroup) t.getParent().getParent();
    }

    /** The first visible view with this content description, or the first EditText when it is null. */
    private static View described(View v, String d) {
        // Depth-first, and a view that is not VISIBLE hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (d == null ? v instanceof EditText : d.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View x = described(((ViewGroup) v).getChildAt(i), d);
            if (x != null) return x;
        }
        return null;
    }

    private static void type(View root, String text) {
        ((EditText) described(root, null)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm(boolean yes) {
        click(dialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE));
    }

    private static boolean playing(File f) {
        // Compares the data source of the static player with the file's path, so it only holds for
        // local files played by MediaPlayer.
        return PlayerService.mp != null && PlayerService.isPlaying()
                && shadowOf(PlayerService.mp).getDataSource().equals(DataSource.toDataSource(f.getPath()));
    }

    /** Plays a surah from its row on the listening screen (the play icon ends the row). */
    private void playRow(RecitersActivity r, String surah) {
        ViewGroup row = rowOf(root(r), surah);
        // The play icon is the row's last child.
        click(row.getChildAt(row.getChildCount() - 1));
        deliver();
    }

    /** The player bar's row: title column, "read along" button, close. */
    private static ViewGroup bar(RecitersActivity r) {
        return (ViewGroup) Ui.find(root(r), "قراءة السورة مع الاستماع").getParent();
    }

    private static String barTitle(RecitersActivity r) {
        // The bar's first child is a column whose first child is the title.
        return ((TextView) ((ViewGroup) bar(r).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private static void closePlayer(RecitersActivity r) { click(bar(r).getChildAt(bar(r).getChildCount() - 1)); }

    private Notification note() {
        // The player's notification is posted under id 7.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    /** Presses a notification button: 0 previous, 1 play/pause, 2 next. */
    private void press(int action) throws Exception { note().actions[action].actionIntent.send(); deliver(); }

    private ShadowWebView web() {
        // Reads the service's private web field and the Bridge it registered under the name
        // Android, which post then calls.
        WebView w = ReflectionHelpers.getField(svc.get(), "web");
        page = (PlayerService.Bridge) shadowOf(w).getJavascriptInterface("Android");
        return shadowOf(w);
    }

    /** What the page reports through its bridge. */
    private void post(String event, String value) { page.post(event, value); ShadowLooper.idleMainLooper(); }

    /** The page's last call, with the slashes JSONObject.quote escapes read back as JavaScript reads them. */
    private static String js(ShadowWebView w) {
        String s = w.getLastEvaluatedJavascript();
        return s == null ? null : s.replace("\\/", "/");
    }

    @Test public void pickReciterAndRiwayahWithFavouritesFiltersAndSearch() throws Exception {
        file(118, 0, 112, 5000, "");
        // Built with a controller so the screen can be paused, resumed and destroyed later in the
        // test.
        ActivityController<RecitersActivity> rc = Robolectric.buildActivity(RecitersActivity.class).setup();
        RecitersActivity r = rc.get();
        Ui.tap(r, "تغيير");
        ReciterActivity p = Ui.open(ReciterActivity.class, Ui.started(r));
        type(root(p), "خليل");
        assertNotNull(Ui.find(root(p), "محمود خليل الحصري"));
        assertNull(Ui.find(root(p), "مشاري العفاسي"));
        type(root(p), "زيد");
        assertNull(Ui.find(root(p), "محمود خليل الحصري"));
        type(root(p), "");
        click(described(rowOf(root(p), "محمود خليل الحصري"), "إضافة إلى المفضلة"));
        // A favourite moves to a favourites section at the top: the title, the section header,
        // then the reciter.
        assertEquals(Arrays.asList("اختر القارئ", "المفضلة", "محمود خليل الحصري"), Ui.texts(root(p)).subList(0, 3));
        Ui.tap(p, "مشاري العفاسي");
        ShadowAlertDialog riwayat = shadowOf(dialog());
        assertEquals("حفص عن عاصم - مرتل (سور مختارة)", riwayat.getItems()[1].toString());
        // A reciter with several riwayat asks which one; picking item 1 closes the picker, and on
        // resume the list shows only that riwayah's nine surahs.
        riwayat.clickOnItem(1);
        assertTrue(p.isFinishing());
        rc.pause().resume();
        assertNotNull(Ui.find(root(r), "حفص عن عاصم - مرتل (سور مختارة)"));
        assertEquals(Arrays.asList("سورة الفاتحة", "سورة الكهف", "سورة يس", "سورة الرحمن", "سورة الواقعة", "سورة الملك",
                "سورة الإخلاص", "سورة الفلق", "سورة الناس"), surahRows(r));
        Ui.tap(r, "المفضلة");
        Ui.tap(root(dialog()), "محمود خليل الحصري");
        assertNull(Ui.find(root(r), "مشاري العفاسي"));
        assertNotNull(Ui.find(root(r), "محمود خليل الحصري"));
        // The downloaded-only filter shows just surah 112, the one file written for reciter 118 at
        // the start.
        Ui.tap(r, "المحمّلة فقط");
        assertEquals(Arrays.asList("سورة الإخلاص"), surahRows(r));
        Ui.tap(r, "كل السور");
        type(root(r), "الفلق");
        assertEquals(Arrays.asList("سورة الفلق"), surahRows(r));
        rc.pause().stop().destroy();   // the screen is left, and its player tick ends with it
        playRow(Ui.open(RecitersActivity.class), "سورة الإخلاص");
        idle(1000);
        // After a second of playback started from a new screen, the destroyed screen has not shown
        // the player bar.
        assertNull(Ui.find(root(r), "قراءة السورة مع الاستماع"));
    }

    private static List<String> surahRows(Activity a) {
        List<String> out = new ArrayList<>();
        for (String t : Ui.texts(root(a))) if (t.startsWith("سورة ")) out.add(t);
        return out;
    }

    @Test public void playsADownloadedSurahAndTheNotificationControlsIt() throws Exception {
        File f1 = file(1, 0, 1, 5000, ""), f2 = file(1, 0, 2, 5000, "");
        playRow(Ui.open(RecitersActivity.class), "سورة الفاتحة");
        // Surahs 1 and 2 are on disk for reciter 1, so playback is from the file and the
        // notification carries the surah and the reciter.
        assertTrue(playing(f1));
        assertEquals("سورة الفاتحة", note().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("إبراهيم الأخضر", note().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Play/pause pauses and relabels that action; pressing it again resumes before previous is
        // tried on surah 1.
        press(1);
        assertFalse(PlayerService.isPlaying());
        assertEquals("تشغيل", note().actions[1].title.toString());
        press(1);
        press(0);   // nothing comes before the first surah
        assertTrue(playing(f1));
        press(2);
        assertTrue(playing(f2));
        press(0);
        assertTrue(playing(f1));
        // 61_000 ms passes the default 60_000 ms length, so surah 1 ends, surah 2 starts, and the
        // last surah for reciter 1 is stored as 2.
        idle(61_000);   // it ends, and the next surah starts by itself
        deliver();
        assertTrue(playing(f2));
        assertEquals(2, Data.prefs(app).getInt("last_surah_1", 0));
    }

    @Test public void aStreamPlaysThroughThePlayerPageWhichAnswersEveryCall() throws Exception {
        RecitersActivity r = Ui.open(RecitersActivity.class);
        // No file exists for surah 3, so the surah streams through the player page instead of
        // MediaPlayer.
        playRow(r, "سورة آل عمران");
        ShadowWebView w = web();
        assertEquals("file:///android_asset/player.html", w.getLastLoadedUrl());
        // Nothing is run on the page until it reports ready.
        assertNull(js(w));   // waits for the page
        Set<String> calls = new HashSet<>();
        post("ready", "");
        assertEquals("playUrl(\"https://server6.mp3quran.net/akdr/003.mp3\")", js(w));
        calls.add(js(w));
        // The service's play state, length and position come only from what the page reports.
        post("playing", ""); post("state", "1"); post("dur", "120000"); post("time", "5000");
        assertTrue(PlayerService.isPlaying());
        assertEquals(120000, PlayerService.dur());
        assertEquals(5000, PlayerService.pos());
        press(1);
        assertEquals("toggleIt()", js(w));
        calls.add(js(w));
        post("pause", ""); post("state", "0");
        assertFalse(PlayerService.isPlaying());
        idle(1600);
        // Paused at 5000 ms, +10 seeks to 15000: the position did not move while paused.
        Ui.tap(r, "+10");
        assertEquals("seekIt(15000)", js(w));
        calls.add(js(w));
        closePlayer(r);
        assertEquals("stopIt()", js(w));
        calls.add(js(w));
        String html = Data.readAsset(app, "player.html");
        // Each JavaScript call the service made must name a function that player.html defines; the
        // name is the text before the first parenthesis.
        for (String c : calls) assertTrue(c, html.contains("function " + c.substring(0, c.indexOf('(')) + "("));
        Set<String> posted = new HashSet<>();
        for (Matcher m = Pattern.compile("post\\('(\\w+)'").matcher(html); m.find(); ) posted.add(m.group(1));
        // The set of events player.html posts must be exactly these nine, so an event added to or
        // dropped from the page breaks this test.
        assertEquals(new HashSet<>(Arrays.asList("ready", "playing", "pause", "state", "dur", "time", "ended", "error",
                "playerr")), posted);
    }

    @Test public void aFailingStreamIsRetriedThenPlayedAyahByAyahThenSummedUp() throws Exception {
        RecitersActivity r = Ui.open(RecitersActivity.class);
        playRow(r, "سورة الإخلاص");
        ShadowWebView w = web();
        String u = "playUrl(\"https://server6.mp3quran.net/akdr/112.mp3";
        post("ready", "");
        // The surah URL is tried four times, with ?r=1 to ?r=3 added; before the third try the
        // page is reloaded, so the last call stays ?r=1 until a new ready arrives.
        for (String tail : new String[]{"", "?r=1", "?r=2", "?r=3"}) {
            if (tail.equals("?r=2")) { assertFalse(js(w).contains(tail)); post("ready", ""); }   // the page was reloaded
            assertEquals(u + tail + "\")", js(w));
            post("error", "4");
            idle(400);
        }
        // After the fourth failure playback moves to one URL per ayah; %02d pads the ayah, so ayah
        // 1 of surah 112 gives 112001.
        String ayah = "playUrl(\"https://everyayah.com/data/Ibrahim_Akhdar_32kbps/1120%02d.mp3\")";
        assertEquals(String.format(ayah, 1), js(w));
        post("playing", "");
        assertEquals("سورة الإخلاص - إبراهيم الأخضر - آية 1 من 4", PlayerService.nowTitle);
        post("ended", "");
        // Ayahs 2 to 4 each fail once, and after them the bar shows the failure summary together
        // with a retry button.
        for (int a = 2; a <= 4; a++) { assertEquals(String.format(ayah, a), js(w)); post("error", "4"); idle(300); }
        idle(500);
        assertEquals("إبراهيم الأخضر مش متاح دلوقتي — جرّبت 1 رابط كلها على server6.mp3quran.net + المضيف التاني: "
                + "الرابط مقفول (4)", barTitle(r));
        // Retry starts again from the plain surah URL, and a playing event brings back the plain
        // title and removes the retry button.
        Ui.tap(r, "حاول تاني");
        post("ready", "");
        assertEquals(u + "\")", js(w));
        post("playing", "");
        idle(500);
        assertEquals("سورة الإخلاص", barTitle(r));
        assertNull(Ui.find(root(r), "حاول تاني"));
    }

    /** Taps the play icon of a row (the last child when playChild is -1) and returns what PlayerService was sent. */
    private Intent sent(Activity a, String surah, int playChild) {
        ViewGroup row = rowOf(root(a), surah);
        click(row.getChildAt(playChild < 0 ? row.getChildCount() - 1 : playChild));
        // Returns the recorded start intent without delivering it, so the service never runs in
        // this test.
        return shadowOf(app).getNextStartedService();
    }

    @Test public void filesArePerServerBrokenOnesDoNotCountAndSourcesGoLocalPartServers() throws Exception {
        Data.prefs(app).edit().putInt("reciter_id", 123).putInt("moshaf_idx", 1).commit();
        // Surah 1 has a file and a .part; surah 18's pair is only 1000 bytes; surah 36's file
        // carries moshaf 0's server hash, so it is not this riwayah's file.
        File f = file(123, 1, 1, 5000, ""), part = file(123, 1, 1, 5000, ".part");
        file(123, 1, 18, 1000, ""); file(123, 1, 18, 1000, ".part");   // broken
        file(123, 0, 36, 5000, "");                                     // the other riwayah's
        RecitersActivity r = Ui.open(RecitersActivity.class);
        assertNotNull(described(rowOf(root(r), "سورة الفاتحة"), "منزّلة"));
        assertNotNull(described(rowOf(root(r), "سورة الكهف"), "تحميل"));
        assertNotNull(described(rowOf(root(r), "سورة يس"), "تحميل"));
        String afs = "https://server8.mp3quran.net/afs/", net = "https://cdn.islamic.network/quran/audio-surah/128/ar.alafasy/";
        // Sources run local file, then .part, then the two remote URLs; surahs 18 and 36 get only
        // the remote two.
        List<String> one = Arrays.asList(f.getPath(), part.getPath(), afs + "001.mp3", net + "1.mp3");
        assertEquals(one, Arrays.asList(sent(r, "سورة الفاتحة", -1).getStringArrayExtra("srcs")));
        assertEquals(Arrays.asList(afs + "018.mp3", net + "18.mp3"), Arrays.asList(sent(r, "سورة الكهف", -1).getStringArrayExtra("srcs")));
        assertEquals(Arrays.asList(afs + "036.mp3", net + "36.mp3"), Arrays.asList(sent(r, "سورة يس", -1).getStringArrayExtra("srcs")));
        Data.Reciter alafasy = reciter(123);
        assertEquals(one, Arrays.asList(PlayerService.sourcesFor(app, alafasy, alafasy.moshaf.get(1), 1)));
        Intent fromLibrary = sent(Ui.open(DownloadsActivity.class), "سورة الفاتحة", 0);
        // The library plays only the local file and passes the riwayah's moshaf index, 1.
        assertEquals(Arrays.asList(f.getPath()), Arrays.asList(fromLibrary.getStringArrayExtra("srcs")));
        assertEquals(1, fromLibrary.getIntExtra("moshaf", 0));
    }

    @Test public void bulkDownloadShowsItsSizeAndStopsWhenCancelled() throws Exception {
        Data.prefs(app).edit().putInt("reciter_id", 123).putInt("moshaf_idx", 1).commit();
        file(123, 1, 1, 5000, ""); file(123, 1, 18, 5000, "");
        RecitersActivity r = Ui.open(RecitersActivity.class);
        // Nine surahs in this riwayah, two on disk, so seven remain, with a size estimate shown
        // before anything is fetched.
        assertNotNull(Ui.find(root(r), "7 سورة مش منزّلة بصوت مشاري العفاسي · حوالي 34 م.ب"));
        View start = Ui.find(root(r), "تحميل كل السور…");
        while (!start.isClickable()) start = (View) start.getParent();
        start.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(Ui.find(root(d), "7 سورة هتتحمّل دلوقتي، من أصل 9 سورة للقارئ."));
        assertNotNull(Ui.find(root(d), "الحجم: بيتم حسابه… (تقريبًا 34 م.ب)"));
        // The exact size is worked out in the background; this waits up to 500 times 20 ms while
        // the computing text remains.
        for (int i = 0; i < 500 && Ui.find(root(d), "بيتم حسابه") != null; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the task that starts the download, so the progress line still reads 0 of 7
        // before any file lands.
        shadowOf(Looper.getMainLooper()).runOneTask();   // starts the run, and nothing after it
        assertNotNull(Ui.find(root(r), "بيتم التحميل: 0 من 7"));
        Ui.find(root(r), "إيقاف التحميل").performClick();
        for (int i = 0; i < 500 && Ui.find(root(r), "اتوقف التحميل بعد") == null; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        String done = Ui.find(root(r), "اتوقف التحميل بعد").getText().toString();
        // Cancelling lets at most the surah already in flight finish, so 0 or 1 is saved and the
        // folder holds 2 or 3 files, with no .part.
        assertTrue(done, done.matches("اتوقف التحميل بعد [01] سورة .*"));   // at most the one already in flight
        assertEquals(done.contains(" 1 ") ? 3 : 2, audio.list().length);   // and no .part left
        // With the remaining seven surahs written, a new bulk download is refused with a toast.
        for (int n : new int[]{36, 55, 56, 67, 112, 113, 114}) file(123, 1, n, 5000, "");
        Ui.tap(r, "تحميل كل السور…");
        assertEquals("كل سور هذا القارئ منزّلة بالفعل", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test public void theDownloadsLibraryListsPlaysAndDeletes() throws Exception {
        // 1_572_864 bytes is 1.5 times 1_048_576, and with the two 5000-byte files the total of
        // about 1.51 MB shows as 1.5; reciters 1 and 118 make two.
        File fatiha = file(1, 0, 1, 1_572_864, ""), baqara = file(1, 0, 2, 5000, ""), ikhlas = file(118, 0, 112, 5000, "");
        file(1, 0, 3, 500, "");        // broken
        file(1, 0, 4, 5000, ".part");  // a download cut short
        RecitersActivity r = Ui.open(RecitersActivity.class);
        Ui.tap(r, "السور المنزّلة (");
        DownloadsActivity d = Ui.open(DownloadsActivity.class, Ui.started(r));
        assertNotNull(Ui.find(root(d), "2 قارئ · 1.5 م.ب على الجهاز"));
        // Neither the 500-byte file nor the .part gets a row.
        assertFalse(Ui.texts(root(d)).contains("سورة"));   // neither the broken file nor the .part
        click(rowOf(root(d), "سورة البقرة").getChildAt(0));
        deliver();
        assertTrue(playing(baqara));
        assertEquals("سورة البقرة - إبراهيم الأخضر", PlayerService.nowTitle);
        // Child 2 of a surah row deletes it: No keeps the file, Yes removes the file and the row.
        click(rowOf(root(d), "سورة الفاتحة").getChildAt(2));
        confirm(false);
        assertTrue(fatiha.exists());
        click(rowOf(root(d), "سورة الفاتحة").getChildAt(2));
        confirm(true);
        assertFalse(fatiha.exists());
        assertNull(Ui.find(root(d), "سورة الفاتحة"));
        // Child 1 of a reciter header deletes all of that reciter's files after confirming.
        click(((ViewGroup) Ui.find(root(d), "الشيخ محمود خليل الحصري").getParent()).getChildAt(1));
        confirm(true);
        assertFalse(ikhlas.exists());
        assertNull(Ui.find(root(d), "الحصري"));
        ViewGroup list = (ViewGroup) d.content.getChildAt(0);
        // The list's last child deletes everything left, after which the empty message shows.
        click(list.getChildAt(list.getChildCount() - 1));
        confirm(true);
        assertEquals(0, audio.list().length);
        assertNotNull(Ui.find(root(d), "مفيش سور محمّلة لسه"));
        // A name whose tail is no surah number is listed without one, and its play button starts nothing.
        try (FileOutputStream o = new FileOutputStream(new File(audio, "1_" + reciter(1).moshaf.get(0).server.hashCode() + "_x.mp3"))) {
            o.write(new byte[5000]);
        }
        d = Ui.open(DownloadsActivity.class);
        click(rowOf(root(d), "سورة").getChildAt(0));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void theSleepTimerIsSetShownAndStopped() throws Exception {
        // Ten minutes, so the surah cannot end before the two-minute timer does.
        mediaMs = 600_000;
        File f1 = file(1, 0, 1, 5000, "");
        RecitersActivity r = Ui.open(RecitersActivity.class);
        playRow(r, "سورة الفاتحة");
        idle(500);
        View timer = described(root(r), "مؤقت النوم");
        click(timer);
        // Item 2 sets 15 minutes; sleepLeftMs is checked to within a second.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(15 * 60_000, PlayerService.sleepLeftMs(), 1000);
        idle(500);
        assertEquals("مؤقت النوم شغال", timer.getContentDescription());
        click(timer);
        // With a timer running, item 9 shows the minutes left and cancels it.
        assertEquals("المتبقي 14 دقيقة — إيقاف المؤقت", shadowOf(dialog()).getItems()[9].toString());
        shadowOf(dialog()).clickOnItem(9);
        assertEquals(0, PlayerService.sleepLeftMs());
        // Item 8 asks for minutes: the first, non-numeric entry leaves the timer at 0, which the
        // second round checks, and 2 sets two minutes.
        for (String minutes : new String[]{"ربع ساعة", "2"}) {
            assertEquals(0, PlayerService.sleepLeftMs());
            click(timer);
            shadowOf(dialog()).clickOnItem(8);
            type(root(dialog()), minutes);
            confirm(true);
        }
        assertEquals(2 * 60_000, PlayerService.sleepLeftMs(), 1000);
        // When the timer runs out the service stops and the player is freed, while the bar keeps
        // the surah's title and the timer reads 0.
        idle(2 * 60_000 + 1000);
        deliver();
        assertNull(PlayerService.mp);
        assertEquals("سورة الفاتحة", barTitle(r));
        assertEquals(0, PlayerService.sleepLeftMs());
        playRow(r, "سورة الفاتحة");
        click(timer);
        shadowOf(dialog()).clickOnItem(0);
        closePlayer(r);
        deliver();
        playRow(r, "سورة الفاتحة");
        // A timer set and then closed with its player does not carry over to the next playback.
        assertEquals(0, PlayerService.sleepLeftMs());   // the closed player's timer went with it
        idle(90_000);
        assertTrue(playing(f1));
        // A deadline that passed while the app was gone ended that listening, not the next one.
        closePlayer(r);
        deliver();
        // A wall-clock deadline already a minute past in prefs must not stop a playback started
        // afterwards.
        Data.prefs(app).edit().putLong("sleep_deadline_wall", System.currentTimeMillis() - 60_000).commit();
        playRow(r, "سورة الفاتحة");
        assertTrue(playing(f1));
    }

    @Test public void hifzRepeatsAnAyahThreeTimesThenStopsAndMarksTheSurah() {
        mediaMs = 1000;
        int[] players = {0};
        // Counts players created, since each repeat of an ayah makes a new one.
        ShadowMediaPlayer.setCreateListener((p, sp) -> players[0]++);
        ActivityController<HifzActivity> hc = Robolectric.buildActivity(HifzActivity.class).setup();
        HifzActivity h = hc.get();
        type(root(h), "xyz");
        assertNotNull(Ui.find(root(h), "مفيش سورة بالاسم ده."));
        // Text with no matching name shows the no-match line; a surah number finds the surah.
        type(root(h), "112");
        Ui.tap(h, "الإخلاص");
        HifzSurahActivity s = Ui.open(HifzSurahActivity.class, Ui.started(h));
        Ui.tap(s, "٣ مرات");
        Ui.tap(s, "آية 2");
        idle(10_000);
        // Three repeats of one-second audio fit within 10 seconds, and exactly three players were
        // made.
        assertEquals(3, players[0]);
        assertNotNull(Ui.find(root(s), "خلصت آية 2"));
        Ui.tap(s, "علّمها محفوظة");
        hc.pause().resume();
        // After marking it memorised and resuming, the list counts one memorised surah and labels
        // surah 112.
        assertNotNull(Ui.find(root(h), "حفظت 1 من ١١٤ سورة"));
        assertNotNull(Ui.find(root(h), "112 · 4 آية · محفوظة"));
    }

    /** The ayah the player screen highlights, or 0. */
    private static int markedAyah(View root) {
        List<TextView> paras = new ArrayList<>();
        MushafPage.collectParas(root, paras);
        for (TextView tv : paras) {
            Spanned sp = (Spanned) tv.getText();
            for (BackgroundColorSpan b : sp.getSpans(0, sp.length(), BackgroundColorSpan.class))
                for (MushafPage.AyahSpan a : sp.getSpans(sp.getSpanStart(b), sp.getSpanEnd(b), MushafPage.AyahSpan.class))
                    if (sp.getSpanStart(a) == sp.getSpanStart(b)) return a.a;
        }
        return 0;
    }

    /** The player screen's card: title, reciter, time row, then previous / play-pause / next / stop. */
    private static ViewGroup card(PlayerActivity p, String title) { return (ViewGroup) Ui.find(root(p), title).getParent(); }

    private static void control(PlayerActivity p, String title, int which) {
        // Child 3 of the card is the controls row: 0 previous, 1 play/pause, 2 next, 3 stop.
        click(((ViewGroup) card(p, title).getChildAt(3)).getChildAt(which));
    }

    @Test public void thePlayerScreenShowsThePlayingSurahMarksItsAyahAndControlsIt() throws Exception {
        File nas = file(1, 0, 114, 5000, "");
        PlayerActivity none = Ui.open(PlayerActivity.class);
        assertNotNull(Ui.find(root(none), "مفيش تلاوة شغالة دلوقتي."));
        Ui.tap(none, "اختار قارئ");
        RecitersActivity r = Ui.open(RecitersActivity.class, Ui.started(none));
        playRow(r, "سورة الفلق");
        web();
        post("ready", "");   // the surah's URL fails four times, the page reloaded before the third: per ayah now
        // Four failures of the surah URL, with a reload before the third, switch surah 113 to
        // per-ayah playback, as in the retry test.
        for (int i = 0; i < 4; i++) { if (i == 2) post("ready", ""); post("error", "4"); idle(400); }
        post("playing", "");
        idle(500);
        Ui.tap(r, "قراءة السورة مع الاستماع");
        PlayerActivity p = Ui.open(PlayerActivity.class, Ui.started(r));
        idle(500);
        // The card shows the ayah progress and marks ayah 1; an ended then playing pair moves the
        // mark to ayah 2.
        assertEquals(Arrays.asList("سورة الفلق", "إبراهيم الأخضر - آية 1 من 5"), Ui.texts(card(p, "سورة الفلق")).subList(0, 2));
        assertEquals(1, markedAyah(root(p)));
        post("ended", ""); post("playing", "");
        idle(500);
        assertEquals(2, markedAyah(root(p)));
        control(p, "سورة الفلق", 2);
        deliver();
        idle(500);
        assertTrue(playing(nas));
        // Surah 114 plays from its file, so no ayah is marked and the time row reads 0:00 of 1:00
        // from the 60_000 ms length.
        assertEquals(Arrays.asList("سورة الناس", "إبراهيم الأخضر", "0:00", "1:00"), Ui.texts(card(p, "سورة الناس")));
        assertEquals(0, markedAyah(root(p)));
        control(p, "سورة الناس", 2);   // nothing after the last surah
        deliver();
        assertTrue(playing(nas));
        control(p, "سورة الناس", 1);
        assertFalse(PlayerService.isPlaying());
        // Pause stops playback; stop ends it, and the screen returns to its nothing-playing
        // message.
        control(p, "سورة الناس", 3);
        idle(500);
        assertNotNull(Ui.find(root(p), "مفيش تلاوة شغالة دلوقتي."));
    }
}
