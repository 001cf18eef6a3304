/*
 * Computes the six daily prayer times (Fajr, sunrise, Dhuhr, Asr, Maghrib, Isha) offline from date
 * and coordinates, and holds the related user settings: calculation method, daylight-saving mode,
 * adhan voice choice, per-prayer enable flags and minute offsets, all read through Data.prefs.
 * compute turns the sun's declination and equation of time into decimal local hours, adjusted
 * applies the stored per-prayer minute offsets, resolve falls back to PrayerNet.cached when the
 * computed times are unusable, and fmt renders any result as 12-hour Arabic text. The static DST
 * field is shared state: compute reads it, so loadDst (or setDstMode) must run first or the
 * automatic mode 0 is used.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * PrayerCalc — محاسب مواقيت الصلاة مستقل عن الإنترنت.
 *
 * الخوارزمية:
 *  - زاوية الشمس الحقيقية (−0.833° مع عدسة الشمس)
 *  - زاوية العشاء حسب الطريقة (أو دقائق بعد المغرب)
 *  - زاوية الفجر حسب الطريقة
 *  - حساب العصر: ظل المثل (ظل=1×)
 *
 * احتساب الفارق الزمني (DST):
 *  نستخدم TimeZone.getDefault() لاحتساب فارق التوقيت لمنطقة الجهاز،
 *  مع إمكانية إجبار الساعة الصيفية أو إيقافها من الإعدادات.
 */
public class PrayerCalc {

    /* ═══════════════════════════════════════════════════════════
       طرق الحساب
       كل طريقة: {اسم، زاوية_الفجر، زاوية_العشاء، دقائق_العشاء}
       إذا كانت دقائق_العشاء أكبر من صفر تُضاف بعد المغرب بدل زاوية_العشاء
       ═══════════════════════════════════════════════════════════ */
    public static final String[][] METHODS = {
        // الاسم                          fajr  ishaAngle  ishaMin
        {"الهيئة المصرية العامة للمسح",    "19.5", "17.5",  "0"},
        {"جامعة أم القرى - مكة",            "18.5", "0",     "90"},
        {"رابطة العالم الإسلامي",           "18",   "17",    "0"},
        {"الجمعية الإسلامية بأمريكا الشمالية", "15", "15",   "0"},
        {"جامعة العلوم الإسلامية - كراتشي", "18",   "18",    "0"},
        {"جامعة الخليج",                    "19.5", "0",     "90"},
        {"ديانة تركيا",                     "18",   "17",    "0"},

    };

    /** اسم الطريقة بالاسم العربي */
    public static String methodName(int index) {
        // Any out-of-range index, including one saved for a method that no longer exists, falls
        // back to the first row rather than throwing.
        if (index < 0 || index >= METHODS.length) index = 0;
        return METHODS[index][0];
    }

    /** الطريقة الحالية من الإعدادات */
    public static int method(SharedPreferences p) {
        // The stored int is a row index into METHODS, so reordering that table silently changes
        // which method a saved setting means.
        return p.getInt("method", 0); // 0 = المصرية العامة (افتراضي)
    }

    /* ── الساعة الصيفية التلقائية ── */
    // 0 = تلقائي، 1 = إجبار (دائماً)، 2 = إيقاف (دائماً)
    public static int DST = 0;

    /** تحميل إعداد الساعة الصيفية من التخزين المحلي */
    public static void loadDst(Context ctx) {
        // Only the exact strings "on" and "off" map to modes 1 and 2, so a missing key or any
        // other stored text yields automatic mode 0.
        String s = Data.prefs(ctx).getString("dst", "auto");
        DST = "on".equals(s) ? 1 : ("off".equals(s) ? 2 : 0);
    }

    /** نص إعداد الساعة الصيفية للعرض */
    public static String dstMode(Context ctx) {
        return Data.prefs(ctx).getString("dst", "auto");
    }

