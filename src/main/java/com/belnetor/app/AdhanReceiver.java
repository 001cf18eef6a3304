/*
 * Handles the scheduled prayer alarm: it picks the voice for the prayer index in the intent, plays
 * it on the alarm stream at the saved adhan level, and always reschedules. The static current
 * player and the holding flag are shared with stopNow, which the settings page calls to silence a
 * running adhan and hand back the alarm level through giveBack.
 */
package com.belnetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * مستقبل الأذان: بيشغّل الصوت المختار للصلاة على قناة المنبه، وبعدين يعيد الجدولة.
 */
public class AdhanReceiver extends BroadcastReceiver {

    // المشغّل الحالي عشان stopNow يقدر يوقفه.
    private static android.media.MediaPlayer current;

    // صحيح طول ما مستوى المنبه مرفوع للأذان، عشان يرجع زي ما كان بعده.
    private static boolean holding;

    @Override public void onReceive(Context ctx, Intent intent) {
        if (PrayerScheduler.enabled(ctx)) {
            // A missing intent or idx extra defaults to prayer 0.
            int i = intent != null ? intent.getIntExtra("idx", 0) : 0;
            int v = Data.prefs(ctx).getInt("adhan_voice_" + i,
                    Data.prefs(ctx).getInt("adhan_voice", 2));
            // An index outside 0 to 4 plays nothing but still reaches the reschedule below.
            if (i >= 0 && i < 5 && PrayerCalc.adhanFor(ctx, i)) {
                // AdhanService keeps the app alive while play below sounds the adhan.
                AdhanService.start(ctx, i, v);
            }
        }
        // Runs even when PrayerScheduler.enabled is false or nothing played.
        PrayerScheduler.schedule(ctx);   // أعيد الجدولة
    }

    /** يرجّع مستوى المنبه بعد الأذان. */
    private static void giveBack() {
        // The holding flag means AlarmLevel.release runs once per raise, even if both a listener
        // and stopNow call giveBack.
        if (holding) { holding = false; AlarmLevel.release(); }
    }

    static void play(Context ctx, int voiceId) {
        // sound_on defaults to true; when it is off, nothing plays and the alarm level is never
        // raised.
        if (!Data.prefs(ctx).getBoolean("sound_on", true)) return;
        // CallGate ممكن يأجل الأذان.
        if (CallGate.defer(ctx, "adhan", voiceId)) return;
        // Declared outside the try so a failed start can let the lock go at once.
        android.os.PowerManager.WakeLock wl = null;
        try {
            android.os.PowerManager pm =
                    (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            wl = pm == null ? null
                    : pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "belnetor:adhan");
            // 10 * 60 * 1000 = 600000 ms; the timeout frees the lock even if neither listener
            // runs.
            if (wl != null) wl.acquire(10 * 60 * 1000L);   // أقصى حد دفاعي 10 دقايق

            final android.media.MediaPlayer m = new android.media.MediaPlayer();
            // Stored before prepare so stopNow can reach the player as soon as it exists.
            current = m;
            CustomAdhan.setDataSource(m, ctx, voiceId);
            // USAGE_ALARM عشان يطلع على مستوى صوت المنبه مش مستوى الميديا.
            m.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());

            final android.os.PowerManager.WakeLock lock = wl;
            m.setOnCompletionListener(pl -> {
                if (current == pl) current = null;
                try { pl.release(); } catch (Exception ignored) {}
                giveBack();
                // isHeld avoids releasing a lock that the timeout has already freed, which would
                // throw.
                if (lock != null && lock.isHeld()) lock.release();
                ctx.stopService(new Intent(ctx, AdhanService.class));
            });
            m.setOnErrorListener((pl, a, b) -> {
                if (current == pl) current = null;
                try { pl.release(); } catch (Exception ignored) {}
                giveBack();
                if (lock != null && lock.isHeld()) lock.release();
                ctx.stopService(new Intent(ctx, AdhanService.class));
                return true;
            });
            // بنرفع المنبه لمستوى صوت الأذان المحفوظ.
            AlarmLevel.raise(ctx, Levels.percent(ctx, Levels.ADHAN));
            // Set right after the raise so giveBack knows there is a level to restore.
            holding = true;
            // Full player gain, so loudness is set by the alarm-stream level raised above.
            m.setVolume(1f, 1f);
            m.prepare();
            m.start();
        } catch (Exception ignored) {
            // لو الملف مش موجود أو الـMediaPlayer أخد exception — ما نكسرش الريسيفر.
            // ونسيب المشغّل والـwake lock ونرجّع مستوى المنبه، عشان الخدمة تقف.
            stopNow();
            if (wl != null && wl.isHeld()) wl.release();
        }
    }

    /** يوقف الأذان لو شغال دلوقتي. */
    static void stopNow() {
        android.media.MediaPlayer m = current;
        // current is cleared and the level handed back before stopping, so hasPlayer turns false
        // at once and the alarm level returns even when no player exists.
        current = null;
        giveBack();
        if (m == null) return;
        try { if (m.isPlaying()) m.stop(); } catch (Exception ignored) {}
        try { m.reset(); } catch (Exception ignored) {}
        try { m.release(); } catch (Exception ignored) {}
    }

    /** True لو فيه مشغّل أذان دلوقتي. */
    static boolean hasPlayer() { return current != null; }
}
