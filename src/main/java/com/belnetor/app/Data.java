/*
 * Loads the app's bundled assets (Quran text and index, tafsir, translation, page and juz tables,
 * reciters, azkar, seerah, stories and hadith) into memory on first request, and searches across
 * them. Most loaders are static synchronized methods that parse an asset once, store the result in
 * a static field and return that same object on every later call, so callers share one instance
 * and a failed load is never retried. Per-surah text, tafsir and translation go instead through
 * small access-ordered caches that drop the least recently used surah. Search normalizes both the
 * query and the text with norm, and every preferences read goes through prefs, which first runs
 * one-time migrations of the stored adhan voice indexes.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Data access for bundled assets: Quran text, tafsir, translation, reciters, azkar, seerah, stories, hadith. */
public class Data {
    /**
     * Reads the whole asset as UTF-8 text in 16K-character chunks and returns it as one string;
     * any open or read failure propagates, and each loader below catches it.
     */
    static String readAsset(Context c, String path) throws Exception {
        InputStream is = c.getAssets().open(path);
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 16384);
        StringBuilder sb = new StringBuilder(); char[] buf = new char[16384]; int n;
        while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
        r.close(); return sb.toString();
    }
    /**
     * Splits on newline with limit -1, so trailing empty strings are kept: text ending in a
     * newline yields a final empty element. Empty input yields an empty array rather than one
     * empty string.
     */
    static String[] lines(String s) { return s.length() == 0 ? new String[0] : s.split("\n", -1); }

    // ===== Quran index / text =====
    public static class Surah { public int n; public String name; public String type; public int count; public String plain; }
    /**
     * Parsed surah index, filled once by surahs(); each Surah holds the number, name, type and
     * ayah count from one index row, plus plain, the name after plainName.
     */
    private static List<Surah> surahs;
    /** اسم السورة مجرّدًا من بادئة "سورة" ومن التشكيل والعلامات القرآنية */
    static String plainName(String s) {
        if (s == null) s = "";
        // إزالة بادئة "سورة " من أسماء السور للعرض البسيط
        if (s.startsWith("سُورَةُ ")) s = s.substring(7); else if (s.startsWith("سورة ")) s = s.substring(5);
        // This must run before the loop, which deletes U+0653 and U+0654 and would otherwise leave
        // only the bare letter.
        s = s.replace("ا\u0653", "آ").replace("و\u0653", "ؤ").replace("ي\u0654", "ئ").replace("ى\u0654", "ئ");
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x0671) { b.append('ا'); continue; } // ٱ → ا
            // التشكيل وعلامات الوقف والزخرفة: تُحذف ولا تُستبدل بمسافة
            if (c >= 0x064B && c <= 0x065F) continue;     // التشكيل
            if (c == 0x0670 || c == 0x0640) continue;     // ألف خنجرية، تطويل
            if (c >= 0x06D6 && c <= 0x06ED) continue;     // علامات قرآنية
            b.append(c);
        }
        return b.toString().trim();
    }
    /**
     * Reads rows of the form "n|name|type|count"; blank rows and rows with fewer than four fields
     * are skipped. A number that fails to parse ends the loop, keeping the rows read so far, and
     * the list is cached even when empty.
     */
    public static synchronized List<Surah> surahs(Context c) {
        if (surahs != null) return surahs;
        List<Surah> list = new ArrayList<>(114);
        try {
            for (String l : lines(readAsset(c, "quran/index.txt"))) {
                if (l.trim().length() == 0) continue;
                String[] p = l.split("\\|");
                if (p.length < 4) continue;
                Surah s = new Surah(); s.n = Integer.parseInt(p[0].trim()); s.name = p[1]; s.type = p[2];
                s.count = Integer.parseInt(p[3].trim()); s.plain = plainName(s.name); list.add(s);
            }
        } catch (Exception e) { e.printStackTrace(); }
        surahs = list; return list;
    }
    /** إزالة علامتي الصفر المستدير والمستطيل (U+06DF و U+06E0) من النص العثماني؛ بقية العلامات تبقى */
    static String hideZeros(String s) {
        if (s == null) return "";
        if (s.indexOf(0x06DF) < 0 && s.indexOf(0x06E0) < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x06DF || c == 0x06E0) continue; // علامتا الصفر
            b.append(c);
        }
        return b.toString();
    }
    /**
     * Access-ordered LinkedHashMap: each get moves the surah to the end, and removeEldestEntry
     * drops the least recently used entry once a fourth is added, so at most three surahs stay in
     * memory.
     */
    private static final java.util.Map<Integer, String[]> ayahCache = new java.util.LinkedHashMap<Integer, String[]>(4, 0.75f, true) {
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<Integer, String[]> e) { return size() > 3; }
    };
    /**
     * Returns the cached array itself, so callers share it. On a read failure an empty array is
     * cached for that surah and returned until it is evicted.
     */
    public static synchronized String[] ayahs(Context c, int surah) {
        String[] t = ayahCache.get(surah);
        if (t != null) return t;
        t = new String[0];
        try {
            // File names are zero-padded to three digits under the root locale, so surah 7 reads
            // "quran/007.txt" whatever the device locale.
            t = lines(readAsset(c, String.format(java.util.Locale.ROOT, "quran/%03d.txt", surah)));
            // أزل ﷽ الزائدة بحذف الحروف المعروفة فقط — لا بحذف حروف من المنتصف
            if (t.length > 0 && surah != 1 && surah != 9) {
                // Surahs 1 and 9 are excluded from stripping; for them only a leading byte-order
                // mark is removed.
                String a = t[0];
                // The byte-order mark is removed first because stripBasmalah would otherwise count
                // it as a letter and the 19-letter comparison would fail.
                if (a.startsWith("\uFEFF")) a = a.substring(1);
                t[0] = stripBasmalah(a);
            } else if (t.length > 0 && t[0].startsWith("\uFEFF")) t[0] = t[0].substring(1);
        } catch (Exception e) { e.printStackTrace(); }
        // Every line, stripped or not, passes through hideZeros before caching, so cached arrays
        // already hold the cleaned text.
        for (int i = 0; i < t.length; i++) t[i] = hideZeros(t[i]);
        ayahCache.put(surah, t);
        return t;
    }
    /**
     * Compares only the first 19 letters of the line, ignoring marks and spaces, with a target of
     * exactly 19 letters; the original string is kept unless they match.
     */
    private static String stripBasmalah(String s) {
        if (s == null || s.length() == 0) return s;
        StringBuilder acc = new StringBuilder(); int cut = -1;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Marks and spaces are skipped without counting, so differences in diacritics or
            // spacing do not affect the match.
            if (mark(ch)) continue;
            if (ch == 0x20 || ch == 0xA0) continue;
            char m;
            // Alif forms with hamza, madda or wasla fold to bare alif and alif maqsura folds to
            // ya, so spelling variants of the opening compare equal to the plain target.
            if (ch == 0x0671 || ch == 0x0623 || ch == 0x0625 || ch == 0x0622) m = 0x0627;
            else if (ch == 0x0649) m = 0x064A;
            else m = ch;
            acc.append(m);
            // The loop stops at the 19th counted letter whether or not it matches, so a line is
            // never scanned past its opening.
            if (acc.length() == 19) {
                // On a match the cut falls just after the 19th letter's index in the original
                // string, so the marks and spaces before it go with the basmalah.
                if (acc.toString().equals("بسمالله" + "الرحمن" + "الرحيم")) cut = i + 1;
                break;
            }
        }
        // If nothing remains after the cut and trim, as in a line made only of the basmalah, the
        // original line is returned so the ayah is never empty.
        if (cut > 0) { String r = s.substring(cut).trim(); if (r.length() > 0) return r; }
        return s;
    }
    /**
     * Ayah numbers are 1-based; a number out of range returns an empty string instead of throwing.
     */
    public static String ayah(Context c, int surah, int n) { String[] t = ayahs(c, surah); return (n < 1 || n > t.length) ? "" : t[n - 1]; }

    // ===== Tafsir (interpretation) =====
    private static final java.util.Map<Integer, String[]> tafsirCache = new java.util.LinkedHashMap<Integer, String[]>(4, 0.75f, true) {
        // Same access-order scheme as the ayah cache, but only two surahs of tafsir are kept at
        // once.
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<Integer, String[]> e) { return size() > 2; }
    };
    /**
     * Builds an array indexed by ayah number with slot 0 unused, from rows of the form "n|text".
     */
    public static synchronized String[] tafsirSurah(Context c, int surah) {
        String[] arr = tafsirCache.get(surah);
        if (arr != null) return arr;
        try {
            java.util.List<String> l = new java.util.ArrayList<>(); l.add("");
            for (String ln : lines(readAsset(c, String.format(java.util.Locale.ROOT, "tafsir/%03d.txt", surah)))) {
                // A row without a bar, or with the bar first, has no usable number and is skipped.
                int b = ln.indexOf('|'); if (b <= 0) continue;
                // A number that fails to parse throws to the catch, which replaces the whole surah
                // with a one-slot array, so tafsir() then returns the fallback message for every
                // ayah.
                int idx = Integer.parseInt(ln.substring(0, b).trim());
                while (l.size() <= idx) l.add("");
                // The list is padded so the row's number becomes its index; rows "1|a" and "3|c"
                // give {"", "a", "", "c"}, and the gap at 2 holds an empty string, not null. A
                // later duplicate number overwrites the earlier text.
                l.set(idx, ln.substring(b + 1));
            }
            arr = l.toArray(new String[0]);
        } catch (Exception e) { e.printStackTrace(); arr = new String[1]; }
        // Failed loads are cached as well, so a missing file is not reread until the entry is
        // evicted.
        tafsirCache.put(surah, arr);
        return arr;
    }
    public static String tafsir(Context ctx, int surah, int ayah) {
        String[] arr = tafsirSurah(ctx, surah);
        // The fallback message is returned only for an out-of-range index or a null slot; a padded
        // gap returns an empty string.
        if (ayah < 1 || ayah >= arr.length || arr[ayah] == null) return "لا يتوفر تفسير لهذه الآية في النسخة المحمّلة.";
        return arr[ayah];
    }

    // ===== Translation: one line per ayah, index 0 unused =====
    private static final java.util.Map<Integer, String[]> transCache = new java.util.LinkedHashMap<Integer, String[]>(4, 0.75f, true) {
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<Integer, String[]> e) { return size() > 3; }
    };
    /**
     * Line k of the file lands at index k because slot 0 is filled with an empty placeholder
     * first. On failure a one-slot array is cached, so translation() returns "" for every ayah.
     */
    public static synchronized String[] translationSurah(Context c, int surah) {
        String[] arr = transCache.get(surah);
        if (arr != null) return arr;
        try {
            java.util.List<String> l = new java.util.ArrayList<>(); l.add("");
            for (String ln : lines(readAsset(c, String.format(java.util.Locale.ROOT, "trans/%03d.txt", surah)))) l.add(ln);
            arr = l.toArray(new String[0]);
        } catch (Exception e) { e.printStackTrace(); arr = new String[1]; }
        transCache.put(surah, arr);
        return arr;
    }
    public static String translation(Context ctx, int surah, int ayah) {
        String[] arr = translationSurah(ctx, surah);
        if (ayah < 1 || ayah >= arr.length || arr[ayah] == null) return "";
        return arr[ayah];
    }

    // التشكيل وعلامات الوقف القرآنية والتطويل
    private static boolean mark(char c) {
        // Same ranges plainName removes: harakat, superscript alif, Quranic annotation signs and
        // tatweel.
        return (c >= 0x064B && c <= 0x065F) || c == 0x0670 || (c >= 0x06D6 && c <= 0x06ED) || c == 0x0640;
    }

    // ===== Juz / page index =====
    /** (surah, ayah) pairs on each of the 604 pages; juz start pages */
    private static int[][][] pages; private static int[] juz;
    /**
     * Reads "pages", an array of pages each listing [surah, ayah] pairs, and "juz", the start page
     * of each juz. The 604-slot array is stored before parsing, so a failure leaves later pages
     * null and is never retried, and juz may stay null.
     */
    public static synchronized int[][][] pages(Context c) {
        if (pages != null) return pages;
        pages = new int[604][][];
        try {
            org.json.JSONObject o = new org.json.JSONObject(readAsset(c, "pages.json"));
            org.json.JSONArray pa = o.getJSONArray("pages");
            // Pages beyond 604 in the file are ignored; a file with fewer leaves the rest null.
            for (int p = 0; p < pa.length() && p < 604; p++) {
                org.json.JSONArray r = pa.getJSONArray(p);
                int[][] rows = new int[r.length()][2];
                for (int i = 0; i < r.length(); i++) { org.json.JSONArray pr = r.getJSONArray(i); rows[i][0] = pr.getInt(0); rows[i][1] = pr.getInt(1); }
                pages[p] = rows;
            }
            org.json.JSONArray ja = o.getJSONArray("juz");
            juz = new int[ja.length()];
            for (int i = 0; i < ja.length(); i++) juz[i] = ja.getInt(i);
        } catch (Exception e) { e.printStackTrace(); }
        return pages;
    }
    /** Page number containing this ayah (1-based), or 1. */
    public static int pageOf(Context c, int surah, int ayah) {
        // Scans every page in order and returns the first page listing the pair; an ayah not
        // found, including one only on a null page, maps to page 1.
        int[][][] p = pages(c);
        for (int i = 0; i < p.length; i++) {
            int[][] rows = p[i]; if (rows == null) continue; // صفحة منقوصة في الملف — تُتخطى
            for (int[] r : rows) if (r[0] == surah && r[1] == ayah) return i + 1;
        }
        return 1;
    }
    public static int juzStartPage(Context c, int j) {
        // pages(c) is called only so that juz is loaded; an unloaded table or a juz outside
        // 1..length returns page 1.
        pages(c); if (juz == null || j < 1 || j > juz.length) return 1; return juz[j - 1];
    }
    /** أوّل صفحة للحزب (1..60): الحزب الفردي بداية الجزء، والزوجي منتصفه */
    public static int hizbStartPage(Context c, int hizb) {
        // Out-of-range hizb numbers are clamped into 1..60 rather than rejected.
        if (hizb < 1) hizb = 1; if (hizb > 60) hizb = 60;
        // Two hizbs per juz: hizb 3 and hizb 4 both map to juz 2.
        int j = (hizb + 1) / 2, start = juzStartPage(c, j);
        if (hizb % 2 == 0) {
            // The 30th juz has no successor, so 605, one past the last page, serves as its end.
            int end = j < 30 ? juzStartPage(c, j + 1) : 605;
            // Even hizbs start at the integer midpoint of their juz; if juz 2 started at page 22
            // and juz 3 at page 42, hizb 4 would give 22 + 20 / 2 = 32.
            return start + (end - start) / 2;
        }
        return start;
    }

    // ===== Search: returns {surah, ayah} (1-based) =====
    public static List<int[]> search(Context c, String q, int maxResults) {
        // Walks surahs in index order and their ayahs in order, comparing normalized ayah text
        // against the normalized query, and returns {surah, ayah} pairs, both 1-based.
        List<int[]> out = new ArrayList<>();
        // Queries shorter than two letters after normalization return nothing, which avoids
        // matching almost every ayah.
        String n = norm(q); if (n.length() < 2) return out;
        for (Surah s : surahs(c)) {
            // Each surah goes through ayahs(), whose cache keeps only three entries, so a full
            // search reads and parses every surah file again.
            String[] t = ayahs(c, s.n);
            for (int i = 0; i < t.length; i++) {
                if (norm(t[i]).contains(n)) {
                    out.add(new int[]{s.n, i + 1});
                    // The size check comes after the add, so the first match is always returned
                    // once found.
                    if (out.size() >= maxResults) return out;
                }
            }
        }
        return out;
    }

    // ===== Reciters =====
    public static class Moshaf { public String name; public String server; public String list; }
    /**
     * A Reciter holds one or more Moshaf entries; audioUrl builds playback addresses from a
     * Moshaf's server string.
     */
    public static class Reciter { public int id; public String name; public List<Moshaf> moshaf = new ArrayList<>(); }
    private static List<Reciter> reciters;
    /**
     * Each reciter needs "id", "name" and an "m" array whose entries need "name", "server" and
     * "list"; a missing key ends parsing, and only the reciters completed before it are kept and
     * cached.
     */
    public static synchronized List<Reciter> reciters(Context c) {
        if (reciters != null) return reciters;
        List<Reciter> out = new ArrayList<>();
        try {
            org.json.JSONArray arr = new org.json.JSONObject(readAsset(c, "reciters.json")).getJSONArray("reciters");
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                Reciter rc = new Reciter(); rc.id = o.getInt("id"); rc.name = o.getString("name");
                org.json.JSONArray ms = o.getJSONArray("m");
                for (int j = 0; j < ms.length(); j++) {
                    org.json.JSONObject m = ms.getJSONObject(j);
                    Moshaf mo = new Moshaf(); mo.name = m.getString("name"); mo.server = m.getString("server"); mo.list = m.getString("list");
                    rc.moshaf.add(mo);
                }
                out.add(rc);
            }
        } catch (Exception e) { e.printStackTrace(); }
        reciters = out; return out;
    }
    /** يقرأ الخاصية من SharedPreferences بأيّ شكل كان (boolean أو number أو string "true") */
    public static boolean flag(Context c, String key) {
        // Reads the raw value from getAll() instead of a typed getter, so a key stored under any
        // type never throws on type mismatch.
        try {
            Object v = prefs(c).getAll().get(key);
            if (v instanceof Boolean) return (Boolean) v;
            if (v instanceof Integer) return ((Integer) v) != 0;
            // Only "true" in any case or "1" counts as true for strings; other types such as Long
            // or Float fall through to false.
            if (v instanceof String) return "true".equalsIgnoreCase((String) v) || "1".equals(v);
        } catch (Throwable ignored) {}
        return false;
    }

    // ===== Azkar =====
    public static class Dhikr { public String t, d, r, n; public int c; }
    /**
     * Category of azkar read from "cats"; each Dhikr gets its fields from the item keys of the
     * same letters.
     */
    public static class DhikrCat { public String name; public List<Dhikr> items = new ArrayList<>(); }
    private static List<DhikrCat> azkar;
    /**
     * Only the category "name", the "items" array and each item's "t" are required; a missing one
     * ends parsing with the categories finished so far.
     */
    public static synchronized List<DhikrCat> azkar(Context c) {
        if (azkar != null) return azkar;
        List<DhikrCat> out = new ArrayList<>();
        try {
            org.json.JSONArray cats = new org.json.JSONObject(readAsset(c, "azkar.json")).getJSONArray("cats");
            for (int i = 0; i < cats.length(); i++) {
                org.json.JSONObject o = cats.getJSONObject(i);
                DhikrCat ct = new DhikrCat(); ct.name = o.getString("name");
                org.json.JSONArray items = o.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    org.json.JSONObject it = items.getJSONObject(j);
                    // Optional keys get defaults: "d", "r" and "n" empty strings and "c" 1.
                    Dhikr dk = new Dhikr(); dk.t = it.getString("t"); dk.d = it.optString("d", ""); dk.c = it.optInt("c", 1); dk.r = it.optString("r", ""); dk.n = it.optString("n", "");
                    ct.items.add(dk);
                }
                out.add(ct);
            }
        } catch (Exception e) { e.printStackTrace(); }
        azkar = out; return out;
    }
    private static org.json.JSONObject counts;
    /**
     * Loads the counts object on first call and returns the value for k, or 0 when it is missing.
     * If reading or parsing fails, counts stays null, so the next call tries again and meanwhile
     * returns 0.
     */
    public static int count(Context c, String k) {
        try { if (counts == null) counts = new org.json.JSONObject(readAsset(c, "counts.json")); return counts.optInt(k, 0); }
        catch (Exception e) { return 0; }
    }

    // ===== عناوين السيرة (seerah_index.json) =====
    private static List<String> seerahTitles;
    /**
     * Reads the string array "titles" once; a failure caches whatever titles were read before it.
     */
    public static synchronized List<String> seerahTitles(Context c) {
        if (seerahTitles != null) return seerahTitles;
        List<String> out = new ArrayList<>();
        try {
            org.json.JSONArray arr = new org.json.JSONObject(readAsset(c, "seerah_index.json")).getJSONArray("titles");
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (Exception e) { e.printStackTrace(); }
        seerahTitles = out; return out;
    }

    // ===== السيرة النبوية: أبواب من كتاب ابن كثير (seerah.json.gz) =====
    public static class Chapter { public String t = "", b = ""; }
    private static List<Chapter> seerah;
    /**
     * Reads the gzip-compressed chapter list; both "t" and "b" default to empty strings.
     */
    public static synchronized List<Chapter> seerah(Context c) {
        if (seerah != null) return seerah;
        List<Chapter> out = new ArrayList<>();
        try {
            org.json.JSONArray arr = new org.json.JSONObject(readAssetGz(c, "seerah.json.gz")).getJSONArray("chapters");
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                Chapter ch = new Chapter(); ch.t = o.optString("t", ""); ch.b = o.optString("b", "");
                // Chapters with an empty "b" are dropped, so list positions need not match
                // positions in the file.
                if (ch.b.length() > 0) out.add(ch);
            }
        } catch (Exception e) { e.printStackTrace(); }
        seerah = out; return out;
    }

    /** نص مصدر السيرة وترخيصه */
    public static String seerahSource(Context c) {
        return "المصدر: سيرة النبي ﷺ من كتاب البداية والنهاية لابن كثير، "
            + "نص من ويكي مصدر (ar.wikisource.org)، برخصة CC BY-SA";
    }

    // ===== Stories =====
    public static class Story { public String n; public List<String[]> sec = new ArrayList<>(); }
    private static List<Story> stories;
    /**
     * Each story needs "n"; "s" is optional, and each of its entries must be an array with at
     * least two strings, which become one two-element section.
     */
    public static synchronized List<Story> stories(Context c) {
        if (stories != null) return stories;
        List<Story> out = new ArrayList<>();
        try {
            org.json.JSONArray arr = new org.json.JSONObject(readAsset(c, "stories.json")).getJSONArray("stories");
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                Story s = new Story(); s.n = o.getString("n");
                org.json.JSONArray sec = o.optJSONArray("s");
                if (sec != null) for (int j = 0; j < sec.length(); j++) {
                    org.json.JSONArray p = sec.getJSONArray(j);
                    s.sec.add(new String[]{p.getString(0), p.getString(1)});
                }
                out.add(s);
            }
        } catch (Exception e) { e.printStackTrace(); }
        stories = out; return out;
    }

    // ===== Hadith list (hadith.json) =====
    private static List<String> hadiths;
    /**
     * Reads the string array "hadiths" once; a failure caches whatever was read before it.
     */
    public static synchronized List<String> hadiths(Context c) {
        if (hadiths != null) return hadiths;
        List<String> out = new ArrayList<>();
        try {
            org.json.JSONArray arr = new org.json.JSONObject(readAsset(c, "hadith.json")).getJSONArray("hadiths");
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (Exception e) { e.printStackTrace(); }
        hadiths = out; return out;
    }

    /**
     * Same as readAsset but decompresses gzip first, with 64K buffers for the larger compressed
     * files.
     */
    static String readAssetGz(Context c, String path) throws Exception {
        InputStream is = c.getAssets().open(path);
        BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(is, 65536), StandardCharsets.UTF_8), 65536);
        StringBuilder sb = new StringBuilder(); char[] buf = new char[65536]; int n;
        while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
        r.close(); return sb.toString();
    }

    // ===== Bukhari (صحيح البخاري — يُحمَّل كسولًا عند أول طلب) =====
    public static class H { public int book, num, arabicNum; public String text; }
    /** كائن واحد يحوي كل بيانات كتاب: فلا تُقرأ الأصول ولا تُفكّ صفوفها مرّتين. */
    public static class HadithBook {
        /**
         * Empty defaults let a book whose load failed still be read without null checks.
         */
        public String name = "", numbering = "", source = "";
        public List<H> list = new ArrayList<>();
        /**
         * Book number to book title, kept in insertion order.
         */
        public Map<Integer, String> books = new LinkedHashMap<>();
    }

    /**
     * One lazily filled slot per book, index 0 and 1 as in HADITH_FILES and HADITH_NAMES.
     */
    private static final HadithBook[] BOOKS = new HadithBook[2]; // 0 البخاري، 1 مسلم

    public static final String[] HADITH_FILES = { "hadith/bukhari.json.gz", "hadith/muslim.json.gz" };
    public static final String[] HADITH_NAMES = { "صحيح البخاري", "صحيح مسلم" };

    /**
     * Only checks the slot without loading; any index other than 1 checks slot 0.
     */
    public static boolean hadithLoaded(int idx) { return BOOKS[idx == 1 ? 1 : 0] != null; }

    /** يحمّل كتاب الحديث مرة واحدة (0 البخاري، 1 مسلم). */
    public static synchronized HadithBook hadithBook(Context c, int idx) {
        // Any index other than 1 is treated as 0, so a bad index never goes outside the two slots.
        int i = idx == 1 ? 1 : 0;
        HadithBook k = BOOKS[i]; if (k != null) return k;
        // The built-in name stands in until the file supplies its own "name".
        k = new HadithBook(); k.name = HADITH_NAMES[i];
        try {
            org.json.JSONObject o = new org.json.JSONObject(readAssetGz(c, HADITH_FILES[i]));
            k.name = o.optString("name", k.name);
            k.numbering = o.optString("numbering", "");
            k.source = o.optString("source", "");
            org.json.JSONObject bb = o.getJSONObject("books");
            java.util.Iterator<String> it = bb.keys();
            // Book keys that are not integers are skipped one by one without stopping the load.
            while (it.hasNext()) { String s = it.next(); try { k.books.put(Integer.parseInt(s), bb.getString(s)); } catch (Exception ignored) {} }
            org.json.JSONArray arr = o.getJSONArray("hadiths");
            k.list = new ArrayList<>(arr.length());
            for (int j = 0; j < arr.length(); j++) {
                org.json.JSONArray r = arr.getJSONArray(j);
                // Each row is an array of book, number, Arabic number and text; a bad row ends the
                // loop, keeping the hadiths read before it.
                H h = new H(); h.book = r.getInt(0); h.num = r.getInt(1); h.arabicNum = r.getInt(2); h.text = r.getString(3);
                k.list.add(h);
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Cached even after a failure, so a partial or empty book is kept and not reloaded.
        BOOKS[i] = k; return k;
    }
    /** واجهات التوافق: الكتاب الأول = البخاري. */
    public static synchronized List<H> bukhari(Context c) { return hadithBook(c, 0).list; }
    /**
     * Each shortcut loads book 0 on first use.
     */
    public static synchronized Map<Integer, String> bukhariBooks(Context c) { return hadithBook(c, 0).books; }
    public static synchronized String bukhariNumbering(Context c) { return hadithBook(c, 0).numbering; }
    public static synchronized String bukhariSource(Context c) { return hadithBook(c, 0).source; }

    /** أصول مُطبَّعة موازية للقائمة — تُحسب مرّة واحدة لأن البحث فيها كثيف. */
    private static String[] hadithNorm;
    /**
     * Built once from book 0's list; entry i is the normalized text of hadith i, so searchHadith
     * can map a match straight back to the list.
     */
    public static synchronized String[] hadithNorm(Context c) {
        if (hadithNorm == null) {
            List<H> l = bukhari(c);
            String[] n = new String[l.size()];
            for (int i = 0; i < l.size(); i++) n[i] = norm(l.get(i).text);
            hadithNorm = n;
        }
        return hadithNorm;
    }
    public static List<H> searchHadith(Context c, String q, int max) {
        // Scans the precomputed normalized texts in list order; the loop condition stops at max,
        // so a max of zero or less returns nothing.
        List<H> out = new ArrayList<>();
        String n = norm(q); if (n.length() < 2) return out;
        List<H> l = bukhari(c); String[] norms = hadithNorm(c);
        for (int i = 0; i < norms.length && out.size() < max; i++)
            if (norms[i].contains(n)) out.add(l.get(i));
        return out;
    }

    /** فهرسة الأذكار المسطّح (فئة + عنصر) لأجل بحث موحّد */
    public static class AzHit { public int cat, item; public String catName, text, ref; }
    private static List<AzHit> azkarFlat;
    /**
     * Flattens categories into one list; cat and item are positions in azkar(c), so a hit can be
     * mapped back to its category and item.
     */
    public static synchronized List<AzHit> azkarFlat(Context c) {
        if (azkarFlat != null) return azkarFlat;
        List<AzHit> all = new ArrayList<>();
        List<DhikrCat> cats = azkar(c);
        for (int ci = 0; ci < cats.size(); ci++) {
            DhikrCat k = cats.get(ci);
            for (int ii = 0; ii < k.items.size(); ii++) {
                AzHit h = new AzHit(); h.cat = ci; h.item = ii; h.catName = k.name;
                h.text = k.items.get(ii).t; h.ref = k.items.get(ii).r; all.add(h);
            }
        }
        azkarFlat = all; return all;
    }
    private static String[] azkarNorm;
    /**
     * Parallel to azkarFlat: entry i is the normalized text of hit i, computed once.
     */
    public static synchronized String[] azkarNorm(Context c) {
        if (azkarNorm == null) {
            List<AzHit> l = azkarFlat(c);
            String[] n = new String[l.size()];
            for (int i = 0; i < l.size(); i++) n[i] = norm(l.get(i).text);
            azkarNorm = n;
        }
        return azkarNorm;
    }
    /** dhikr search over the flattened azkar list, up to max results */
    public static List<AzHit> searchAzkar(Context c, String q, int max) {
        // Works like searchHadith over the flattened azkar, returning hits in category then item
        // order, at most max.
        List<AzHit> out = new ArrayList<>();
        String n = norm(q); if (n.length() < 2) return out;
        List<AzHit> l = azkarFlat(c); String[] norms = azkarNorm(c);
        for (int i = 0; i < norms.length && out.size() < max; i++)
            if (norms[i].contains(n)) out.add(l.get(i));
        return out;
    }

    // ===== Audio: islamic.network uses the plain surah number (7.mp3), others a 3-digit one (007.mp3) =====
    public static String audioUrl(Moshaf m, int surah) {
        // A trailing slash is added when missing, so the file name never runs into the last path
        // segment.
        String s = m.server; if (!s.endsWith("/")) s += "/";
        // Surah 7 becomes "7" for a server whose address contains the checked host and "007" for
        // all others.
        String f = s.contains("islamic.network") ? String.valueOf(surah) : String.format(java.util.Locale.ROOT, "%03d", surah);
        return s + f + ".mp3";
    }

    // ===== per-ayah audio on everyayah.com by reciter id (pattern: surah, ayah) =====
    private static final java.util.Map<Integer, String> EVERYAYAH = new java.util.HashMap<>();
    static {
        // Reciter id to the folder name used in per-ayah audio addresses; ids not listed have no
        // per-ayah audio.
        EVERYAYAH.put(1,  "Ibrahim_Akhdar_32kbps");
        EVERYAYAH.put(4,  "Abu_Bakr_Ash-Shaatree_128kbps");
        EVERYAYAH.put(5,  "Ahmed_ibn_Ali_al-Ajamy_128kbps_ketaballah.net");
        EVERYAYAH.put(30, "Ghamadi_40kbps");
        EVERYAYAH.put(31, "Saood_ash-Shuraym_128kbps");
        EVERYAYAH.put(54, "Abdurrahmaan_As-Sudais_192kbps");
        EVERYAYAH.put(60, "Abdullah_Basfar_192kbps");
        EVERYAYAH.put(74, "Hudhaify_128kbps");
        EVERYAYAH.put(86, "Nasser_Alqatami_128kbps");
        EVERYAYAH.put(92, "Yasser_Ad-Dussary_128kbps");
        EVERYAYAH.put(102,"MaherAlMuaiqly128kbps");
        EVERYAYAH.put(109,"Muhammad_Ayyoub_128kbps");
        EVERYAYAH.put(112,"Minshawy_Murattal_128kbps");
        EVERYAYAH.put(118,"Husary_128kbps");
        EVERYAYAH.put(123,"Alafasy_128kbps");
        EVERYAYAH.put(21203, "Ayman_Sowaid_64kbps");
    }
    /**
     * Returns a format string with two three-digit fields, surah then ayah, so surah 2 ayah 255
     * fills in as "002255.mp3"; null means the reciter is not mapped.
     */
    public static String everyayahPattern(int reciterId) { String f = EVERYAYAH.get(reciterId); return f == null ? null : "https://everyayah.com/data/" + f + "/%03d%03d.mp3"; }

    // ===== المقرئون المفضلون في الصوت =====
    private static final String FAV_KEY = "rec_fav"; // مجموعة أرقام المقرئين نصوصًا Set<String>
    /**
     * Returns a fresh copy, because the set held by SharedPreferences must not be changed in
     * place; any error yields an empty set.
     */
    public static java.util.Set<String> favReciters(Context c) {
        try { java.util.Set<String> s = prefs(c).getStringSet(FAV_KEY, null);
            return s == null ? new java.util.HashSet<String>() : new java.util.HashSet<>(s);
        } catch (Throwable e) { return new java.util.HashSet<String>(); }
    }
    /**
     * Ids are stored as decimal strings, so the int is converted before the lookup.
     */
    public static boolean isFavReciter(Context c, int id) { return favReciters(c).contains(String.valueOf(id)); }
    public static void toggleFavReciter(Context c, int id) {
        try { java.util.Set<String> s = favReciters(c); String k = String.valueOf(id);
            // remove returns false when the id was absent, so one call adds a missing id or
            // removes a present one.
            if (!s.remove(k)) s.add(k);
            // Writes the new set object back; apply() saves it asynchronously.
            prefs(c).edit().putStringSet(FAV_KEY, s).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Every preference read goes through here, so both migrations run before any caller sees the
     * stored values. Each is guarded by its own flag and runs at most once per install.
     */
    public static SharedPreferences prefs(Context c) {
        SharedPreferences sp = c.getSharedPreferences("belnetor", Context.MODE_PRIVATE);
        // First migration: each stored voice index of 1 or more goes up by one, and 0 is left
        // alone.
        if (!sp.getBoolean("adhan_voices_v2", false)) {
            // ترقية لمرة واحدة: كلّ فهرس صوت محفوظ ≥1 يُزاح بمقدار واحد
            String[] keys = {"adhan_voice", "adhan_voice_0", "adhan_voice_1",
                "adhan_voice_2", "adhan_voice_3", "adhan_voice_4"};
            android.content.SharedPreferences.Editor ed = sp.edit();
            // Only keys already present are touched, so no voice key is created by this pass.
            for (String k : keys) if (sp.contains(k)) {
                int v = sp.getInt(k, 0); if (v >= 1) ed.putInt(k, v + 1);
            }
            ed.putBoolean("adhan_voices_v2", true).apply();
        }
        // apply() updates the in-memory values at once, so this pass sees the first one's results;
        // a stored 1 becomes 2 there and then 3 here, while a stored 0 stays 0.
        if (!sp.getBoolean("adhan_voices_v3", false)) {
            String[] keys = {"adhan_voice", "adhan_voice_0", "adhan_voice_1",
                "adhan_voice_2", "adhan_voice_3", "adhan_voice_4"};
            android.content.SharedPreferences.Editor ed = sp.edit();
            // ترقية لمرة واحدة: كلّ فهرس صوت محفوظ ≥2 يُزاح بمقدار واحد
            for (String k : keys) if (sp.contains(k)) {
                // Second migration: only indexes of 2 or more move up.
                int v = sp.getInt(k, 0); if (v >= 2) ed.putInt(k, v + 1);
            }
            // من لم يختَر صوتًا قطّ يعود إلى الافتراضي (2) وتُحذف أصواته لكل صلاة،
            // من اختار أيّ صوت لا يُمسّ اختياره
            if (!sp.getBoolean("adhan_voice_chosen", false)) {
                // Users who never picked a voice get the general voice reset to 2 and their
                // per-prayer overrides removed, whatever the shifts above wrote.
                ed.putInt(keys[0], 2);
                for (int i = 1; i < keys.length; i++) ed.remove(keys[i]);
            }
            // The flag goes into the same editor, so the shifts and the flag are applied together.
            ed.putBoolean("adhan_voices_v3", true).apply();
        }
        return sp;
    }

    /** طبّع نصاً عربياً للبحث: تشكيل + بديلات هجائية */
    public static String norm(String s) {
        // Null gives an empty string, so callers can test length without a null check.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Drops Quranic signs, harakat, superscript alif, annotation marks, tatweel,
            // zero-width joiners, direction marks and the byte-order mark.
            if ((c >= 0x0610 && c <= 0x061A) || (c >= 0x064B && c <= 0x065F) || c == 0x0670
                || (c >= 0x06D6 && c <= 0x06ED) || c == 0x0640 || c == 0x200C || c == 0x200D
                || c == 0x200E || c == 0x200F || c == 0xFEFF) continue;
            switch (c) {
                // Spelling variants fold to one letter, so "إِلَى" normalizes to "الي" and matches
                // a query typed without hamza or diacritics.
                case 'أ': case 'إ': case 'آ': case 0x0671: case 0x0672: case 0x0673: c = 'ا'; break;
                case 'ة': c = 'ه'; break;
                case 'ى': case 'ئ': c = 'ي'; break;
                case 'ؤ': c = 'و'; break;
                default: break;
            }
            b.append(c);
        }
        // Whitespace runs collapse to one space after trimming, so spacing differences between
        // query and text do not block a match.
        return b.toString().trim().replaceAll("\\s+", " ");
    }

    // ===== مشاركة التطبيق =====
    public static final String SHARE_LINK = "https://app-download.example/";
    /**
     * Builds the share message by appending SHARE_LINK after a line break.
     */
    public static String shareText() {
        return "سَكِينَة — رفيقك اليومي للقرآن والذكر. حمّلها من هنا:\n" + SHARE_LINK;
    }
}