    public static void setDstMode(Context ctx, String mode) {
        // The preference is written first and loadDst then refreshes the static DST field, so the
        // next compute call uses the new mode without a restart.
        Data.prefs(ctx).edit().putString("dst", mode).apply();
        loadDst(ctx);
    }

    /** وصف إعداد الساعة الصيفية بالعربي */
    public static String dstLabel(Context ctx) {
        // Mirrors loadDst: every value other than "on" or "off" is described as automatic.
        String m = dstMode(ctx);
        if ("on".equals(m)) return "تشغيل — ساعة صيفية دائمًا";
        if ("off".equals(m)) return "إيقاف — بدون ساعة صيفية";
        return "تلقائي — يتبع إعدادات الجهاز";
    }

    /* ═══════════════════════════════════════════════════════════
       اختيار نغمة الأذان (8 أذانات)
       ═══════════════════════════════════════════════════════════ */
    // أسماء النغمات المعروضة
    public static final String[] VOICE_NAMES = {
        "أذان هادئ",
        "أذان عمر السيد",
        "أذان الشيخ محمد رفعت",
        "أذان المسجد النبوي",
        "أذان قصير",
        "أذان الشيخ صباح فخري",
        "أذان الحرم المكي",
        "أذان الشيخ عبد الباسط عبد الصمد"
    };
    /**
     * Index into both VOICE_NAMES and VOICE_ASSETS; both tables must stay in the same order for
     * name and audio file to match.
     */
    public static final int DEFAULT_VOICE = 2; // أذان محمد رفعت

    /** التسمية مختصرة للعرض في الإعدادات (بدون التعليق بين قوسين) */
    public static String voiceLabel(int index) {
        String full = voiceName(index);
        // Removes a parenthesised part and the whitespace before it, e.g. "X (Y)" becomes "X";
        // names without parentheses come back unchanged.
        return full.replaceAll("\\s*\\([^)]*\\)", "").trim();
    }

    /** اسم أذان ثابت بالفهرس (الأول لو الفهرس خارج النطاق) */
    public static String voiceName(int index) {
        if (index >= 0 && index < VOICE_NAMES.length) return VOICE_NAMES[index];
        return VOICE_NAMES[0];
    }

    /** كل الأسماء: الثابتة + المخصصة (للقائمة المنسدلة) */
    public static String[] voiceNames(android.content.Context ctx) {
        // Fixed voices occupy indexes 0 to VOICE_NAMES.length-1 and custom items follow, so custom
        // item i appears at VOICE_NAMES.length + i, the same numbering voiceName(ctx, index)
        // expects.
        List<CustomAdhan.Item> customList = CustomAdhan.list(ctx);
        String[] all = new String[VOICE_NAMES.length + customList.size()];
        for (int i = 0; i < VOICE_NAMES.length; i++) all[i] = VOICE_NAMES[i];
        for (int i = 0; i < customList.size(); i++) {
            all[VOICE_NAMES.length + i] = customList.get(i).name;
        }
        return all;
    }

    /** اسم أذان يفهم الفهرس الثابت وفهارس الأذانات المخصصة بعدها */
    public static String voiceName(android.content.Context ctx, int index) {
        if (index >= 0 && index < VOICE_NAMES.length) return VOICE_NAMES[index];
        // Every index outside the fixed range, including negative ones, is passed to
        // CustomAdhan.nameAt unchanged.
        return CustomAdhan.nameAt(ctx, index);
    }

    /** تسمية مختصرة لأذان واحد */
    public static String voiceLabel(android.content.Context ctx, int index) {
        String full = voiceName(ctx, index);
        return full.replaceAll("\\s*\\([^)]*\\)", "").trim();
    }

    /** أذان صلاة معينة (لو dhuhr مثلاً يستخدم adhan_voice_2) */
    public static int voiceFor(android.content.Context ctx, int pIdx) {
        // Two-level lookup: the per-prayer key "adhan_voice_" + pIdx defaults to the global
        // "adhan_voice" value, which itself defaults to DEFAULT_VOICE; a negative pIdx skips the
        // per-prayer key.
        int def = Data.prefs(ctx).getInt("adhan_voice", DEFAULT_VOICE);
        if (pIdx < 0) return def;
        return Data.prefs(ctx).getInt("adhan_voice_" + pIdx, def);
    }

