/*
 * Stores the adhan and salawat volume levels as integer percents in Data's preferences, under
 * "vol_" plus the channel name; they default to 100 and are clamped to 0..100 on both read and
 * write.
 */
package com.belnetor.app;

import android.content.Context;

/**
 * مستويات الصوت للأذان والصلاة على النبي، بالمئة من ٠ لـ ١٠٠.
 */
public class Levels {

    public static final String ADHAN = "adhan";
    public static final String SALAWAT = "salawat";

    /** كام في المية من الحد الأقصى، من ٠ لـ ١٠٠. */
    public static int percent(Context c, String which) {
        return clamp(Data.prefs(c).getInt("vol_" + which, 100));
    }

    public static float of(Context c, String which) {
        // Scales the percent to 0..1, so 75 gives 0.75.
        return percent(c, which) / 100f;
    }

    public static void set(Context c, String which, int pct) {
        Data.prefs(c).edit().putInt("vol_" + which, clamp(pct)).apply();
    }

    private static int clamp(int v) {
        if (v < 0) return 0;
        if (v > 100) return 100;
        return v;
    }
}
