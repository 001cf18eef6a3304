/*
 * Books one alarm at a time for the next prayer whose adhan is on; AdhanReceiver plays it and calls
 * schedule again, so the chain keeps going. Times come from the same chain the home screen uses
 * (resolve, then the user's offsets, then ordered) for today and, once today's are past, tomorrow.
 * Adhan index 0..4 (Fajr, Dhuhr, Asr, Maghrib, Isha) maps onto the six times, which include
 * sunrise. The alarm is exact when allowed and falls back to an inexact one like SalawatScheduler.
 */
package com.belnetor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * يجدول منبّه الأذان للصلاة الجاية اللي الأذان بتاعها شغال.
 */
public class PrayerScheduler {

    /** ترتيب الأذان (فجر، ظهر، عصر، مغرب، عشاء) ← ترتيبها في الأوقات الست. */
    static final int[] TIME_INDEX = {0, 2, 3, 4, 5};

    /** طلب ثابت: كل جدولة بتبدّل اللي قبلها، والإلغاء بيلاقيها. */
    private static PendingIntent pending(Context ctx, int idx) {
        return PendingIntent.getBroadcast(ctx, 5140,
                new Intent(ctx, AdhanReceiver.class).putExtra("idx", idx),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** المفتاح الرئيسي لصوت الأذان (افتراضيًا شغال). */
    public static boolean adhanMaster(Context ctx) {
        return Data.prefs(ctx).getBoolean("adhan_master", true);
    }

    public static void setAdhanMaster(Context ctx, boolean on) {
        Data.prefs(ctx).edit().putBoolean("adhan_master", on).apply();
        schedule(ctx);
    }

    /** الأذان شغال: المفتاح الرئيسي + «أي صلاة فيها أذان». */
    public static boolean enabled(Context ctx) {
        return adhanMaster(ctx) && Data.prefs(ctx).getBoolean("adhan_on", true);
    }

    /** الأوقات الست ليوم معين بعد تعديل المستخدم، بنفس حساب الرئيسية. */
    static double[] times(Context ctx, Calendar day) {
        PrayerCalc.loadDst(ctx);
        SharedPreferences prefs = Data.prefs(ctx);
        // Coordinates are stored as raw long bits, so they are read with getLong and converted
        // back with longBitsToDouble; the defaults are encoded the same way.
        double lat = Double.longBitsToDouble(prefs.getLong("lat", Double.doubleToRawLongBits(30.5877)));
        double lng = Double.longBitsToDouble(prefs.getLong("lng", Double.doubleToRawLongBits(31.5020)));
        // Calendar.MONTH is zero-based, hence the +1.
        return PrayerCalc.ordered(PrayerCalc.adjusted(PrayerCalc.resolve(ctx, day.get(Calendar.YEAR),
                day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), lat, lng,
                PrayerCalc.method(prefs)), ctx));
    }

    /** يجدول أذان الصلاة الجاية، أو يلغي لو الأذان مقفول. */
    public static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        if (!enabled(ctx)) { cancel(ctx); return; }

        long now = System.currentTimeMillis();
        long at = 0;
        int idx = -1;
        Calendar day = Calendar.getInstance();
        // النهارده، ولو كل الصلوات فاتت يبقى بكرة.
        for (int d = 0; d < 2 && idx < 0; d++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            double[] t = times(ctx, day);
            for (int i = 0; i < 5; i++) {
                double h = t[TIME_INDEX[i]];
                if (!PrayerCalc.adhanFor(ctx, i) || Double.isNaN(h)) continue;
                Calendar c = (Calendar) day.clone();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                c.add(Calendar.MINUTE, (int) Math.round(h * 60));
                if (c.getTimeInMillis() > now) { at = c.getTimeInMillis(); idx = i; break; }
            }
        }
        if (idx < 0) { cancel(ctx); return; }

        PendingIntent pi = pending(ctx, idx);
        boolean scheduled = false;
        if (SalawatScheduler.exactAllowed(ctx)) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                scheduled = true;
            } catch (Throwable ignored) { }
        }
        if (!scheduled) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); } catch (Throwable ignored) { }
        }
    }

    public static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pending(ctx, 0));
    }
}
