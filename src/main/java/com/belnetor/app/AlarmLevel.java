/*
 * Raises the alarm-stream volume while an adhan or a preview sounds and puts it back afterwards.
 * The first raise saves the level the user had; each raise is matched by one release, and the
 * saved level returns only when the last holder lets go, so an adhan and a preview can overlap.
 */
package com.belnetor.app;

import android.content.Context;
import android.media.AudioManager;

/**
 * مستوى صوت المنبه وقت الأذان: بيترفع للمستوى المحفوظ، ويرجع زي ما كان بعد آخر واحد يخلص.
 */
public class AlarmLevel {

    private static AudioManager am;
    /** عدد اللي رافعين المستوى دلوقتي. */
    private static int holds;
    /** مستوى المنبه قبل أول رفع. */
    private static int saved;

    /** يرفع المنبه لـ pct في المية من أقصاه، ويحفظ المستوى القديم أول مرة. */
    public static synchronized void raise(Context ctx, int pct) {
        if (am == null) am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (holds++ == 0) saved = am.getStreamVolume(AudioManager.STREAM_ALARM);
        set(ctx, pct);
    }

    /** يغيّر المستوى المرفوع (مع السحب)؛ من غير رفع قائم ما بيعملش حاجة. */
    public static synchronized void set(Context ctx, int pct) {
        if (holds == 0 || am == null) return;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // «عدم الإزعاج» ممكن يرفض التغيير.
        try {
            am.setStreamVolume(AudioManager.STREAM_ALARM,
                    Math.round(max * Math.max(0, Math.min(100, pct)) / 100f), 0);
        } catch (Throwable ignored) {}
    }

    /** يفك رفع واحد؛ آخر واحد بيرجّع المستوى القديم. */
    public static synchronized void release() {
        if (holds == 0) return;
        if (--holds > 0 || am == null) return;
        try { am.setStreamVolume(AudioManager.STREAM_ALARM, saved, 0); } catch (Throwable ignored) {}
    }
}