    /** الأذان البديل. افتراضيًا: أذان المسجد النبوي. */
    public static int fallbackVoice() {
        // Scans by name from index 1, so with the current table it returns 3; if renaming removes
        // that text it returns 0.
        for (int i = 1; i < VOICE_NAMES.length; i++) {
            if (VOICE_NAMES[i].contains("المسجد النبوي")) return i;
        }
        return 0;
    }

    public static String fallbackName() {
        return voiceName(fallbackVoice());
    }

    /** ملف الأذان (asset) */
    public static final String[] VOICE_ASSETS = {
        "audio/adhan_noor_1.ogg",     // 0 هادئ
        "audio/adhan_omar.m4a",       // 1 عمر
        "audio/adhan_rafat.mp3",      // 2 رفعت
        "audio/adhan_noor_2.ogg",     // 3 النبوي
        "audio/adhan_noor_3.ogg",     // 4 قصير
        "audio/adhan_noor_4.mp3",     // 5 صباح فخري
        "audio/adhan_makkah.m4a",     // 6 الحرم
        "audio/adhan_baset.m4a"       // 7 عبد الباسط
    };

    public static String voiceAsset(int index) {
        // Only fixed voices have assets here; custom indexes (8 and above) and negatives all map
        // to the first file.
        if (index < 0 || index >= VOICE_ASSETS.length) index = 0;
        return VOICE_ASSETS[index];
    }

    /** هل أذان صلاة معينة مفعل (للتنبيه أو الأذان) */
    public static boolean adhanFor(android.content.Context ctx, int pIdx) {
        // Defaults to true, so every prayer is enabled until it has been explicitly switched off.
        return Data.prefs(ctx).getBoolean("adhan_prayer_" + pIdx, true);
    }

    public static void setAdhanFor(android.content.Context ctx, int pIdx, boolean v) {
        Data.prefs(ctx).edit().putBoolean("adhan_prayer_" + pIdx, v).apply();
    }

    /* ═══════════════════════════════════════════════════════════
       مدن مصر الرئيسية مع إحداثياتها
       ═══════════════════════════════════════════════════════════ */
    public static final Map<String, double[]> CITIES = new LinkedHashMap<String, double[]>();
    static {
        // القاهرة الكبرى
        CITIES.put("القاهرة",               new double[]{30.0444, 31.2357});
        // CITIES is a LinkedHashMap so insertion order is kept for display; each value is
        // {latitude, longitude} in degrees, positive north and east as compute expects.
        CITIES.put("الجيزة",                new double[]{30.0131, 31.2089});
        // الإسكندرية والساحل الشمالي
        CITIES.put("الإسكندرية",            new double[]{31.2001, 29.9187});
        CITIES.put("الزقازيق",              new double[]{30.5877, 31.5020});
        // الشرقية والدلتا
        CITIES.put("الشرقية - بلبيس",       new double[]{30.4204, 31.5622});
        CITIES.put("الشرقية - العاشر من رمضان", new double[]{30.2965, 31.7430});
        CITIES.put("المنصورة",              new double[]{31.0409, 31.3785});
        CITIES.put("طنطا",                  new double[]{30.7865, 31.0004});
        CITIES.put("المنوفية - شبين الكوم", new double[]{30.5527, 31.0101});
        CITIES.put("بنها",                  new double[]{30.4661, 31.1836});
        CITIES.put("دمياط",                 new double[]{31.4175, 31.8144});
        // القناة
        CITIES.put("بورسعيد",               new double[]{31.2653, 32.3019});
        CITIES.put("الإسماعيلية",           new double[]{30.5965, 32.2715});
        CITIES.put("السويس",                new double[]{29.9668, 32.5498});
        // الدلتا والجنوب
        CITIES.put("كفر الشيخ",             new double[]{31.1107, 30.9388});
        CITIES.put("الفيوم",                new double[]{29.3084, 30.8428});
        CITIES.put("بني سويف",              new double[]{29.0661, 31.0994});
        CITIES.put("المنيا",                new double[]{28.1099, 30.7503});
        CITIES.put("أسيوط",                 new double[]{27.1809, 31.1837});
        CITIES.put("سوهاج",                 new double[]{26.5560, 31.6948});
        // الصعيد
        CITIES.put("قنا",                   new double[]{26.1551, 32.7160});
        CITIES.put("الأقصر",                new double[]{25.6872, 32.6396});
        CITIES.put("أسوان",                 new double[]{24.0889, 32.8998});
        // الساحل الشمالي الغربي
        CITIES.put("مطروح",                 new double[]{31.3543, 27.2373});
        // الصحراء الشرقية
        CITIES.put("الغردقة",               new double[]{27.2579, 33.8116});
        CITIES.put("شرم الشيخ",             new double[]{27.9158, 34.3299});
        // مدن مقدسة مهمة
        CITIES.put("مكة المكرمة",           new double[]{21.4225, 39.8262});
        CITIES.put("المدينة المنورة",       new double[]{24.4686, 39.6142});
    }

