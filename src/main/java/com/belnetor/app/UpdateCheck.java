/*
 * Checks for a newer release. newer fetches the small JSON manifest version.json beside
 * Data.SHARE_LINK, {"code":13,"name":"2.1","notes":"...","url":"..."} (all but code optional),
 * stores it under update_info and returns it when its code is above the installed one; cached reads
 * the stored manifest back whatever its code. The periodic check is job UPDATE of PrayerJobService
 * (scheduleJob); schedule keeps a daily alarm on BootReceiver, which re-arms that job and the other
 * scheduled work should the system have dropped them.
 */
package com.belnetor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * فحص التحديثات من ملف صغير بجوار رابط التحميل.
 */
public class UpdateCheck {

    public static final String MANIFEST = Data.SHARE_LINK + "version.json";
    private static final String KEY = "update_info";

    /** إصدار من الملف؛ النصوص فاضية لو مش موجودة، مش null. */
    public static class Info {
        public int code;
        public String name, notes, url;

        Info(JSONObject o) {
            code = o.optInt("code");
            name = o.optString("name");
            notes = o.optString("notes");
            url = o.optString("url");
        }
    }

    /** آخر ملف اتجاب، أو null لو لسه ما اتجابش. */
    public static Info cached(Context ctx) {
        String raw = Data.prefs(ctx).getString(KEY, null);
        try { return raw == null ? null : new Info(new JSONObject(raw)); }
        catch (JSONException e) { return null; }
    }

    /** يجيب الملف (يحجز الخيط) ويخزّنه؛ يرجّع الإصدار لو أجدد من المثبّت، وإلا null. */
    public static Info newer(Context ctx) throws Exception {
        String body = PrayerNet.get(MANIFEST);
        Info info = new Info(new JSONObject(body));
        Data.prefs(ctx).edit().putString(KEY, body).apply();
        return info.code > installedCode(ctx) ? info : null;
    }

    @SuppressWarnings("deprecation")
    public static int installedCode(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (PackageManager.NameNotFoundException e) { return 0; }
    }

    public static String installedName(Context ctx) {
        try {
            String n = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return n == null ? "" : n;
        } catch (PackageManager.NameNotFoundException e) { return ""; }
    }

    /** الرابط اللي يفتح للتحديث: رابط الملف لو فيه، وإلا رابط التحميل. */
    public static String target(Info info) {
        return info.url.length() > 0 ? info.url : Data.SHARE_LINK;
    }

    /** منبّه يومي (مرة واحدة) يعيد تسليح المهام عبر BootReceiver. */
    public static void schedule(Context ctx) {
        Intent i = new Intent(ctx, BootReceiver.class);
        // An existing PendingIntent means the alarm is already set; a reboot clears both.
        if (PendingIntent.getBroadcast(ctx, 5160, i,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(ctx, 5160, i, PendingIntent.FLAG_IMMUTABLE));
    }

    /** مهمة يومية لفحص التحديث، لو مش مجدولة. */
    public static void scheduleJob(Context ctx) { PrayerJobService.arm(ctx, PrayerJobService.UPDATE); }
}
