/*
 * Runs the Quran radio stream as a foreground service around one shared MediaPlayer. A start posts
 * the foreground notification, then walks up to four attempts over the primary and fallback URLs,
 * resolving redirects on a worker thread for odd attempts; player errors and a 14-second watchdog
 * both advance to the next attempt. A static generation counter, bumped by every start and stop,
 * lets late callbacks from an abandoned attempt see they are stale and do nothing. Activities poll
 * state() and call the static stop() without binding.
 */
package com.belnetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * خدمة إذاعة القرآن الكريم.
 *
 * - تشغيل يدوي: الخدمة تبدأ فقط بطلب صريح.
 * - تبدّل بين المصدر الأساسي والاحتياطي، مع متابعة التوجيه، وإعادة محاولة،
 *   ومهلة حارسة تمنع التعلّق في حالة الاتصال.
 * - الإيقاف يقفل المشغّل والإشعار ويطلع من الخدمة فورًا.
 */
public class RadioService extends Service {
    public static final String ACTION_START = "com.belnetor.app.RADIO_START";
    public static final String ACTION_STOP = "com.belnetor.app.RADIO_STOP";

    public static final String PRIMARY = "https://stream.radiojar.com/8s5u5tpdtwzuv";
    public static final String FALLBACK = "https://n0e.radiojar.com/8s5u5tpdtwzuv";

    /**
     * FAILED is set when every attempt or the foreground start fails, and stays until the next
     * start, stop or destroy.
     */
    public static final int IDLE = 0, CONNECTING = 1, PLAYING = 2, FAILED = -1;

    private static final int NOTIF_ID = 7501;
    private static final String CHANNEL = "belnetor_radio";
    /**
     * How long a prepare may run before the watchdog moves to the next attempt.
     */
    private static final int WATCHDOG_MS = 14000;

    /**
     * volatile because activities poll it; the player and generation are static so stop() can
     * reach them.
     */
    private static volatile int currentState = IDLE;
    private static MediaPlayer mediaPlayer;
    /**
     * Each attempt captures the value it started under and bails out once it no longer matches.
     */
    private static int generation = 0;
    private static String using = "";

    public static int state() { return currentState; }
    public static boolean isRunning() { return currentState == PLAYING; }
    public static String source() { return using; }