    /* ── أسماء الصلوات ── */
    public static final String[] NAMES = {
        "الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"
    };

    /** نتيجة الحساب: الفجر/الشروق/الظهر/العصر/المغرب/العشاء (بعدد عشري) */
    public static class Times {
        /**
         * All fields are decimal hours in device local time, e.g. 13.5 means 13:30; a field is NaN
         * when the sun never reaches the required angle.
         */
        public double fajr, sunrise, dhuhr, asr, maghrib, isha;
    }

    /* ═══════════════════════════════════════════════════════════
       حساب أساسي
       ═══════════════════════════════════════════════════════════ */
    private static double julian(int y, int m, int d) {
        // January and February are treated as months 13 and 14 of the previous year, and b applies
        // the Gregorian correction; e.g. 2000-01-01 gives 2451544.5, midnight at the start of that
        // day.
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0);
        double b = 2 - a + Math.floor(a / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    private static double rad(double deg) { return deg * Math.PI / 180.0; }
    private static double deg(double rad) { return rad * 180.0 / Math.PI; }

    /**
     * Java's % keeps the dividend's sign, so a negative remainder is shifted up, e.g. -30 becomes
     * 330; fixHour does the same within 24.
     */
    private static double fixAngle(double a) { a = a % 360.0; return a < 0 ? a + 360.0 : a; }
    private static double fixHour(double h)  { h = h % 24.0; return h < 0 ? h + 24.0 : h; }

    /**
     * يحسب الشمس: الميل (dec) ومعادلة الوقت (eqt) ليوم معين (JD).
     */
    private static double[] sunPosition(double jd) {
        // d counts days from the J2000 epoch; g and q are the sun's mean anomaly and mean
        // longitude, L its ecliptic longitude and e the obliquity, all in degrees.
        double d = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * d);
        double q = fixAngle(280.459 + 0.98564736 * d);
        double L = fixAngle(q + 1.915 * Math.sin(rad(g)) + 0.020 * Math.sin(rad(2 * g)));
        double e = 23.439 - 0.00000036 * d;
        double dec = deg(Math.asin(Math.sin(rad(e)) * Math.sin(rad(L))));
        double ra = deg(Math.atan2(Math.cos(rad(e)) * Math.sin(rad(L)), Math.cos(rad(L))));
        // Equation of time in hours: mean longitude minus right ascension, both divided by 15
        // degrees per hour.
        double eqt = q / 15.0 - fixHour(ra / 15.0);
        return new double[]{dec, eqt};
    }

