/*
 * Plays one looping preview sound at a time through static shared state: start() always calls
 * stop() first, so a new preview replaces the old one. The source is the chosen adhan voice, the
 * user's salawat file or the bundled default, or the system notification sound, all played on the
 * alarm stream. For an adhan the alarm level is raised and marked as held, and stop() releases
 * that hold and clears the flag.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import java.io.File;

/** Single-player preview of any chime, whichever screen asks. Starting one
 *  sound stops whatever was playing before. */
public class Preview {

    /**
     * The one active player; null when nothing plays, which is exactly what playing() reports.
     */
    private static MediaPlayer mp;
    /**
     * True while a raised alarm level is owned here and stop() must release it.
     */
    private static boolean holding;

    /** Start one chime, replacing whatever sounded before. {kind} is adhan,
     *  salawat or anything else for the default notification sound,
     *  {loudness} 0..100. An adhan raises the alarm level instead of scaling
     *  the player, and the hold stays up until stop(). */
    public static void start(Context c, String kind, int loudness) {
        stop();
        try {
            MediaPlayer p = new MediaPlayer();
            // Stored at once, so that on any failure below the catch runs stop(), which releases
            // it and also drops a hold raised on the way.
            mp = p;
            if ("adhan".equals(kind)) {
                CustomAdhan.setDataSource(p, c, Data.prefs(c).getInt("adhan_voice", 2));
            } else if ("salawat".equals(kind)) {
                File user = Salawat.userFile(c);
                if (user != null) p.setDataSource(user.getAbsolutePath());
                else {
                    // Bundled fallback when no user salawat file exists; the descriptor is closed
                    // after the player has taken its source.
                    AssetFileDescriptor fd = c.getAssets().openFd(Salawat.DEFAULT_ASSET);
                    p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    fd.close();
                }
            } else {
                p.setDataSource(c, RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION));
            }
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // Keeps sounding until stop() is called.
            p.setLooping(true);
            p.prepare();
            if ("adhan".equals(kind)) {
                AlarmLevel.raise(c, loudness);
                holding = true;
                p.setVolume(1f, 1f);   // loudness comes from the raised alarm level
            } else {
                // Maps the 0..100 scale to 0..1 with clamping: 55 gives 0.55, 150 gives 1, -20
                // gives 0.
                float v = Math.max(0f, Math.min(1f, loudness / 100f));
                p.setVolume(v, v);
            }
            p.start();
        } catch (Throwable t) { stop(); }
    }

    /** Follow a slider while it moves: scales the player, or for an adhan
     *  sets the held alarm level instead. */
    public static void volume(int loudness) {
        if (mp == null) return;
        float v = Math.max(0f, Math.min(1f, loudness / 100f));
        if (!holding) try { mp.setVolume(v, v); } catch (Throwable ignored) {}
        try { AlarmLevel.set(null, loudness); } catch (Throwable ignored) {}
    }

    public static void stop() {
        MediaPlayer p = mp;
        // Cleared before teardown so playing() reports false even if a later release call throws.
        mp = null;
        if (holding) {
            holding = false;
            try { AlarmLevel.release(); } catch (Throwable ignored) {}
        }
        if (p == null) return;
        // Each step has its own try so a failure in one still lets release() run.
        try { if (p.isPlaying()) p.stop(); } catch (Throwable ignored) {}
        try { p.reset(); } catch (Throwable ignored) {}
        try { p.release(); } catch (Throwable ignored) {}
    }

    public static boolean playing() { return mp != null; }
}
