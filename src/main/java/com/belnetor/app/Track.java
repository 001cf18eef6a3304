/*
 * Keeps daily activity counts in shared preferences, using keys that end with the day as
 * yyyy-MM-dd. Items that count once per day go into a comma-joined id set, and open-ended reads go
 * into an integer tally. on() adds the two for any day, and stars() compares today's total with
 * the type's target. prune() deletes keys whose day part is older than the cutoff.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Day-by-day usage tracker + rating. Each content area counts what the user
 * actually finished today, against a modest daily target, from which a 1–5 star
 * rating is derived. Counts are kept per calendar day so history accrues.
 *
 * Keys: "tr_seen_<type>_<day>" = comma-joined unique ids completed that day,
 *       "tr_count_<type>_<day>" = int tally for open-ended reads.
 */
public class Track {

    /**
     * These values are put into preference keys, so changing one loses the history stored under
     * the old name.
     */
    public static final String QURAN = "quran", HADITH = "hadith", ADHKAR = "adhkar", TASBIH = "tasbih", SALAH = "salah";

    public static final int TARGET_QURAN = 10;   // pages a day
    public static final int TARGET_HADITH = 5;   // hadith a day
    public static final int TARGET_ADHKAR = 10;  // adhkar a day
    public static final int TARGET_TASBIH = 100; // total tasbih
    public static final int TARGET_SALAH = 5;    // prayers kept

    static String day() { return day(0); }
    /**
     * Uses the device's default time zone. Locale.ROOT keeps ASCII digits, so the keys always sort
     * in date order. The L suffix keeps agoDays times a day's millis in long arithmetic, with no
     * int overflow.
     */
    static String day(int agoDays) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                .format(new Date(System.currentTimeMillis() - agoDays * 86400000L));
    }

    private static SharedPreferences prefs(Context c) { return Data.prefs(c); }

    /** Records a discrete item id as done today; each id counts once per day. */
    public static void seen(Context c, String type, String id) {
        SharedPreferences p = prefs(c);
        String key = "tr_seen_" + type + "_" + day();
        String csv = p.getString(key, "");
        Set<String> set = new LinkedHashSet<>();
        if (csv.length() > 0) for (String s : csv.split(",")) if (s.length() > 0) set.add(s);
        if (set.contains(id)) return;
        set.add(id);
        StringBuilder sb = new StringBuilder();
        for (String s : set) { if (sb.length() > 0) sb.append(','); sb.append(s); }
        p.edit().putString(key, sb.toString()).apply();
    }

    /* ---- salah: per-day toggle set ---- */

    public static boolean hasSalah(Context c, String id) {
        String csv = prefs(c).getString("tr_seen_salah_" + day(), "");
        for (String s : csv.split(","))
            if (s.equals(id)) return true;
        return false;
    }

    /**
     * Prayers share the "tr_seen_salah_" set, so on(c, SALAH, …) counts the prayers currently
     * toggled on.
     */
    public static void toggleSalah(Context c, String id) {
        SharedPreferences p = prefs(c);
        String key = "tr_seen_salah_" + day();
        String csv = p.getString(key, "");
        Set<String> set = new LinkedHashSet<>();
        if (csv.length() > 0) for (String s : csv.split(",")) if (s.length() > 0) set.add(s);
        if (set.contains(id)) set.remove(id); else set.add(id);
        StringBuilder sb = new StringBuilder();
        for (String s : set) { if (sb.length() > 0) sb.append(','); sb.append(s); }
        p.edit().putString(key, sb.toString()).apply();
    }

    /** Open-ended reads: adds n to today's tally for the type. */
    public static void add(Context c, String type, int n) {
        SharedPreferences p = prefs(c);
        String k = "tr_count_" + type + "_" + day();
        p.edit().putInt(k, p.getInt(k, 0) + n).apply();
    }

    public static int today(Context c, String type) { return on(c, type, 0); }

    /** Count for a day: unique ids seen that day plus that day's tally. */
    public static int on(Context c, String type, int agoDays) {
        SharedPreferences p = prefs(c);
        String d = day(agoDays);
        String csv = p.getString("tr_seen_" + type + "_" + d, "");
        int seen = 0;
        if (csv.length() > 0)
            for (String s : csv.split(",")) if (s.length() > 0) seen++;
        return seen + p.getInt("tr_count_" + type + "_" + d, 0);
    }

    public static int target(String type) {
        switch (type) {
            case QURAN:  return TARGET_QURAN;
            case HADITH: return TARGET_HADITH;
            case ADHKAR: return TARGET_ADHKAR;
            case TASBIH: return TARGET_TASBIH;
            case SALAH:  return TARGET_SALAH;
        }
        // Any other type gets a target of 5.
        return 5;
    }

    /** 1–5 stars given today's progress vs target. */
    public static int stars(Context c, String type) {
        int t = target(type), v = today(c, type);
        if (v <= 0) return 0;
        return Math.min(5, (int) Math.ceil(5.0 * v / t));
    }

    public static String label(String type) {
        switch (type) {
            case QURAN:  return "القرآن";
            case ADHKAR: return "الأذكار";
            case TASBIH: return "التسبيح";
            case SALAH:  return "الصلوات";
            default:     return "الحديث";
        }
    }
    public static String unit(String type) {
        switch (type) {
            case QURAN:  return "صفحة";
            case ADHKAR: return "ذكر";
            case TASBIH: return "تسبيحة";
            case SALAH:  return "صلاة";
            default:     return "حديث";
        }
    }

    /** Drop day-keyed entries older than 31 days so prefs don't grow forever. */
    public static void prune(Context c) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor ed = p.edit();
        String cutoff = day(31);
        for (String k : p.getAll().keySet()) {
            if (!k.startsWith("tr_")) continue;
            // trailing 10-char yyyy-MM-dd
            int u = k.lastIndexOf('_');
            if (u < 0) continue;
            String dpart = k.substring(u + 1);
            if (dpart.length() != 10) continue;
            // A plain string compare works because yyyy-MM-dd text sorts in date order. Keys
            // exactly 31 days old are kept.
            if (dpart.compareTo(cutoff) < 0) ed.remove(k);
        }
        ed.apply();
    }
}