    /** توقيت الظهر (محلي عشري). */
    private static double midDay(double jd, double lng) {
        // The equation of time is sampled half a day after jd, shifted by the longitude fraction;
        // 12 - eqt is solar noon in hours before compute adds its clock offset.
        double eqt = sunPosition(jd + 0.5 - lng / 360.0)[1];
        return fixHour(12.0 - eqt);
    }

    /**
     * يحسب توقيت الصلاة بناءً على زاوية الشمس.
     * @param before true لو الوقت قبل الظهر (فجر/شروق)، false لمسائي.
     */
    private static double hourAngleTime(double jd, double lat, double lng, double angle, boolean before) {
        double dec = sunPosition(jd)[0];
        double noon = midDay(jd, lng);
        // Standard hour-angle relation: angle is depth below the horizon in degrees, so 18 means
        // the sun 18 degrees down, and a negative angle means above the horizon.
        double cosH = (-Math.sin(rad(angle)) - Math.sin(rad(dec)) * Math.sin(rad(lat)))
                / (Math.cos(rad(dec)) * Math.cos(rad(lat)));
        // في المناطق القطبية قد لا تبلغ الشمس الزاوية المطلوبة فنُرجع NaN.
        if (cosH > 1.0 || cosH < -1.0) return Double.NaN;
        // The hour angle in degrees is divided by 15 to get hours from noon; e.g. H = 6.5 with
        // noon 11.9 gives 5.4 for a morning event and 18.4 for an evening one.
        double H = deg(Math.acos(cosH)) / 15.0;
        return before ? noon - H : noon + H;
    }

    /**
     * يحسب العصر.
     * @param factor أصل الظل لحساب العصر: 1 للشفعية، 2 للحنفية.
     * الزاوية = −atan(1/(factor + tan(zenith_geom))) حيث zenith_geom = |lat − dec_sun|.
     */
    private static double asrTime(double jd, double lat, double lng, double factor) {
        double dec = sunPosition(jd)[0];
        // Noon shadow geometry: the sun's altitude at Asr is atan(1 / (factor + tan(|lat -
        // dec|))), the point where a shadow equals factor times the object plus its noon shadow.
        double zenithAngle = Math.abs(lat - dec);                  // زاوية سمت الشمس عند الظهر
        double asrAngle = Math.atan(1.0 / (factor + Math.tan(rad(zenithAngle))));
        // The altitude is negated because hourAngleTime takes depth below the horizon, and false
        // picks the afternoon side of noon.
        return hourAngleTime(jd, lat, lng, -deg(asrAngle), false);
    }

    /* ═══════════════════════════════════════════════════════════
       الدالة الرئيسية: يحسب مواقيت الصلاة
       @param lat   خط العرض (موجب شمالي)
       @param lng   خط الطول (موجب شرقي — مصر 26 إلى 35)
       @param methodIdx فهرس الطريقة (0 = المصرية العامة)
       @return Times بقيم عشرية (ساعات محلية عشرية)
       ═══════════════════════════════════════════════════════════ */
    public static Times compute(int year, int month, int day, double lat, double lng) {
        // Uses method index 0 and does not read the saved method preference.
        return compute(year, month, day, lat, lng, 0);
    }

