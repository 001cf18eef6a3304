/*
 * Plays a short sample of a chosen adhan voice on the media stream, keeping at most one sample
 * alive in the static mp field. play always calls stop first, then posts stop on the main-thread
 * handler to run after SECONDS. Completion, error or an explicit stop each release the player and
 * clear mp, and mp is all that playing() checks.
 */
package com.belnetor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * تجربة صوت الأذان قبل اعتماده — بتقف بعد 20 ثانية أو عند الضغط على إيقاف.
 * كل تجربة بتوقف اللي قبلها عشان ما يتسمعش تسجيلين مع بعض.
 */
public class AdhanPreview {

    private static MediaPlayer mp;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable stopper;

    /** مدة التجربة بالثواني. */
    private static final int SECONDS = 20;

    public static void play(Context ctx, int voice) {
        stop();
        try {
            MediaPlayer p = new MediaPlayer();
            // Stored at once, so a failing source or prepare reaches it through the catch's stop.
            mp = p;
            CustomAdhan.setDataSource(p, ctx, voice);
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            p.setOnCompletionListener(pl -> {
                // Clears mp only if it still points at this player, so a finishing older player
                // cannot null out a newer one.
                if (mp == pl) mp = null;
                release(pl);
            });
            p.setOnErrorListener((pl, w, e) -> {
                if (mp == pl) mp = null;
                release(pl);
                return true;
            });
            // prepare is synchronous, so the file is loaded on the calling thread before start.
            p.prepare();
            p.start();
            stopper = AdhanPreview::stop;
            // 20 seconds becomes 20000 ms; if playback ends earlier, this stop finds mp already
            // null and returns.
            handler.postDelayed(stopper, SECONDS * 1000L);
        } catch (Throwable t) {
            // Throwable عشان أي فشل في الملف ما يكسرش التطبيق.
            stop();
        }
    }

    public static void stop() {
        if (stopper != null) {
            handler.removeCallbacks(stopper);
            stopper = null;
        }
        MediaPlayer p = mp;
        mp = null;   // بنفضي المرجع قبل الإيقاف
        if (p == null) return;
        try {
            if (p.isPlaying()) p.stop();
        } catch (Throwable ignored) {}
        release(p);
    }

    public static boolean playing() {
        return mp != null;
    }

    private static void release(MediaPlayer p) {
        // reset and release are tried separately, so a failure in one still lets the other run.
        try { p.reset(); } catch (Throwable ignored) {}
        try { p.release(); } catch (Throwable ignored) {}
    }
}
