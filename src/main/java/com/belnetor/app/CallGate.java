/*
 * Holds back the adhan or salawat sound while a phone or VoIP call is active, and plays it once
 * the call ends. defer stores one pending sound in preferences, overwriting any earlier one. It
 * then arms a broadcast alarm for a recheck and, on API 31 and later, a static audio-mode
 * listener. drain either re-arms while the call lasts or clears all pending state, stops both
 * triggers and plays. Because drain returns early when no kind is stored, the alarm and the
 * listener can both fire without playing twice.
 */
package com.belnetor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

/**
 * تأجيل أصوات الأذان والصلاة على النبي لو المستخدم في مكالمة (عادية أو VoIP):
 * يُسجَّل الصوت المؤجل ويُعاد الفحص كل {@link #RECHECK_MS}، ومع Android 12+ يُراقَب
 * تغيّر وضع الصوت لتشغيله فور انتهاء المكالمة.
 */
public class CallGate {

    /** فترة إعادة الفحص أثناء المكالمة. */
    static final long RECHECK_MS = 15_000L;

    static final String K_KIND = "deferred_sound_kind";   // "adhan" | "salawat"
    static final String K_VOICE = "deferred_sound_voice";
    static final String K_AT = "deferred_sound_at";
    static final String K_QUIET = "deferred_sound_quiet";

    /** هل في مكالمة فعلية (تيليفونية أو VoIP) أو رنين وارد دلوقتي. */
    public static boolean inCall(Context c) {
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            int mode = am.getMode();
            // Ringing also counts as a call, so a sound due while an incoming call rings is
            // deferred too. Any failure reads as not in a call.
            return mode == AudioManager.MODE_IN_CALL
                    || mode == AudioManager.MODE_IN_COMMUNICATION
                    || mode == AudioManager.MODE_CALL_SCREENING
                    || mode == AudioManager.MODE_RINGTONE;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * لو في مكالمة: سجّل الصوت المؤجل وجدوِل إعادة فحص وابدأ المراقبة، وارجع true.
     * من غير مكالمة ارجع false من غير أي تغيير.
     */
    public static boolean defer(Context c, String kind, int voice) {
        // Returns false before any write, leaving preferences and alarms untouched.
        if (!inCall(c)) return false;
        Data.prefs(c).edit()
                .putString(K_KIND, kind)
                .putInt(K_VOICE, voice)
                .putLong(K_AT, System.currentTimeMillis())
                .remove(K_QUIET)
                .apply();
        arm(c, RECHECK_MS);
        watch(c);
        return true;
    }

    // مراقبة تغيّر وضع الصوت (Android 12+) لتشغيل الصوت المؤجل فور انتهاء المكالمة.
    private static AudioManager.OnModeChangedListener watcher;

    /** ابدأ مراقبة وضع الصوت لو مش شغّالة. */
    private static void watch(Context c) {
        try {
            // Only one listener is registered at a time; stopWatching clears the field so a later
            // deferral can register again.
            if (watcher != null) return;
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            // The listener keeps the application context rather than the caller's. Below API 31 no
            // listener is registered, so only the alarm recheck applies.
            Context app = c.getApplicationContext();
            watcher = mode -> {
                if (!inCall(app)) {
                    try { drain(app); } catch (Throwable ignored) {}
                }
            };
            am.addOnModeChangedListener(app.getMainExecutor(), watcher);
        } catch (Throwable ignored) {}
    }

    /** نوع الصوت المؤجل، أو نص فاضي لو مفيش. */
    public static String pendingKind(Context c) {
        String k = Data.prefs(c).getString(K_KIND, "");
        return k != null ? k : "";
    }

    private static PendingIntent alarmIntent(Context c) {
        // The fixed request code and target make every call return the same PendingIntent, so arm
        // replaces any earlier alarm and cancel matches it.
        return PendingIntent.getBroadcast(c, 5160,
                new Intent(c, DeferredSoundReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** جدوِل فحص مؤجل بعد delayMs ملي ثانية. */
    static void arm(Context c, long delayMs) {
        try {
            AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (a == null) return;
            long at = System.currentTimeMillis() + delayMs;
            PendingIntent pi = alarmIntent(c);
            // Without exact-alarm permission on API 31 and later the inexact variant is used, so
            // the recheck may come later than delayMs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && a.canScheduleExactAlarms()) {
                a.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                a.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Throwable ignored) {}
    }

    /** إلغاء أي تنبيه مجدوّل للصوت المؤجل. */
    static void cancel(Context c) {
        try {
            AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (a != null) a.cancel(alarmIntent(c));
        } catch (Throwable ignored) {}
    }

    /** وقّف مراقبة وضع الصوت. */
    private static void stopWatching(Context c) {
        try {
            if (watcher == null) return;
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.removeOnModeChangedListener(watcher);
        } catch (Throwable ignored) {
        } finally {
            // Cleared in finally so a failed removal still lets watch register a fresh listener.
            watcher = null;
        }
    }

    /**
     * نفّذ الصوت المؤجل: لو لسه في مكالمة جدوِل فحص تاني، من غير كده امسح الحالة
     * وشغّل الصوت.
     */
    static void drain(Context c) {
        String kind = pendingKind(c);
        if (kind.length() == 0) return;
        if (inCall(c)) {
            Data.prefs(c).edit().remove(K_QUIET).apply();
            arm(c, RECHECK_MS);
            return;
        }
        // Voice defaults to 2 if no value was stored.
        int voice = Data.prefs(c).getInt(K_VOICE, 2);
        // All keys are cleared before playing, so a second trigger arriving now finds no kind and
        // returns. An unknown kind is cleared without any sound.
        Data.prefs(c).edit().remove(K_KIND).remove(K_AT).remove(K_VOICE).remove(K_QUIET).apply();
        stopWatching(c);
        cancel(c);
        try {
            if ("adhan".equals(kind)) AdhanReceiver.play(c.getApplicationContext(), voice);
            else if ("salawat".equals(kind)) SalawatReceiver.play(c.getApplicationContext());
        } catch (Throwable ignored) {}
    }
}