    public static Times compute(int year, int month, int day, double lat, double lng, int methodIdx) {
        // ── اختيار معاملات الطريقة ──
        if (methodIdx < 0 || methodIdx >= METHODS.length) methodIdx = 0;
        // Parameters are parsed from the string table on every call; an ishaMinutes above zero
        // replaces the Isha angle entirely.
        double fajrAngle   = Double.parseDouble(METHODS[methodIdx][1]);
        double ishaAngle   = Double.parseDouble(METHODS[methodIdx][2]);
        double ishaMinutes = Double.parseDouble(METHODS[methodIdx][3]);
        Times t = new Times();

        // ── فارق التوقيت من منطقة الجهاز الزمنية حسب إعداد الساعة الصيفية ──
        TimeZone tz = TimeZone.getDefault();
        Calendar noonCal = Calendar.getInstance(tz);
        // Calendar months are zero-based, hence month - 1; noon of that date is the instant used
        // to ask the zone whether daylight saving applies.
        noonCal.set(year, month - 1, day, 12, 0, 0);
        double tzOffset;
        int dst = DST;
        // Mode 1 adds one hour to the raw offset in every season, mode 2 uses the raw offset only,
        // and mode 0 lets the zone's own rules decide for that date.
        if (dst == 1) {
            // إجبار على الساعة الصيفية دائماً +1 ساعة
            tzOffset = tz.getRawOffset() / 3600000.0 + 1.0;
        } else if (dst == 2) {
            // إيقاف إجباري — توقيت شتوي دائماً (بدون +1)
            tzOffset = tz.getRawOffset() / 3600000.0;
        } else {
            // تلقائي — يتبع إعدادات الجهاز (يكتشف الصيفي/الشتوي تلقائياً)
            tzOffset = tz.getOffset(noonCal.getTimeInMillis()) / 3600000.0;
        }

        // يوم جولياني عند منتصف الليل حسب خط الطول
        double jd = julian(year, month, day) - lng / 360.0;
        // Converts solar time at the given longitude into clock time; e.g. Cairo (31.2357 E) with
        // a +2 offset gives base = 2 - 2.0824, about -4.9 minutes.
        double base = tzOffset - lng / 15.0;

        // ── الفجر: زاوية تحت الأفق ──
        t.fajr = hourAngleTime(jd, lat, lng, fajrAngle, true) + base;
        // ── الشروق: -0.833° ──
        t.sunrise = hourAngleTime(jd, lat, lng, 0.833, true) + base;
        // ── الظهر: منتصف النهار ──
        t.dhuhr = midDay(jd, lng) + base;
        // ── العصر: ظل المثل ──
        t.asr = asrTime(jd, lat, lng, 1.0) + base;
        // ── المغرب: عند غروب الشمس -0.833° ──
        t.maghrib = hourAngleTime(jd, lat, lng, 0.833, false) + base;
        // ── العشاء ──
        if (ishaMinutes > 0) {
            // A fixed interval after sunset; e.g. the 90-minute methods put Isha at maghrib + 1.5,
            // and a NaN Maghrib makes Isha NaN too.
            t.isha = t.maghrib + ishaMinutes / 60.0;
        } else {
            t.isha = hourAngleTime(jd, lat, lng, ishaAngle, false) + base;
        }

        return t;
    }

    /* ═══════════════════════════════════════════════════════════
       تنسيق الوقت العشري إلى نص عربي (12 ساعة)
       مثال: 13.5 → "1:30 م"
       ═══════════════════════════════════════════════════════════ */
    public static String fmt(double hours) {
        // NaN, from a sun angle never reached, is shown as "--:--" instead of a time.
        if (Double.isNaN(hours)) return "--:--";
        // Values pushed past midnight by offsets wrap first, e.g. 24.25 becomes 0.25 and prints
        // "12:15 ص".
        hours = fixHour(hours);
        int h = (int) Math.floor(hours);
        int m = (int) Math.round((hours - h) * 60.0);
        // Rounding can produce 60 minutes, e.g. 5.9999 gives h = 5, m = 60, which is carried into
        // 6:00.
        if (m == 60) { m = 0; h = (h + 1) % 24; }
        String ap = h < 12 ? "ص" : "م";
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        return h12 + ":" + (m < 10 ? "0" : "") + m + " " + ap;
    }

    /* ═══════════════════════════════════════════════════════════
       التعديل اليدوي (دقائق) — يُضاف لكل وقت صلاة
       ═══════════════════════════════════════════════════════════ */
    public static int offset(android.content.Context ctx, int prayerIdx) {
        // prayerIdx follows the NAMES order, 0 for Fajr through 5 for Isha, matching the indexes
        // adjusted reads.
        return Data.prefs(ctx).getInt("prayer_off_" + prayerIdx, 0);
    }

