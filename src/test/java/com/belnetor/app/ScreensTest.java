/*
 * Robolectric tests that open each screen the way its caller does, by reading the intent the
 * caller started and launching the target with it. Most tests follow one happy path and then the
 * error cases: out-of-range input, missing permissions, corrupt stored data. Helpers search the
 * view tree for list rows and Mushaf ayah spans, and drive the latest dialog by item index or by
 * typed text. Preferences are reset before each test, and the player's static title and surah are
 * cleared after each one so that no test sees another's state.
 */
package com.belnetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The new screens (jobs 10, 21, 23, 34, 37-41, 49, 50), each opened from its caller as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application c = RuntimeEnvironment.getApplication();

    @Before public void clear() { Ui.freshPrefs(c); }

    /**
     * nowTitle and nowSurah are static, so they would otherwise carry over into the next test in
     * the same process.
     */
    @After public void stopPlayer() { PlayerService.nowTitle = ""; PlayerService.nowSurah = 0; }

    /** Opens the screen that {@code from} started last, checking it is {@code cls}. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Uses the last intent the caller started, so extras such as a page or category reach the
        // new screen exactly as in the app.
        Intent i = Ui.started(from);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Ui.open(cls, i);
    }

    static List<Spannable> paras(View root) {
        List<TextView> tvs = new ArrayList<>();
        // Keeps only views whose text is a Spannable, because ayah and highlight spans can only
        // live on such text.
        MushafPage.collectParas(root, tvs);
        List<Spannable> out = new ArrayList<>();
        for (TextView tv : tvs) if (tv.getText() instanceof Spannable) out.add((Spannable) tv.getText());
        return out;
    }

    /** "surah:ayah" of every ayah that carries a highlight under the root. */
    static List<String> marked(View root) {
        List<String> out = new ArrayList<>();
        // An ayah counts as marked when its AyahSpan overlaps a BackgroundColorSpan's range; an
        // ayah under two highlights would be listed twice.
        for (Spannable sp : paras(root))
            for (BackgroundColorSpan b : sp.getSpans(0, sp.length(), BackgroundColorSpan.class))
                for (MushafPage.AyahSpan a : sp.getSpans(sp.getSpanStart(b), sp.getSpanEnd(b), MushafPage.AyahSpan.class))
                    out.add(a.s + ":" + a.a);
        return out;
    }

    static MushafPage.AyahSpan ayah(View root, int s, int a) {
        for (Spannable sp : paras(root))
            for (MushafPage.AyahSpan x : sp.getSpans(0, sp.length(), MushafPage.AyahSpan.class))
                if (x.s == s && x.a == a) return x;
        // Failing here, rather than returning null, gives a clear message when the expected ayah
        // is not on the page.
        throw new AssertionError("no ayah " + s + ":" + a);
    }

    static <T extends View> T first(View v, Class<T> cls) {
        // Depth-first and pre-order: the root is tested first, then each child subtree in order.
        // Returns null when nothing matches.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the More list's row showing the title, as built by the list's own adapter. */
    static void moreRow(MoreActivity m, String title) {
        ListView lv = first(m.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView and clicked directly, so the row's
            // own click listener must do the navigation rather than the list's item listener.
            View v = lv.getAdapter().getView(i, null, lv);
            if (Ui.find(v, title) != null) { v.performClick(); return; }
        }
        fail("no row " + title);
    }

    static void pick(int item) {
        // The item index is a position in the latest dialog's list, and idling runs the choice's
        // handler.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Advances the main looper's clock by ms, running delayed tasks that fall due; used to reach
     * the 15-second location timeout.
     */
    static void idle(long ms) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void mushafOpensABookmarkTurnsAndJumpsPagesAndActsOnAnAyah() {
        // Bookmarks are stored as "surah:ayah;" entries, so this seeds a single bookmark.
        Data.prefs(c).edit().putString("bm", "2:255;").commit();
        BookmarksActivity b = Ui.open(BookmarksActivity.class);
        Ui.tap(b, "افتح في المصحف");
        MushafActivity m = next(b, MushafActivity.class);
        View root = m.getWindow().getDecorView();
        int p = Data.pageOf(c, 2, 255);
        assertEquals(p, Data.prefs(c).getInt("last_page", 0));
        assertTrue(Ui.all(m).contains("صفحة " + C.ar(p)));
        // Opening from a bookmark highlights that ayah and no other.
        assertEquals(List.of("2:255"), marked(root));

        ayah(root, 2, 255).onClick(null);
        // In the ayah menu, item 1 removes the bookmark, emptying the store, and item 2 saves the
        // ayah under its surah-and-ayah label. A long press adds the bookmark back.
        pick(1);
        assertEquals("", Data.prefs(c).getString("bm", ""));
        ayah(root, 2, 255).onClick(null);
        pick(2);
        assertTrue(Saved.has(c, "ayah", "سورة البقرة · الآية " + C.ar(255)));
        ayah(root, 2, 255).onLong();
        assertEquals("2:255;", Data.prefs(c).getString("bm", ""));

        Ui.tap(m, "التالية");
        assertEquals(p + 1, Data.prefs(c).getInt("last_page", 0));
        Ui.tap(m, "انتقال");
        pick(2);
        // Item 2 of the jump menu opens a juz list whose item 29 is the thirtieth juz, so the page
        // becomes that juz's first page.
        pick(29);
        assertEquals(Data.juzStartPage(c, 30), Data.prefs(c).getInt("last_page", 0));
        // The Quran count of 3 matches the three pages opened here: the bookmark's page, the next
        // page and the start of the thirtieth juz.
        assertEquals(3, Track.today(c, Track.QURAN));
        Ui.tap(m, "الترجمة");
        // The translation shown is that of 78:1, the first ayah of the thirtieth juz.
        assertTrue(Ui.all(m).contains(Data.translation(c, 78, 1)));
    }

    @Test public void prayerFromTheHomeCardShowsTodayEditsATimeAndTakesMyLocation() throws Exception {
        double[] t = PrayerScheduler.times(c, Calendar.getInstance());
        MainActivity home = Ui.open(MainActivity.class);
        Ui.tap(home, "الصلاة القادمة");
        PrayerActivity a = next(home, PrayerActivity.class);
        for (double x : t) assertTrue(Ui.all(a).contains(PrayerCalc.fmt(x)));

        Ui.tap(a, "الشروق");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Five taps on "+" give a five-minute offset for prayer index 1 (sunrise). The row then
        // shows t[1] + 5/60, the time in hours, followed by the offset note.
        for (int i = 0; i < 5; i++) Ui.tap(d.getWindow().getDecorView(), "+");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, PrayerCalc.offset(c, 1));
        assertTrue(Ui.all(a).contains(PrayerCalc.fmt(t[1] + 5 / 60.0) + " · معدّل +" + C.ar(5) + " د"));

        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(21.4225);
        l.setLongitude(39.8262);
        l.setTime(System.currentTimeMillis());
        shadowOf(c.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        Ui.tap(a, "موقعي");
        // Polls for up to 50 × 100 ms = 5 s of real time, idling the main looper each round so
        // that results posted back to it can be applied.
        for (int k = 0; k < 50 && !Data.prefs(c).getBoolean("auto_location", false); k++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        // Coordinates are stored as the raw bits of a double inside a long, so they are read back
        // with longBitsToDouble.
        assertEquals(21.4225, Double.longBitsToDouble(Data.prefs(c).getLong("lat", 0)), 1e-9);
        assertTrue(Ui.all(a).contains("— تلقائي"));
        Ui.tap(a, "اتجاه القبلة");
        next(a, QiblaActivity.class);
    }

    @Test public void salawatFromTheRemindersHubSwitchesOnTakesAnIntervalAndItsAlarmPlays() {
        // Every media source reports a 3000 ms duration, so the salawat player can prepare and
        // stay alive for the check below.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        RemindersHubActivity hub = Ui.open(RemindersHubActivity.class);
        Ui.tap(hub, "تذكير الصلاة على النبي");
        SalawatActivity a = next(hub, SalawatActivity.class);
        Ui.tap(a, "تذكير الصلاة على النبي");
        assertTrue(Salawat.enabled(c));
        long at = SalawatScheduler.nextAt(c);
        ShadowAlarmManager am = shadowOf(c.getSystemService(AlarmManager.class));
        assertEquals(at, am.peekNextScheduledAlarm().getTriggerAtMs());
        Ui.tap(a, "يتكرر كل");
        // Item 2 of the interval list sets 15 minutes.
        pick(2);
        assertEquals(15, Salawat.minutes(c));
        assertTrue(Ui.all(a).contains("يعمل كل " + C.num(15) + " دقيقة"));

        // The alarm plays the reminder and books the next one.
        am.fireAlarm(am.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertTrue(SalawatScheduler.lastAt(c) > 0 && SalawatReceiver.hasPlayer());
        // Firing records the firing time, leaves a player running, and books the next alarm at the
        // newly computed nextAt.
        assertEquals(SalawatScheduler.nextAt(c), am.peekNextScheduledAlarm().getTriggerAtMs());
        // Stopping releases the static player so the custom-sound test does not start with one
        // already present.
        SalawatReceiver.stopNow(c);
    }

    @Test public void adhkarOpensAChapterWithItsCounters() {
        MainActivity home = Ui.open(MainActivity.class);
        Ui.tap(home, "الأذكار");
        AdhkarActivity a = next(home, AdhkarActivity.class);
        Data.DhikrCat cat = Data.azkar(c).get(3);
        Ui.tap(a, cat.name);
        DhikrActivity d = next(a, DhikrActivity.class);
        assertTrue(Ui.all(d).contains(cat.items.get(0).t.trim()));
        Ui.tap(d, "اضغط للعدّ");
        // Keys are "dhikr_count_<category>_<item>". A single tap either stores a count of 1 or,
        // presumably when one repetition completes the item, sets the done flag instead, so either
        // outcome is accepted.
        assertTrue(Data.prefs(c).getInt("dhikr_count_3_0", 0) == 1 || Data.flag(c, "dhikr_done_3_0"));
    }

    @Test public void adhkarOpensTheEveningWirdAndCountsIt() {
        AdhkarActivity a = Ui.open(AdhkarActivity.class);
        Ui.tap(a, "أذكار المساء");
        WirdActivity w = next(a, WirdActivity.class);
        assertEquals("evening", w.getIntent().getStringExtra("period"));
        Ui.tap(w, "اضغط للعدّ");
        assertTrue(Ui.all(w).contains("أنجزت " + C.num(1) + " من"));
        // Evening wird progress is stored under keys beginning "wird_e_".
        assertTrue(Data.prefs(c).getAll().keySet().stream().anyMatch(k -> k.startsWith("wird_e_")));
    }

    @Test public void duaListsOnlyTheChaptersAboutTheDeceased() {
        MoreActivity more = Ui.open(MoreActivity.class);
        moreRow(more, "الدعاء للمتوفى");
        DuaActivity a = next(more, DuaActivity.class);
        String shown = Ui.all(a);
        for (int i = 0; i < Data.azkar(c).size(); i++)
            assertEquals(Data.azkar(c).get(i).name, i >= 4, shown.contains(Data.azkar(c).get(i).name));
        Ui.tap(a, "دعاء التعزية");
        assertEquals(6, Ui.started(a).getIntExtra("cat", -1));
    }

    @Test public void tasbeehCountsInCyclesAndResets() {
        MainActivity home = Ui.open(MainActivity.class);
        Ui.tap(home, "السبحة");
        TasbeehActivity a = next(home, TasbeehActivity.class);
        // 34 taps on a 33-count cycle leave 1 in the current cycle with 1 cycle done and 34 in
        // total, the same 34 the daily tasbih count records.
        for (int i = 0; i < 34; i++) Ui.tap(a, "من ");
        String shown = Ui.all(a);
        assertTrue(shown, shown.contains(C.ar(1) + "\nمن " + C.ar(33)) && shown.contains("الدورات: " + C.ar(1) + " · المجموع: " + C.ar(34)));
        assertEquals(34, Track.today(c, Track.TASBIH));
        Ui.tap(a, "دورة 100");
        // Switching to a 100-count cycle shows the running total of 34 against 100.
        assertTrue(Ui.all(a).contains(C.ar(34) + "\nمن " + C.ar(100)));
        Ui.tap(a, "تصفير العدّاد");
        assertEquals(0, Data.prefs(c).getInt("tasbeeh_count", -1));
    }

    @Test public void asmaaShowsTheNinetyNineAndSearchesByNameOrNumber() {
        MainActivity home = Ui.open(MainActivity.class);
        Ui.tap(home, "أسماء الله الحسنى");
        AsmaaActivity a = next(home, AsmaaActivity.class);
        assertTrue(Ui.all(a).contains(C.ar(99) + "\n"));
        EditText q = first(a.content, EditText.class);
        q.setText("الرحيم");
        assertTrue(Ui.all(a).contains("الرحيم") && !Ui.all(a).contains("الملك"));
        // Searching by number "3" shows a different name and hides the one matched by text above,
        // so digits filter by position rather than by text.
        q.setText("3");
        assertTrue(Ui.all(a).contains("الملك") && !Ui.all(a).contains("الرحيم"));
        q.setText("زززز");
        assertTrue(Ui.all(a).contains("مفيش اسم بالكلمة دي."));
    }

    @Test public void notesAddEditAndDelete() {
        MoreActivity more = Ui.open(MoreActivity.class);
        moreRow(more, "ملاحظاتي");
        NotesActivity a = next(more, NotesActivity.class);
        for (String t : new String[]{"اشتري خبز", "زيارة جدتي"}) {
            Ui.tap(a, "+ ملاحظة جديدة");
            write(t);
        }
        Ui.tap(a, "تعديل");
        // The first edit button belongs to the note added last. After editing, that note is still
        // listed above the older one.
        write("زيارة جدتي يوم الجمعة");
        String shown = Ui.all(a);
        assertTrue(shown, shown.indexOf("زيارة جدتي يوم الجمعة") < shown.indexOf("اشتري خبز"));
        assertEquals(2, NotesActivity.all(c).length());
        Ui.tap(a, "حذف");
        // Deletion asks for confirmation, and only the positive button removes the note.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, NotesActivity.all(c).length());
        assertFalse(Ui.all(a).contains("زيارة جدتي"));
    }

    private static void write(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Types into the first EditText of the latest dialog and confirms with its positive
        // button.
        first(d.getWindow().getDecorView(), EditText.class).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void followShowsTodayAgainstTheTargetsAndKeepsOldDays() {
        Track.add(c, Track.TASBIH, 40);
        Track.toggleSalah(c, "fajr");
        // A count stored under Track.day(40) stands for an older day; the screen must show today's
        // totals and leave that key in place.
        Data.prefs(c).edit().putInt("tr_count_tasbih_" + Track.day(40), 7).commit();
        MoreActivity more = Ui.open(MoreActivity.class);
        moreRow(more, "إنجازاتي");
        Intent i = Ui.started(more);
        assertEquals(FollowActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<FollowActivity> ctl = Robolectric.buildActivity(FollowActivity.class, i).setup();
        String shown = Ui.all(ctl.get());
        // 40 of 100 tasbih shows two stars and 1 of 5 prayers shows one, so each fifth of the
        // target adds a star. 100 of 100 later shows all five.
        assertTrue(shown, shown.contains(C.ar(40) + " من " + C.ar(100) + " تسبيحة\n★★☆☆☆"));
        assertTrue(shown.contains(C.ar(1) + " من " + C.ar(5) + " صلاة\n★☆☆☆☆"));
        assertTrue(Data.prefs(c).contains("tr_count_tasbih_" + Track.day(40)));
        Track.add(c, Track.TASBIH, 60);
        // The screen re-reads its totals on resume, so pause and resume reveal the 60 tasbih
        // added.
        ctl.pause().resume();
        assertTrue(Ui.all(ctl.get()).contains(C.ar(100) + " من " + C.ar(100) + " تسبيحة\n★★★★★"));
    }

    // ---- the rules and error paths under these jobs ----

    private static String label(int page) { return "صفحة " + C.ar(page) + " · الجزء"; }

    /**
     * The Quran has 604 pages: "previous" on page 1 stays at 1; a typed ٧٠٠ (700) is clamped to
     * 604 and "next" cannot pass it; "abc" leaves the page unchanged.
     */
    @Test public void mushafStaysInBoundsKeepsItsPageOnRotationAndReopensAtTheLastPage() {
        ActivityController<MushafActivity> ctl = Robolectric.buildActivity(MushafActivity.class,
                new Intent(c, MushafActivity.class).putExtra("page", 1)).setup();
        Ui.tap(ctl.get(), "السابقة");
        assertEquals(1, Data.prefs(c).getInt("last_page", 0));
        Ui.tap(ctl.get(), "انتقال");
        pick(0);
        write("٧٠٠");
        Ui.tap(ctl.get(), "التالية");
        Ui.tap(ctl.get(), "انتقال");
        pick(0);
        write("abc");
        assertEquals(604, Data.prefs(c).getInt("last_page", 0));
        Ui.tap(ctl.get(), "الترجمة");
        // Recreating the activity, as a rotation does, must keep both the page and the open
        // translation. A fresh open with no page extra returns to the last page.
        ctl.recreate();
        ShadowLooper.idleMainLooper();
        String shown = Ui.all(ctl.get());
        assertTrue(shown.contains(label(604)) && shown.contains("إخفاء الترجمة"));
        assertTrue(Ui.all(Ui.open(MushafActivity.class)).contains(label(604)));
    }

    @Test public void myLocationWithoutPermissionOrAFixKeepsThePlaceAndALateFixIsTaken() throws Exception {
        PrayerActivity a = Ui.open(PrayerActivity.class);
        Ui.tap(a, "موقعي");
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Answers the permission request with -1, PERMISSION_DENIED, for every permission asked.
        a.onRequestPermissionsResult(32, asked, new int[]{-1, -1});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("من غير إذن الموقع"));

        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = c.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Ui.tap(a, "موقعي");
        // With both location providers disabled, the screen reports that location is off instead
        // of waiting for a fix.
        assertEquals("الموقع مقفول في الموبايل. افتحه وجرب تاني.", ShadowToast.getTextOfLatestToast());

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Ui.tap(a, "موقعي");
        assertNotNull(Ui.find(a.content, "بحدد موقعك..."));
        // With the network provider on but no fix arriving, 15 s of looper time ends the wait with
        // a toast and stores no coordinates.
        idle(15_000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("مش قادر أحدد موقعك دلوقتي"));
        assertFalse(Data.prefs(c).contains("lat"));

        Ui.tap(a, "موقعي");
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(24.4672);
        l.setLongitude(39.6112);
        // A fix that arrives after a fresh request is taken and saved, longitude included.
        shadowOf(lm).simulateLocation(l);
        for (int k = 0; k < 50 && !Data.prefs(c).getBoolean("auto_location", false); k++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(39.6112, Double.longBitsToDouble(Data.prefs(c).getLong("lng", 0)), 1e-9);
    }

    @Test public void salawatCustomIntervalOwnSoundAndSwitchingOff() {
        SalawatActivity a = Ui.open(SalawatActivity.class);
        Ui.tap(a, "تذكير الصلاة على النبي");
        Ui.tap(a, "يتكرر كل");
        // Item 8 opens the custom-interval prompt. "0" is raised to a minimum of 1 minute, and
        // "abc" keeps the previous value.
        pick(8);
        write("0");
        assertEquals(1, Salawat.minutes(c));
        Ui.tap(a, "يتكرر كل");
        pick(8);
        write("abc");
        assertEquals(1, Salawat.minutes(c));

        for (int size : new int[]{10, 4000}) {
            Ui.tap(a, "الصوت");
            Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
            Uri u = Uri.parse("content://docs/rec" + size);
            shadowOf(c.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(new byte[size]));
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(u));
            ShadowLooper.idleMainLooper();
            // A chosen sound of 10 bytes is refused and one of 4000 bytes is kept, so the size
            // limit lies somewhere between the two.
            assertEquals(size > 1000, Salawat.userFile(c) != null);
        }
        // A chosen sound that will not open leaves no player behind.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        ShadowAlarmManager am = shadowOf(c.getSystemService(AlarmManager.class));
        am.fireAlarm(am.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertFalse(SalawatReceiver.hasPlayer());
        Ui.tap(a, "ارجع للصوت الافتراضي");
        assertNull(Salawat.userFile(c));

        Ui.tap(a, "تذكير الصلاة على النبي");
        assertFalse(Salawat.enabled(c));
        // Switching off cancels the alarm and resets the stored next time to 0.
        assertNull(shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(0, SalawatScheduler.nextAt(c));
    }

    @Test public void notesSaveNoEmptyTextAndReadACorruptStoreAsEmpty() {
        // Notes are read from one stored string; text that fails to parse shows the empty-list
        // message.
        Data.prefs(c).edit().putString("notes", "{broken").commit();
        NotesActivity a = Ui.open(NotesActivity.class);
        assertNotNull(Ui.find(a.content, "مفيش ملاحظات لسه."));
        Ui.tap(a, "+ ملاحظة جديدة");
        write("   ");
        // A blank note is not saved, so the unreadable store is left exactly as it was.
        assertEquals("{broken", Data.prefs(c).getString("notes", ""));
    }
}