    /** إيقاف فوري: يقفل كل شيء ويطلع من الخدمة. */
    public static void stop(Context c) {
        // Bumping generation first makes any pending prepare, error, redirect or watchdog callback
        // of the current attempt ignore itself.
        generation++;
        currentState = IDLE;
        using = "";
        release();
        try { c.stopService(new Intent(c, RadioService.class)); } catch (Throwable ignore) {}
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int attempt = 0;
    private int wdGen = 0;
    private AudioManager audioManager;

    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // Acts only if no newer play has begun and the stream is neither playing nor stopped,
            // such as one stuck connecting.
            if (wdGen == generation && currentState != IDLE && currentState != PLAYING) {
                retry(wdGen);
            }
        }
    };

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int f, int id) {
        // A null intent is treated as a start, since only ACTION_STOP is handled differently.
        String a = i == null ? null : i.getAction();
        if (ACTION_STOP.equals(a)) { shutdown(); return START_NOT_STICKY; }
        // If the service cannot go foreground it reports FAILED and stops, with generation bumped
        // so nothing already scheduled resumes.
        if (!startForegroundSafely()) {
            generation++; currentState = FAILED;
            stopSelf();
            return START_NOT_STICKY;
        }
        int g = ++generation;
        // A fresh start always begins again from the primary URL.
        attempt = 0;
        nextAttempt(g);
        return START_NOT_STICKY;
    }

    /** محاولة واحدة: PRIMARY ← PRIMARY بعد حل التوجيه ← FALLBACK ← FALLBACK بعد حل التوجيه، بعدها فشل. */
    private void nextAttempt(final int g) {
        if (g != generation) return;
        final int a = attempt;
        // attempt runs 0 to 3: 0 plays PRIMARY as is, 1 plays PRIMARY after redirect resolution, 2
        // and 3 do the same for FALLBACK; at 4 the service settles in FAILED with the player
        // released and the notification updated.
        if (a > 3) { currentState = FAILED; using = ""; release(); notifyState("تعذّر التشغيل دلوقتي"); return; }
        attempt++;
        currentState = CONNECTING;
        final String[] cands = {PRIMARY, PRIMARY, FALLBACK, FALLBACK};
        final String url = cands[a];
        if (a % 2 == 0) {
            play(a == 0 ? PRIMARY : FALLBACK, g);
        } else {
            // Network lookups cannot run on the main thread, so resolution runs on a worker and
            // play is posted back to the main handler, where its generation check drops it if a
            // stop came meanwhile.
            new Thread(() -> {
                final String resolved = resolve(url);
                handler.post(() -> play(resolved, g));
            }).start();
        }
    }

    /** يتابع التحويلات 3xx (حتى 6 مرات) ويرجع آخر رابط وصل له. */
    private String resolve(String start) {
        String u = start;
        // At most six hops; a 3xx with a non-empty Location is followed, resolved against the
        // current URL, so a Location of /live yields /live on the current host.
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(u).openConnection();
                con.setInstanceFollowRedirects(false);
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setRequestProperty("Icy-MetaData", "0");
                con.setRequestProperty("User-Agent", "Sakina/3");
                int code = con.getResponseCode();
                String loc = con.getHeaderField("Location");
                if (code >= 300 && code < 400 && loc != null && loc.length() > 0) {
                    u = new URL(new URL(u), loc).toString();
                    continue;
                }
                return u;
            } catch (Throwable t) {
                // Any connection error returns the last URL reached, so play still tries it and
                // its own error path advances.
                return u;
            } finally {
                if (con != null) try { con.disconnect(); } catch (Throwable ignore) {}
            }
        }
        return u;
    }

    private void play(final String url, final int g) {
        if (g != generation) return;
        // Releasing first keeps at most one player alive.
        release();
        using = url;
        currentState = CONNECTING;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(mp -> {
                if (g != generation) { try { mp.release(); } catch (Throwable ig) {} return; }
                currentState = PLAYING;
                // ألغِ المهلة الحارسة؛ البث اشتغل
                handler.removeCallbacks(watchdog);
                focus(true);
                try { mp.start(); notifyState("شغالة دلوقتي"); }
                catch (Throwable t) { retry(g); }
            });
            // Returning true marks the error handled; an error from the current generation
            // advances to the next attempt.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                if (g == generation) retry(g);
                return true;
            });
            mediaPlayer.prepareAsync();
            // Re-arms the watchdog for this attempt, tagged with its generation, replacing any
            // earlier one.
            handler.removeCallbacks(watchdog);
            wdGen = g;
            // يعيد المحاولة لو الاتصال ما خلصش خلال المهلة
            handler.postDelayed(watchdog, WATCHDOG_MS);
        } catch (Throwable t) {
            if (g == generation) retry(g);
        }
    }

    /**
     * Shared by the error path, the watchdog and a failed start; it clears the watchdog and player
     * before the next attempt so none of them fires twice.
     */
    private void retry(int g) {
        if (g != generation) return;
        handler.removeCallbacks(watchdog);
        currentState = CONNECTING;
        release();
        nextAttempt(g);
    }

    /** يطلب/يسلّم التركيز الصوتي. */
    private void focus(boolean on) {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioManager == null) return;
            // With a null listener, focus loss is not observed here.
            if (on) audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            else audioManager.abandonAudioFocus(null);
        } catch (Throwable ignore) {}
    }

    /**
     * Errors are swallowed and the field is cleared either way, so release can be called
     * repeatedly.
     */
    private static void release() {
        try {
            if (mediaPlayer != null) { mediaPlayer.reset(); mediaPlayer.release(); }
        } catch (Throwable ignore) {}
        mediaPlayer = null;
    }

    private void notifyState(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, build(text));
        } catch (Throwable ignore) {}
    }

    /**
     * Full stop for the notification action and task removal: invalidates attempts, drops the
     * player and audio focus, removes the notification and ends the service.
     */
    private void shutdown() {
        generation++;
        currentState = IDLE;
        using = "";
        handler.removeCallbacks(watchdog);
        release();
        focus(false);
        try { stopForeground(true); } catch (Throwable ignore) {}
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable ignore) {}
        stopSelf();
    }

    @Override
    public void onDestroy() {
        generation++;
        currentState = IDLE;
        using = "";
        handler.removeCallbacks(watchdog);
        release();
        focus(false);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        shutdown();
        super.onTaskRemoved(rootIntent);
    }

    private Notification build(String text) {
        Notification.Builder b = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_headphones)
         .setContentTitle("إذاعة القرآن")
         .setContentText(text)
         .setOngoing(true)
         .setContentIntent(openIntent())
         .addAction(new Notification.Action.Builder(null, "إيقاف", stopIntent()).build());
        return b.build();
    }

    private PendingIntent openIntent() {
        Intent it = new Intent(this, RadioActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Distinct request codes keep the open and stop PendingIntents from replacing each other.
        return PendingIntent.getActivity(this, 7502, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent stopIntent() {
        return PendingIntent.getService(this, 7501,
                new Intent(this, RadioService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean startForegroundSafely() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26; this one is low importance and silent so status
            // updates make no sound.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "إذاعة القرآن", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("تشغيل إذاعة القرآن في الخلفية");
                ch.setShowBadge(false);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
            // The initial connecting text stays until a prepare completes or every attempt fails.
            startForeground(NOTIF_ID, build("جارٍ التشغيل…"));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
