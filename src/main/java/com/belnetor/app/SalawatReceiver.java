/*
 * Plays the salawat reminder clip when its alarm broadcast arrives, then books the next alarm.
 * onReceive records the last-run time and calls play only when the reminder is enabled. It always
 * calls SalawatScheduler.schedule, so the chain of one-shot alarms keeps going. play keeps a
 * single MediaPlayer in the static current field and calls stopNow first, so an old clip is
 * released before a new one starts. The completion and error listeners clear that field, release
 * the player, drop audio focus and free the wake lock. giveBack and stopNow share the holding
 * flag.
 */
package com.belnetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.File;

/**
 * يستقبل منبّه تذكير الصلاة على النبي، فيشغّل المقطع ثم يجدول التذكير التالي.
 */
public class SalawatReceiver extends BroadcastReceiver {

    static final String TEXT = "\u0627\u0644\u0644\u0647\u0645 \u0635\u0644\u0651\u0650 \u0639\u0644\u0649 \u0646\u0628\u064a\u0646\u0627 \u0645\u062d\u0645\u062f";

    /** المقطع الجاري تشغيلُه. */
    private static MediaPlayer current;
    /** هل حجزنا مستوى المنبّه؛ يُردّ في giveBack(). */
    private static boolean holding;
    /** The focus listener of the current clip, so stopNow can hand its focus back. */
    private static AudioManager.OnAudioFocusChangeListener focus;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The timestamp write is wrapped so that a preferences failure cannot block the playback
        // and rescheduling that follow.
        try {
            Data.prefs(ctx).edit().putLong(SalawatScheduler.K_LAST,
                    System.currentTimeMillis()).apply();
        } catch (Throwable ignored) { }
        // A disabled reminder skips the sound but still reaches schedule, and schedule cancels the
        // alarm when the feature is off.
        if (Salawat.enabled(ctx)) {
            // The application context is passed because the player and its listeners keep running
            // after onReceive returns.
            play(ctx.getApplicationContext());
        }
        // التذكير التالي يُجدول في كل الأحوال
        SalawatScheduler.schedule(ctx);
    }

    /**
     * Returns without sound when sound_on is false (it defaults to true) or when CallGate.defer
     * returns true for "salawat". Any exception while opening, preparing or starting the clip is
     * swallowed.
     */
    static void play(Context app) {
        if (!Data.prefs(app).getBoolean("sound_on", true)) return;
        if (CallGate.defer(app, "salawat", 0)) return;
        stopNow(app); // لا تتكدّس تسجيلات
        try {
            // WakeLock قصير لبدء التشغيل وحده
            PowerManager pm = (PowerManager)
                    app.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = (pm == null) ? null
                    : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belnetor:salawat");
            // The 30-second timeout frees the lock on its own if neither listener ever runs.
            if (wakeLock != null) wakeLock.acquire(30_000);

            MediaPlayer mp = new MediaPlayer();
            // Stored before setup so that a later stopNow or hasPlayer sees this player.
            current = mp;
            // A user-chosen file takes priority. With none, the bundled asset is read through its
            // start offset and length.
            File u = Salawat.userFile(app);
            if (u != null) {
                mp.setDataSource(u.getAbsolutePath());
            } else {
                AssetFileDescriptor afd =
                        app.getAssets().openFd(Salawat.DEFAULT_ASSET);
                mp.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            // Alarm usage makes the clip follow the alarm volume rather than the media volume.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // abandonAudioFocus must receive the same listener instance that requested focus, so
            // both callbacks capture this one local.
            AudioManager.OnAudioFocusChangeListener noop = f -> { };
            focus = noop;
            if (am != null) am.requestAudioFocus(noop,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            mp.setOnCompletionListener(m -> {
                if (am != null) am.abandonAudioFocus(noop);
                current = null;
                try { m.release(); } catch (Exception ignored) { }
                giveBack();
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            });
            mp.setOnErrorListener((m, what, extra) -> {
                if (am != null) am.abandonAudioFocus(noop);
                current = null;
                try { m.release(); } catch (Exception ignored) { }
                giveBack();
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                return true; // True يمنع onCompletion بعد الخطأ
            });
            // The level that Levels.of returns for "salawat" is applied equally to the left and
            // right channels.
            float lv = Levels.of(app, Levels.SALAWAT);
            mp.setVolume(lv, lv);
            // prepare runs synchronously, so an unreadable file throws here and lands in the catch
            // before start is reached.
            mp.prepare();
            mp.start();
        } catch (Exception ignored) {
            // ملف تالف أو فشل في التشغيل: يُتجاهل، بعد ما نسيب المشغّل والتركيز الصوتي
            stopNow(app);
        }
    }

    /**
     * holding is cleared before AlarmLevel.release, so a second call from a listener or from
     * stopNow does nothing.
     */
    private static void giveBack() {
        if (holding) { holding = false; AlarmLevel.release(); }
    }

    /** يوقف المقطع الجاري ويحرّره. */
    static void stopNow(Context ctx) {
        // The field is cleared first so hasPlayer reports false even if teardown throws. Each step
        // has its own try, so a failure in stop or reset still lets release run.
        MediaPlayer mp = current;
        current = null;
        giveBack();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && focus != null) am.abandonAudioFocus(focus);
        focus = null;
        if (mp == null) return;
        try { if (mp.isPlaying()) mp.stop(); } catch (Exception ignored) { }
        try { mp.reset(); } catch (Exception ignored) { }
        try { mp.release(); } catch (Exception ignored) { }
    }

    /** هل هناك مقطع قيد التشغيل. */
    static boolean hasPlayer() { return current != null; }
}