    public static void setOffset(android.content.Context ctx, int prayerIdx, int minutes) {
        // Stored offsets are clamped to plus or minus 60 minutes, e.g. 90 is saved as 60.
        if (minutes < -60) minutes = -60;
        if (minutes > 60) minutes = 60;
        Data.prefs(ctx).edit().putInt("prayer_off_" + prayerIdx, minutes).apply();
    }

    public static Times adjusted(Times t, android.content.Context ctx) {
        Times out = new Times();
        // Builds a new Times so the input is not changed; each stored minute offset is divided by
        // 60 to add hours, e.g. +3 adds 0.05.
        out.fajr    = t.fajr + offset(ctx, 0) / 60.0;
        out.sunrise = t.sunrise + offset(ctx, 1) / 60.0;
        out.dhuhr   = t.dhuhr + offset(ctx, 2) / 60.0;
        out.asr     = t.asr + offset(ctx, 3) / 60.0;
        out.maghrib = t.maghrib + offset(ctx, 4) / 60.0;
        out.isha    = t.isha + offset(ctx, 5) / 60.0;
        return out;
    }

    /* ═══════════════════════════════════════════════════════════
       حل ذكي لمواقيت الصلاة: الحاسبة المحلية أولاً، والكاش
       كبديل آمن عند أي وقت شاذ.
       ═══════════════════════════════════════════════════════════ */
    public static Times resolve(android.content.Context ctx, int year, int month, int day,
                                double lat, double lng, int methodIdx) {
        // Any exception from compute is caught and treated like missing results, so resolve never
        // throws from the calculation.
        Times computed = null;
        try {
            computed = compute(year, month, day, lat, lng, methodIdx);
        } catch (Throwable ignored) {
            computed = null;
        }

        boolean needsFallback = computed == null;
        if (!needsFallback) {
            double[] values = ordered(computed);
            for (double value : values) {
                // One NaN or out-of-range field is enough to try the cache for the whole day.
                if (Double.isNaN(value) || value < 0 || value > 24) {
                    needsFallback = true;
                    break;
                }
            }
        }

        if (!needsFallback) return computed;

        Times cached = null;
        try {
            // The cache lookup uses the same date, coordinates and method; a failure there is
            // treated as no cached entry.
            cached = PrayerNet.cached(ctx, year, month, day, lat, lng, methodIdx);
        } catch (Throwable ignored) {
            cached = null;
        }
        if (cached == null) {
            // With no cached data the computed result is still returned as it is, and only when
            // both are missing does the caller get all-NaN times.
            if (computed != null) return computed;
            Times blank = new Times();
            blank.fajr = Double.NaN;
            blank.sunrise = Double.NaN;
            blank.dhuhr = Double.NaN;
            blank.asr = Double.NaN;
            blank.maghrib = Double.NaN;
            blank.isha = Double.NaN;
            return blank;
        }
        if (computed == null) return cached;
        // Only NaN fields are filled from the cache; fields that are present but outside 0 to 24
        // keep their computed values.
        if (Double.isNaN(computed.fajr)) computed.fajr = cached.fajr;
        if (Double.isNaN(computed.sunrise)) computed.sunrise = cached.sunrise;
        if (Double.isNaN(computed.dhuhr)) computed.dhuhr = cached.dhuhr;
        if (Double.isNaN(computed.asr)) computed.asr = cached.asr;
        if (Double.isNaN(computed.maghrib)) computed.maghrib = cached.maghrib;
        if (Double.isNaN(computed.isha)) computed.isha = cached.isha;
        return computed;
    }

    /** يُرجع مصفوفة الأوقات بالترتيب (فجر، شروق، ظهر، عصر، مغرب، عشاء). */
    public static double[] ordered(Times t) {
        // Order matches NAMES and the offset indexes, so position i always refers to the same
        // prayer.
        return new double[]{t.fajr, t.sunrise, t.dhuhr, t.asr, t.maghrib, t.isha};
    }
}
