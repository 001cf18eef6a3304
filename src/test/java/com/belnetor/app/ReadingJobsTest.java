/*
 * Robolectric tests that run the reading screens as a user would, by typing and tapping, then
 * check the shown text, the preferences written and the intents started. The screens are the surah
 * index and reader, bookmarks, search, saved items, hadith, daily verse, seerah, stories, Hijri
 * seasons, charity, zakat and about. Each test starts from cleared preferences. waitFor polls
 * while idling the main looper until a screen loaded on a worker thread shows a text. type finds a
 * field by its hint or its label, then advances the looper 300 ms so delayed filtering has run
 * before the assertions.
 */
package com.belnetor.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Quran and reading jobs (8, 9, 12, 13, 14, 42-48, 51) run as a user would, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
    /**
     * Application context; the Data, Saved and Tafsir calls and the preference checks go through
     * it.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * commit() clears synchronously, so no bookmark, font size, streak or seerah position carries
     * over between tests.
     */
    @Before public void clearPrefs() { Data.prefs(c).edit().clear().commit(); }

    /** Runs the main looper until a view shows the text (screens that load on a thread). */
    private static void waitFor(Activity a, String part) throws InterruptedException {
        // Up to 500 rounds of a real 20 ms sleep, about 10 seconds, so worker threads can finish.
        // Idling after each sleep runs the results they posted to the main thread.
        for (int i = 0; i < 500 && Ui.find(a.getWindow().getDecorView(), part) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails and names the missing text if it never appeared.
        assertNotNull("never shown: " + part, Ui.find(a.getWindow().getDecorView(), part));
    }

    /** Types into the field whose hint holds the key, or else the one right after the label holding it. */
    private static void type(Activity a, String key, String text) {
        EditText e = byHint(a.getWindow().getDecorView(), key);
        if (e == null) {
            TextView l = Ui.find(a.getWindow().getDecorView(), key);
            // Otherwise the field is the sibling right after the label in the same parent. This
            // throws if no label matches or that sibling is not an EditText.
            e = (EditText) ((ViewGroup) l.getParent()).getChildAt(((ViewGroup) l.getParent()).indexOfChild(l) + 1);
        }
        e.setText(text);
        // Advances the looper clock 300 ms, so tasks posted with a delay after the text change run
        // before the caller reads the screen.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static EditText byHint(View v, String key) {
        // String.valueOf turns a null hint into "null", so no null check is needed.
        if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(key)) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = byHint(((ViewGroup) v).getChildAt(i), key);
            if (e != null) return e;
        }
        return null;
    }

    private static String shared(Intent chooser) {
        // A chooser wraps the real share intent in EXTRA_INTENT; the shared text is read from that
        // inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    // 8
    @Test public void surahIndexFiltersByNameAndNumberAndOpensTheSurah() {
        QuranActivity q = Ui.open(QuranActivity.class);
        // Rows read the surah number, two spaces, then the name.
        assertTrue(Ui.all(q).contains("114  سورة الناس"));
        // A spelling without the article and with a different final letter still finds Al-Baqarah,
        // and the other surahs drop out.
        type(q, "ابحث عن سورة", "بقره");
        assertTrue(Ui.all(q).contains("2  سورة البقرة"));
        assertFalse(Ui.all(q).contains("سورة الفاتحة"));
        // Digits filter by surah number.
        type(q, "ابحث عن سورة", "36");
        assertTrue(Ui.all(q).contains("36  سورة يس"));
        assertFalse(Ui.all(q).contains("سورة آل عمران"));
        Ui.tap(q, "سورة يس");
        // Tapping a row passes the surah number as the "surah" extra.
        assertEquals(36, Ui.started(q).getIntExtra("surah", 0));
        type(q, "ابحث عن سورة", "zzz");
        // A query matching nothing leaves no row with the surah prefix.
        assertFalse(Ui.all(q).contains("سورة "));
    }

    // 9
    @Test public void readASurahWithFontTafsirBookmarkAndListen() {
        Data.prefs(c).edit().putFloat("font", 42f).commit();
        SurahActivity s = Ui.open(SurahActivity.class, new Intent().putExtra("surah", 112));
        // Each ayah is shown as its text, a space and its number between ornate brackets.
        assertTrue(Ui.all(s).contains(Data.ayah(c, 112, 2) + " \uFD3F2\uFD3E"));
        Ui.tap(s, "أ+");
        Ui.tap(s, "أ+");
        // Each "أ+" tap adds 1, so two taps take the stored size from 42 to 44; the shown ayah
        // text follows.
        assertEquals(44f, Data.prefs(c).getFloat("font", 0), 0);
        assertEquals(44f, Ui.find(s.getWindow().getDecorView(), "\uFD3F1\uFD3E").getTextSize(), 0.1);
        // Tapping an ayah opens a dialog with its tafsir and a bookmark button; d keeps that
        // dialog's view.
        Ui.tap(s, "\uFD3F1\uFD3E");
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(String.join("\n", Ui.texts(d)).contains(Data.tafsir(c, 112, 1)));
        Ui.tap(d, "حفظ علامة");
        ((View) Ui.find(s.getWindow().getDecorView(), "\uFD3F3\uFD3E").getParent()).performLongClick();
        // Long-pressing ayah 3 bookmarks it directly. Entries are stored as "surah:ayah;" in the
        // order they were added.
        assertEquals("112:1;112:3;", Data.prefs(c).getString("bm", ""));
        // The dialog's button toggles: a second tap removes 112:1 and keeps 112:3.
        Ui.tap(d, "حفظ علامة");
        assertEquals("112:3;", Data.prefs(c).getString("bm", ""));
        // Listen stores the surah under "play_surah" and opens the reciters screen.
        Ui.tap(s, "استمع");
        assertEquals(RecitersActivity.class.getName(), Ui.started(s).getComponent().getClassName());
        assertEquals(112, Data.prefs(c).getInt("play_surah", 0));
    }

    /** Search and the daily verse open a surah at an ayah: the page scrolls to show it. */
    @Test public void ayahExtraScrollsThatAyahIntoView() {
        SurahActivity s = Ui.open(SurahActivity.class, new Intent().putExtra("surah", 2).putExtra("ayah", 255));
        View card = (View) Ui.find(s.getWindow().getDecorView(), "\uFD3F255\uFD3E").getParent();
        // The card's place in the scroll content is its parent's top plus its own top, since the
        // card sits one level inside a container.
        int top = ((View) card.getParent()).getTop() + card.getTop(), y = s.scrollView.getScrollY();
        // Passes when the card's top is at or below the scroll position and its middle is above
        // the visible bottom, so at least half of it shows.
        assertTrue(y + " / " + top, top >= y && top + card.getHeight() / 2 < y + s.scrollView.getHeight());
    }

    // 12
    @Test public void bookmarksOpenInTheMushafAndRemove() {
        // Malformed entries ("x:1", an empty one, "7" with no colon, and 200, past the last surah)
        // are mixed with two valid ones.
        Data.prefs(c).edit().putString("bm", "2:255;x:1;;7;1:3;200:1;").commit();
        BookmarksActivity b = Ui.open(BookmarksActivity.class);
        String all = Ui.all(b);
        // Only the two valid bookmarks are listed.
        assertTrue(all.contains("سورة البقرة - الآية 255") && all.contains("سورة الفاتحة - الآية 3"));
        // The preview is the ayah's first 90 characters, then "..." and a newline.
        assertTrue(all.contains(Data.ayah(c, 2, 255).substring(0, 90) + "...\n"));
        // The first open button belongs to 2:255 and passes surah and ayah to the mushaf screen.
        Ui.tap(b, "افتح في المصحف");
        Intent i = Ui.started(b);
        assertEquals(MushafActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("surah", 0));
        assertEquals(255, i.getIntExtra("ayah", 0));
        Ui.tap(b, "إزالة");
        // Removing rewrites the store from the valid entries left, so the malformed ones vanish as
        // well.
        assertEquals("1:3;", Data.prefs(c).getString("bm", ""));
        assertFalse(Ui.all(b).contains("الآية 255"));
        Ui.tap(b, "إزالة");
        // The empty-state message appears after the last removal.
        assertTrue(Ui.all(b).contains("مفيش علامات لسه"));
    }

    // 13
    @Test public void searchAcrossQuranHadithAndAdhkarWithFilters() throws Exception {
        SearchActivity s = Ui.open(SearchActivity.class);
        type(s, "ابحث في القرآن", "ا");
        // A single letter shows the "at least two letters" hint instead of searching.
        assertTrue(Ui.all(s).contains("اكتب حرفين على الأقل"));
        type(s, "ابحث في القرآن", "الحي القيوم");
        // Results come from a worker thread; the result-count label shows they have arrived.
        waitFor(s, "نتيجة");
        String all = Ui.all(s);
        // Each result is labelled with its source and place: surah and ayah for the Quran, the
        // section name for adhkar.
        assertTrue(all.contains("القرآن · سورة البقرة — الآية 255") && all.contains("الأذكار · أذكار الصباح"));
        Ui.tap(s, "الآية 255");
        Intent i = Ui.started(s);
        assertEquals(2, i.getIntExtra("surah", 0));
        assertEquals(255, i.getIntExtra("ayah", 0));
        // The adhkar filter reruns the search and drops the Quran results.
        Ui.tap(s, "الأذكار");
        waitFor(s, "نتيجة");
        assertFalse(Ui.all(s).contains("القرآن ·"));
        Ui.tap(s, "الأذكار · أذكار الصباح");
        assertEquals(DhikrActivity.class.getName(), Ui.started(s).getComponent().getClassName());
        Ui.tap(s, "الأحاديث");
        // After switching to hadith, this word finds the first Bukhari hadith, whose full text a
        // tap shows in a dialog.
        type(s, "ابحث في القرآن", "بالنيات");
        waitFor(s, "الحديث · كتاب بدء الوحي");
        Ui.tap(s, "الحديث ·");
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(String.join("\n", Ui.texts(d)).contains(Data.bukhari(c).get(0).text));
        type(s, "ابحث في القرآن", "قطط سمان");
        // A phrase found nowhere gives the no-results message.
        waitFor(s, "لا نتائج مطابقة");
    }

    // 14
    @Test public void savedItemsListAndRemove() {
        assertTrue(Ui.all(Ui.open(SavedActivity.class)).contains("مفيش حاجة محفوظة لسه"));
        Saved.add(c, "ayah", "سورة الفاتحة · الآية 1", "بِسۡمِ ٱللَّهِ");
        Saved.add(c, "hadith", "صحيح البخاري · حديث 1", "إنما الأعمال بالنيات");
        Saved.add(c, "dhikr", "سبحان الله وبحمده", "سبحان الله وبحمده");
        // Adding the same type and title again returns false even with different text; the list
        // still holds three items.
        assertFalse(Saved.add(c, "ayah", "سورة الفاتحة · الآية 1", "other"));
        SavedActivity a = Ui.open(SavedActivity.class);
        assertEquals(3, Saved.all(c).size());
        String all = Ui.all(a);
        // Newest first: the dhikr added last sits above the hadith, and each row starts with its
        // type's label.
        assertTrue(all.indexOf("ذكر · سبحان الله وبحمده") < all.indexOf("حديث · صحيح البخاري") && all.contains("آية · سورة الفاتحة"));
        ((ViewGroup) Ui.find(a.getWindow().getDecorView(), "إنما الأعمال").getParent()).getChildAt(2).performClick();
        // The hadith row's third child is its remove control; only that item goes.
        all = Ui.all(a);
        assertFalse(all.contains("إنما الأعمال"));
        assertTrue(all.contains("سبحان الله وبحمده") && all.contains("بِسۡمِ ٱللَّهِ"));
    }

    // 42
    @Test public void hadithBooksListFullHadithSaveSearchAndBackSteps() throws Exception {
        HadithActivity h = Ui.open(HadithActivity.class);
        // The book index loads on a worker thread.
        waitFor(h, "الكتب");
        Ui.tap(h, "كتاب الإيمان");
        assertTrue(Ui.all(h).contains("كتاب الإيمان · حديث 13"));
        Ui.tap(h, "حديث 8");
        // A hadith's header gives the book, its number in the book and an overall number.
        assertTrue(Ui.all(h).contains("كتاب الإيمان · حديث 8 · ترقيم 8"));
        Ui.tap(h, "حفظ");
        // Saving stores the hadith under a title that joins collection, book and number, and the
        // button turns into a saved mark.
        assertTrue(Saved.has(c, "hadith", "صحيح البخاري · كتاب الإيمان · حديث 8"));
        assertNotNull(Ui.find(h.getWindow().getDecorView(), "محفوظ ✓"));
        // Back steps one level at a time: hadith, then the book's list, then the book index.
        h.onBackPressed();
        assertTrue(Ui.all(h).contains("كتاب الإيمان · حديث 10"));
        h.onBackPressed();
        assertTrue(Ui.all(h).contains("كتاب العلم"));
        type(h, "ابحث في الحديث", "النيات");
        assertTrue(Ui.all(h).contains("نتائج البحث: 1"));
        type(h, "ابحث في الحديث", "قطط");
        assertTrue(Ui.all(h).contains("مفيش حديث فيه الكلمة دي"));
        // Back from search results returns to the book index.
        h.onBackPressed();
        assertTrue(Ui.all(h).contains("كتاب بدء الوحي"));
        Ui.tap(h, "صحيح مسلم");
        // Switching collection loads Muslim in the background.
        waitFor(h, "كتاب الطهارة");
        assertTrue(Ui.all(h).contains("المصدر: أحاديث مختارة من صحيح مسلم"));
        h.onBackPressed();
        // Back at the top level finishes the activity.
        assertTrue(h.isFinishing());
    }

    /** A rebuilt hadith screen (rotation) reopens the hadith that was open. */
    @Test public void hadithScreenRestoresTheOpenHadith() throws Exception {
        // recreate() tears the activity down and rebuilds it from saved instance state, as a
        // rotation does.
        ActivityController<HadithActivity> ctl = Robolectric.buildActivity(HadithActivity.class).setup();
        waitFor(ctl.get(), "الكتب");
        Ui.tap(ctl.get(), "كتاب العلم");
        // The trailing space makes this match the first hadith entry in the book's list.
        Ui.tap(ctl.get(), "حديث ");
        String open = Ui.all(ctl.get());
        ctl.recreate();
        ShadowLooper.idleMainLooper();
        // The whole screen text must match, not only the title.
        assertEquals(open, Ui.all(ctl.get()));
    }

    // 43
    @Test public void dailyVerseAndDuaWithTafsirShareDoneAndStreak() {
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_YEAR, -1);
        // Marks yesterday done under "done_<year>_<day of year>", so the streak stands at 1 before
        // today is marked.
        Data.prefs(c).edit().putBoolean("done_" + y.get(Calendar.YEAR) + "_" + y.get(Calendar.DAY_OF_YEAR), true).commit();
        DailyActivity d = Ui.open(DailyActivity.class);
        Ui.tap(d, "اقرأ السورة كاملة");
        Intent open = Ui.started(d);
        // The verse is chosen by the screen. Its surah and ayah are read back from the open-surah
        // intent and used in every check below.
        int s = open.getIntExtra("surah", 0), a = open.getIntExtra("ayah", 0);
        String all = Ui.all(d);
        assertTrue(all.contains(Data.ayah(c, s, a)) && all.contains("الآية " + a) && all.contains("دعاء اليوم"));
        Ui.tap(d, "التفسير");
        // The tafsir dialog shows exactly Tafsir.get for that ayah.
        assertEquals(Tafsir.get(c, s, a), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Ui.tap(d, "مشاركة");
        assertTrue(shared(Ui.started(d)).startsWith(Data.ayah(c, s, a)));
        Ui.tap(d, "ساهم في الأجر");
        assertTrue(shared(Ui.started(d)).contains("دعاء اليوم: "));
        // all was read before today was marked, so the streak there is still 1.
        assertTrue(all.contains("أيام متتالية: 1"));
        Ui.tap(d, "علّم أنك أنجزت");
        // Marking today makes two days in a row; tapping again unmarks it and the streak falls
        // back to 1.
        assertTrue(Ui.all(d).contains("أنجزت ورد اليوم\nأيام متتالية: 2"));
        Ui.tap(d, "أنجزت ورد اليوم");
        assertTrue(Ui.all(d).contains("علّم أنك أنجزت ورد اليوم\nأيام متتالية: 1"));
    }

    // 44
    @Test public void seerahIndexResumeSearchAndChapterReader() throws Exception {
        // seerah_at is a zero-based chapter index, so 2 resumes at chapter 3.
        Data.prefs(c).edit().putInt("seerah_at", 2).commit();
        SeerahActivity s = Ui.open(SeerahActivity.class);
        String all = Ui.all(s);
        assertTrue(all.contains("الباب 3 — صفة رسول الله ﷺ وخلقه"));
        List<String> titles = Data.seerahTitles(c);
        // Every title is listed with its 1-based number on the line above it.
        for (int i = 0; i < titles.size(); i++) assertTrue(titles.get(i), all.contains((i + 1) + "\n" + titles.get(i)));
        // A spelling with a different final letter still finds the chapter on the Prophet's death,
        // and the others drop out.
        type(s, "ابحث في أبواب السيرة", "وفاه");
        assertFalse(Ui.all(s).contains("بدء الوحي"));
        Ui.tap(s, "وفاة رسول الله");
        // Opening a chapter from search passes its index and saves it as the new resume point.
        assertEquals(3, Ui.started(s).getIntExtra("i", 0));
        assertEquals(3, Data.prefs(c).getInt("seerah_at", 0));
        Ui.tap(s, "كمّل من حيث وقفت");
        // The resume button still opens the chapter it was built with (index 2), whose title and
        // opening words head the page.
        SeerahChapterActivity ch = Ui.open(SeerahChapterActivity.class, Ui.started(s));
        waitFor(ch, "التالي");
        assertTrue(Ui.all(ch).startsWith("صفة رسول الله ﷺ وخلقه\nعَنِ الْبَرَاءِ"));
        Ui.tap(ch, "التالي");
        assertEquals(3, Ui.started(ch).getIntExtra("i", 0));
        // Next starts index 3 and finishes the current reader, so readers do not stack.
        assertTrue(ch.isFinishing());
    }

    /** A chapter index past the end opens the last chapter, which has no next step. */
    @Test public void seerahChapterPastTheEndOpensTheLastWithNoNext() throws Exception {
        // Index 9 is past the end, and the reader opens the last chapter.
        SeerahChapterActivity ch = Ui.open(SeerahChapterActivity.class, new Intent().putExtra("i", 9));
        waitFor(ch, "السابق");
        assertTrue(Ui.all(ch).startsWith("وفاة رسول الله ﷺ\nقَالَتْ عَائِشَةُ"));
        // Previous is shown but Next is absent.
        assertNull(Ui.find(ch.getWindow().getDecorView(), "التالي"));
    }

    // 45
    @Test public void prophetsStoriesListAndStory() throws Exception {
        StoriesActivity s = Ui.open(StoriesActivity.class);
        Data.Story second = Data.stories(c).get(1);
        // The list loads in the background; this waits until the second story's name shows.
        waitFor(s, second.n);
        Ui.tap(s, "2  " + second.n);
        Intent i = Ui.started(s);
        // Rows read a 1-based number, two spaces and the name; the tap passes the zero-based "i".
        assertEquals(1, i.getIntExtra("i", 0));
        String all = Ui.all(Ui.open(StoryActivity.class, i));
        // Each section shows its heading and body, both trimmed, separated by a newline.
        for (String[] sec : second.sec) assertTrue(all.contains(sec[0].trim() + "\n" + sec[1].trim()));
        assertTrue(all.contains("المصدر: قصص الأنبياء لابن كثير"));
    }

    // 46
    @Test public void seasonsShowTodaysUmmAlQuraDate() throws Exception {
        SeasonsActivity s = Ui.open(SeasonsActivity.class);
        // java.time's HijrahDate follows the Umm al-Qura calendar, which the screen must agree
        // with.
        HijrahDate h = HijrahDate.now();
        // MONTHS is private; reflection reads the screen's own month names so the expected text
        // has the same spelling.
        java.lang.reflect.Field f = SeasonsActivity.class.getDeclaredField("MONTHS");
        f.setAccessible(true);
        String month = ((String[]) f.get(null))[h.get(ChronoField.MONTH_OF_YEAR) - 1];
        String all = Ui.all(s);
        // Expected line: day, month name, year and the Hijri suffix.
        assertTrue(all, all.contains("اليوم\n" + h.get(ChronoField.DAY_OF_MONTH) + " " + month + " " + h.get(ChronoField.YEAR) + " هـ"));
        assertTrue(all.contains("عشر ذي الحجة") && all.contains("ثلث الليل الآخر"));
    }

    // 47
    @Test public void sadaqahPageAndShare() {
        SadaqahActivity s = Ui.open(SadaqahActivity.class);
        String all = Ui.all(s);
        assertTrue(all.contains("صحيح مسلم 1631") && all.contains("الإسراء 24") && all.contains("الأحقاف 15"));
        Ui.tap(s, "شارك التطبيق");
        Intent i = Ui.started(s);
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        // The chooser's inner text equals Data.shareText().
        assertEquals(Data.shareText(), shared(i));
    }

    // 48
    @Test public void zakatOnWealthAndOnCrops() {
        ZakatActivity z = Ui.open(ZakatActivity.class);
        Ui.tap(z, "احسب الزكاة");
        // Calculating before any gram price is entered asks for one.
        assertNotNull(Ui.find(z.getWindow().getDecorView(), "لسه محتاج سعر جرام"));
        type(z, "النقود والأرصدة", "50000");
        // Arabic-Indic digits with the Arabic decimal separator parse as 2.5 grams, worth 2.5 ×
        // 3,000 = 7,500.
        type(z, "الذهب — الوزن", "٢٫٥");
        type(z, "سعر جرام الذهب", "3000");
        // A non-numeric silver price is treated as not given.
        type(z, "سعر جرام الفضة", "abc");
        type(z, "ديون عليك", "1000");
        Ui.tap(z, "احسب الزكاة");
        String all = Ui.all(z);
        assertTrue(all.contains("الزكاة الواجبة: صفر جنيه") && all.contains("الذهب (2.50 جم): 7,500.00 جنيه"));
        // The total is 50,000 + 7,500 − 1,000 debt = 56,500. The threshold of 255,000 equals 85
        // times the gold price, so zakat is zero.
        assertTrue(all.contains("المجموع الزكوي: 56,500.00 جنيه\nالنصاب: 255,000.00 جنيه"));
        type(z, "سعر جرام الفضة", "40");
        Ui.tap(z, "احسب الزكاة");
        // With a silver price set, the sum passes the threshold and zakat is 2.5%: 56,500 × 0.025
        // = 1,412.50.
        assertTrue(Ui.all(z).contains("الزكاة الواجبة: 1,412.50 جنيه"));
        Ui.tap(z, "احسب زكاة المحصول");
        assertNotNull(Ui.find(z.getWindow().getDecorView(), "اكتب وزن المحصول بالكيلو."));
        type(z, "وزن المحصول", "500");
        Ui.tap(z, "احسب زكاة المحصول");
        // 500 kg is below the crop threshold.
        assertNotNull(Ui.find(z.getWindow().getDecorView(), "المحصول أقل من النصاب"));
        type(z, "وزن المحصول", "1000");
        type(z, "سعر الكيلو", "10");
        // Costly irrigation selects half the tenth, 5%: 1,000 kg gives 50 kg, worth 50 × 10 = 500.
        Ui.tap(z, "بسقي بتكلفة");
        Ui.tap(z, "احسب زكاة المحصول");
        assertTrue(Ui.all(z).contains("الواجب: 50.0 كجم من المحصول\n(نصف العُشر ٥٪ من 1,000.0 كجم)\nوقيمته بالجنيه: 500.00 جنيه"));
    }

    // 51
    @Test public void aboutCardsShareLinksAndFocus() {
        // The "focus" extra picks the card to scroll to.
        AboutActivity a = Ui.open(AboutActivity.class, new Intent().putExtra("focus", "sources"));
        View sources = (View) Ui.find(a.getWindow().getDecorView(), "مصادر المحتوى").getParent();
        // The scroll stops 12 dp above the card's top.
        assertEquals(sources.getTop() - C.dp(a, 12), a.scrollView.getScrollY());
        assertTrue(Ui.all(a).contains("• الحديث: صحيح البخاري"));
        Ui.tap(a, "ساهم في الأجر");
        assertEquals(Data.shareText(), shared(Ui.started(a)));
        Ui.tap(a, "تواصل على واتساب");
        assertEquals("https://wa.me/dev_example", Ui.started(a).getDataString());
        Ui.tap(a, "https://commons.wikimedia.org");
        // A link shown as text opens through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, Ui.started(a).getAction());
        // "dev" and an unknown value, "other", both scroll to the developer card.
        for (String focus : new String[]{"dev", "other"}) {
            a = Ui.open(AboutActivity.class, new Intent().putExtra("focus", focus));
            View dev = (View) Ui.find(a.getWindow().getDecorView(), "سامر فؤاد القاضي").getParent();
            assertEquals(dev.getTop() - C.dp(a, 12), a.scrollView.getScrollY());
        }
        // Without the extra, the page stays at the top.
        assertEquals(0, Ui.open(AboutActivity.class).scrollView.getScrollY());
    }
}
