/*
 * Static accessors over Data.prefs store the settings of a timed salawat playback: an on/off flag
 * that defaults to off, an interval in minutes that defaults to 10, and the path of a custom
 * recording. When no usable recording exists, DEFAULT_ASSET names the bundled audio. sourceLabel
 * reports which of the two applies.
 */
package com.belnetor.app;

import android.content.Context;

import java.io.File;

public class Salawat {
    public static final String DEFAULT_ASSET = "audio/salawat_default.ogg";

    public static boolean enabled(Context c) { return Data.prefs(c).getBoolean("salawat_on", false); }
    public static void setEnabled(Context c, boolean v) { Data.prefs(c).edit().putBoolean("salawat_on", v).apply(); }

    // Interval in minutes, defaults to 10.
    public static int minutes(Context c) { return Data.prefs(c).getInt("salawat_min", 10); }
    /**
     * No range check is made, so zero or negative values are stored as given.
     */
    public static void setMinutes(Context c, int m) { Data.prefs(c).edit().putInt("salawat_min", m).apply(); }

    // Custom recording if one is set, exists and is larger than 1000 bytes, else null (default asset).
    public static File userFile(Context c) {
        String p = Data.prefs(c).getString("salawat_file", "");
        // An empty stored path means no recording, and setUserFile(null) writes exactly that.
        if (p == null || p.length() == 0) return null;
        File f = new File(p);
        return f.exists() && f.length() > 1000 ? f : null;
    }
    public static void setUserFile(Context c, String path) {
        Data.prefs(c).edit().putString("salawat_file", path == null ? "" : path).apply();
    }

    /**
     * This uses the same userFile test, so a saved path to a deleted or tiny file still shows the
     * default label.
     */
    public static String sourceLabel(Context c) {
        return userFile(c) != null ? "تسجيلك الخاص" : "الصوت الافتراضي";
    }
}
