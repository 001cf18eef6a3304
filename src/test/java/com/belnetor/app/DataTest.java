/*
 * Robolectric tests of Data's loaders against the real shipped and generated assets, so the
 * expected numbers are those of the asset contents: 114 surahs, 604 pages and surah 2's 286 ayahs.
 * Each test reads through Data's public lookups only, and several also pin what comes back for
 * out-of-range input, such as an empty string, a fallback sentence or page 1. The search tests
 * check that Data.norm folds Arabic letter forms and marks before matching, and that queries of
 * one letter return nothing.
 */
package com.belnetor.app;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The asset loaders of Data against the shipped and generated assets. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test public void surahIndexHas114RowsWithPlainNames() {
        List<Data.Surah> s = Data.surahs(c);
        assertEquals(114, s.size());
        assertEquals("الفاتحة", s.get(0).plain);
        // Index 1 is the second surah: 286 ayahs and its type label.
        assertEquals(286, s.get(1).count);
        assertEquals("مدنية", s.get(1).type);
        assertEquals("آل عمران", s.get(2).plain);
    }

    @Test public void ayahsKeepOrCutTheOpeningAndDropTheZeroMarks() throws Exception {
        assertTrue(Data.ayah(c, 1, 1).startsWith("بِسۡمِ"));
        assertEquals(7, Data.ayahs(c, 1).length);
        // The first ayah of surah 2 has the opening cut, while 1:1 keeps it; norm reduces both
        // sides to bare letters so the check ignores marks.
        assertFalse(Data.norm(Data.ayah(c, 2, 1)).contains("بسم"));
        String raw = Data.readAsset(c, "quran/002.txt").split("\n")[257];
        assertTrue(raw.indexOf(0x06DF) >= 0 || raw.indexOf(0x06E0) >= 0);
        String shown = Data.ayah(c, 2, 258);
        assertTrue(shown.indexOf(0x06DF) < 0 && shown.indexOf(0x06E0) < 0);
        // Ayah numbers past the end, 8, or below the start, 0, give an empty string rather than an
        // exception.
        assertEquals("", Data.ayah(c, 1, 8));
        assertEquals("", Data.ayah(c, 1, 0));
        assertTrue(Data.translation(c, 1, 2).contains("praise"));
    }

    @Test public void tafsirRowsAndTheNoTafsirFallback() {
        assertTrue(Data.tafsir(c, 1, 1).length() > 10);
        // A verse with no tafsir row and an out-of-range verse both give the same fallback
        // sentence.
        assertEquals("لا يتوفر تفسير لهذه الآية في النسخة المحمّلة.", Data.tafsir(c, 2, 1));
        assertEquals("لا يتوفر تفسير لهذه الآية في النسخة المحمّلة.", Data.tafsir(c, 1, 99));
    }

    @Test public void pagesJuzAndHizbLookups() {
        assertEquals(604, Data.pages(c).length);
        assertEquals(1, Data.pageOf(c, 1, 7));
        assertEquals(2, Data.pageOf(c, 2, 1));
        assertEquals(604, Data.pageOf(c, 114, 6));
        // An out-of-range surah, 115, maps to page 1.
        assertEquals(1, Data.pageOf(c, 115, 1));
        assertEquals(22, Data.juzStartPage(c, 2));
        // Juz 31 is out of range and gives page 1.
        assertEquals(1, Data.juzStartPage(c, 31));
        assertEquals(22, Data.hizbStartPage(c, 3));
        assertEquals(32, Data.hizbStartPage(c, 4));
        // Hizb 99 is out of range and is expected at 582 + 23 / 2 = 593 in integer division.
        assertEquals(582 + (605 - 582) / 2, Data.hizbStartPage(c, 99));
    }

    @Test public void azkarChaptersAndTheirSearch() {
        List<Data.DhikrCat> cats = Data.azkar(c);
        assertTrue(cats.size() >= 3);
        for (Data.DhikrCat k : cats) { assertFalse(k.items.isEmpty()); for (Data.Dhikr d : k.items) assertTrue(d.c >= 1); }
        List<Data.AzHit> hits = Data.searchAzkar(c, "سبحان الله", 50);
        assertFalse(hits.isEmpty());
        Data.AzHit h = hits.get(0);
        // A hit's cat and item indexes point back to the same text the hit carries.
        assertEquals(cats.get(h.cat).items.get(h.item).t, h.text);
        // A one-letter query finds nothing, as it does in the Quran search below.
        assertTrue(Data.searchAzkar(c, "س", 50).isEmpty());
    }

    @Test public void hadithBooksLoadAndSearch() {
        Data.HadithBook b = Data.hadithBook(c, 0), m = Data.hadithBook(c, 1);
        assertFalse(b.list.isEmpty());
        assertFalse(b.books.isEmpty());
        assertFalse(m.list.isEmpty());
        assertNotSame(b, m);
        // Index 7 returns the very object loaded for index 0, so that book is cached and reused
        // rather than loaded again.
        assertSame(b, Data.hadithBook(c, 7));
        Data.H first = b.list.get(0);
        assertTrue(b.books.containsKey(first.book));
        // The first hadith's second word is the query, and a search capped at 5 must include that
        // hadith.
        String word = first.text.split(" ")[1];
        assertTrue(Data.searchHadith(c, word, 5).contains(first));
        assertFalse(Data.hadiths(c).isEmpty());
    }

    @Test public void seerahHasATextForEveryTitleAndStoriesHaveSections() {
        assertFalse(Data.seerahTitles(c).isEmpty());
        List<Data.Chapter> ch = Data.seerah(c);
        assertEquals(Data.seerahTitles(c).size(), ch.size());
        for (Data.Chapter x : ch) assertTrue(x.b.length() > 0);
        List<Data.Story> st = Data.stories(c);
        assertFalse(st.isEmpty());
        assertEquals(2, st.get(0).sec.get(0).length);
    }

    @Test public void recitersAndTheirAudioUrls() {
        List<Data.Reciter> r = Data.reciters(c);
        Data.Reciter one = null;
        for (Data.Reciter x : r) if (x.id == 1) one = x;
        assertNotNull(one);
        Data.Moshaf m = one.moshaf.get(0);
        String url = Data.audioUrl(m, 7);
        // audioUrl pads the surah to three digits: 7 gives 007.mp3.
        assertTrue(url.startsWith("https://") && url.endsWith("/007.mp3"));
        assertEquals("https://everyayah.com/data/Ibrahim_Akhdar_32kbps/002255.mp3",
            String.format(java.util.Locale.ROOT, Data.everyayahPattern(1), 2, 255));
        assertNull(Data.everyayahPattern(2));
        assertEquals(Data.count(c, "reciters"), r.size());
    }

    @Test public void normalisationAndQuranSearch() {
        // norm folds the alef with hamza to a bare alef, the final alef maksura to ya and teh
        // marbuta to heh, drops marks, collapses runs of spaces and trims.
        assertEquals("الي", Data.norm("إِلَى"));
        assertEquals("مدرسه مسوول", Data.norm("  مَدْرَسَة   مسؤول "));
        List<int[]> hits = Data.search(c, "الحمد لله رب", 3);
        // Hits are {surah, ayah} pairs; the best hit for the opening phrase is 1:2.
        assertArrayEquals(new int[]{1, 2}, hits.get(0));
        assertTrue(Data.search(c, "ا", 3).isEmpty());
        // The limit of 3 caps a common word to exactly three hits.
        assertEquals(3, Data.search(c, "الله", 3).size());
    }
}
