/*
 * Keeps a one-week backup of prayer times from api.aladhan.com, used by PrayerCalc.resolve only
 * when its own calculation fails. fetch (run by PrayerJobService) asks the monthly calendar of the
 * saved place and method for today and the next six days (two months when the week crosses one)
 * and stores those days' "timings" objects as JSON under net_week, with the place and method they
 * belong to. cached reads one day back as decimal hours, NaN for a missing field, and null when the
 * week holds nothing for that date, place or method. get is the plain GET the update check shares.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * نسخة احتياطية لأسبوع من مواقيت ألاذان أونلاين، تُستخدم فقط لو تعذّر الحساب على الجهاز.
 */
public class PrayerNet {

    private static final String KEY = "net_week";
    private static final String API = "https://api.aladhan.com/v1/calendar/%d/%d"
            + "?latitude=%s&longitude=%s&method=%d&timezonestring=%s";

    /** رقم الطريقة عند ألاذان لكل صف في PrayerCalc.METHODS بنفس الترتيب. */
    private static final int[] ALADHAN = {5, 4, 3, 2, 1, 8, 13};

    /** مواقيت يوم من الأسبوع المخزّن، أو null لو مش موجود لنفس المكان والطريقة. */
    public static PrayerCalc.Times cached(Context ctx, int y, int m, int d, double lat, double lng,
                                         int methodIdx) throws JSONException {
        JSONObject w = new JSONObject(Data.prefs(ctx).getString(KEY, "{}"));
        // About a kilometre of drift still counts as the same place.
        if (w.optInt("method", -1) != methodIdx || Math.abs(w.getDouble("lat") - lat) > 0.01
                || Math.abs(w.getDouble("lng") - lng) > 0.01) return null;
        JSONObject t = w.getJSONObject("days").optJSONObject(key(y, m, d));
        if (t == null) return null;
        PrayerCalc.Times out = new PrayerCalc.Times();
        out.fajr = hours(t, "Fajr");
        out.sunrise = hours(t, "Sunrise");
        out.dhuhr = hours(t, "Dhuhr");
        out.asr = hours(t, "Asr");
        out.maghrib = hours(t, "Maghrib");
        out.isha = hours(t, "Isha");
        return out;
    }

    /** يجيب أسبوع المواقيت (اليوم + ستة أيام) للمكان والطريقة المحفوظين ويخزّنه. */
    public static void fetch(Context ctx) throws Exception {
        SharedPreferences p = Data.prefs(ctx);
        double lat = Double.longBitsToDouble(p.getLong("lat", Double.doubleToRawLongBits(30.5877)));
        double lng = Double.longBitsToDouble(p.getLong("lng", Double.doubleToRawLongBits(31.5020)));
        int method = PrayerCalc.method(p);
        // Same fallback as PrayerCalc.compute for an index outside the table.
        int number = ALADHAN[method < 0 || method >= ALADHAN.length ? 0 : method];
        JSONObject week = new JSONObject();
        Calendar c = Calendar.getInstance();
        JSONArray month = null;
        int fetched = 0;
        for (int i = 0; i < 7; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1;
            if (m != fetched) {
                month = new JSONObject(get(String.format(Locale.ROOT, API, y, m, lat, lng, number,
                        Uri.encode(TimeZone.getDefault().getID())))).getJSONArray("data");
                fetched = m;
            }
            String key = key(y, m, c.get(Calendar.DAY_OF_MONTH));
            for (int j = 0; j < month.length(); j++) {
                JSONObject day = month.getJSONObject(j);
                if (key.equals(day.getJSONObject("date").getJSONObject("gregorian").getString("date")))
                    week.put(key, day.getJSONObject("timings"));
            }
        }
        p.edit().putString(KEY, new JSONObject().put("lat", lat).put("lng", lng)
                .put("method", method).put("days", week).toString()).apply();
    }

    /** GET بسيط يرجّع النص كله؛ أي رد غير ناجح يرمي استثناء. */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            // getInputStream throws for a 4xx or 5xx status.
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384]; int n;
            while ((n = in.read(chunk)) != -1) bo.write(chunk, 0, n);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** The date as aladhan writes it in date.gregorian.date, e.g. "05-03-2025". */
    private static String key(int y, int m, int d) {
        return String.format(Locale.ROOT, "%02d-%02d-%04d", d, m, y);
    }

    /** "05:01 (EET)" gives 5.0167; an absent field gives NaN, and an unreadable one throws. */
    private static double hours(JSONObject t, String name) {
        String[] hm = t.optString(name).split(" ")[0].split(":");
        if (hm.length < 2) return Double.NaN;
        return Integer.parseInt(hm[0]) + Integer.parseInt(hm[1]) / 60.0;
    }
}
