/*
 * Plays recitation audio in a foreground service by working through an ordered list of sources.
 * Local file paths go to a MediaPlayer, and http URLs go to a hidden WebView page that is driven
 * by JavaScript calls and reports back through a bridge. Every asynchronous step carries a
 * generation number, and any callback whose number is stale is dropped. When a source fails, the
 * service retries it, then moves to the next source, then falls back once to per-ayah URLs from a
 * pattern, and finally writes a failure summary into the title. Static fields share playback state
 * with the UI, static methods act on the single live instance, and a MediaSession, a notification
 * and a sleep timer are kept in step with playback.
 */
package com.belnetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashSet;

/**
 * Only one instance is reachable at a time, through live, which onCreate sets and onDestroy
 * clears; static entry points return early when it is null.
 */
public class PlayerService extends Service {
    /**
     * Used both when the channel is created in onStartCommand and by the notification builder on
     * API 26 and later, so the two must match.
     */
    private static final String CHANNEL_ID = "belnetor_play";

    /**
     * The current local player, or null while the web page plays or nothing is loaded; every
     * listener compares its player against this field to detect that it has been replaced.
     */
    public static MediaPlayer mp;
    /**
     * True from a play request until the first sign of playback or a failure; pushState reports it
     * as buffering ahead of any other state.
     */
    public static boolean preparing;
    /**
     * Deadline on the elapsedRealtime clock; 0 means no sleep timer is set.
     */
    public static long sleepAt;
    public static String nowTitle = "";
    /**
     * Runs after a whole track ends, and not after each ayah in per-ayah mode.
     */
    public static Runnable onComplete;

    /**
     * advance counts failures in attempt and moves to the next source when the count reaches this
     * value, so each source gets attempts 0 to 3.
     */
    private static final int MAX_ATTEMPTS_PER_SOURCE = 4;
    /**
     * Indexed by min(attempt, 1), so the first try waits 12 s and every retry waits 18 s.
     */
    private static final long[] PREPARE_TIMEOUTS = {12000, 18000};
    // Bumped on every new playback request; callbacks carrying an older value are ignored.
    private static int generation = 0;
    private static int attemptSeq = 0;

    /**
     * A non-null value marks the web path as active; isPlaying, toggle, hasPlayer and doSeek all
     * branch on it.
     */
    private static String webUrl = null;
    private static boolean webPlaying = false;
    /**
     * Stays false until the page reports a play or pause state; until then isPlaying treats the
     * web audio as playing only if a time event changed within the last 2 s, as tracked by
     * timeMovedAt and lastTimeMs.
     */
    private static boolean stateSeen = false;
    private static long timeMovedAt = 0;
    private static int lastTimeMs = -1;

    /**
     * The local path most recently probed by dur(), so that the metadata retriever runs at most
     * once per file.
     */
    private static String durPath = null;
    /**
     * Last known duration and position in ms, kept so they can be returned while the player is
     * absent, busy seeking or not yet reporting.
     */
    public static int knownDurMs = 0;
    public static int knownPosMs = 0;

    /**
     * The ordered source list for the current request; sourceIdx points into it and attempt counts
     * retries of that entry.
     */
    private String[] sources = new String[0];
    private int sourceIdx = 0, attempt = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable watchdog;
    /**
     * lastReason is overwritten on each failure, and its text is copied into the public reason
     * only when fail() gives up.
     */
    public static String reason = "";
    private String lastReason = "";

    private String title = "";
    /**
     * Per-ayah fallback: seqPattern is formatted with seqSurah and seqAyah, seqTotal bounds the
     * ayah, and seqSkips counts ayahs that were skipped after an error.
     */
    private String seqPattern = null;
    private String who = null;
    private int seqSurah = 0, seqAyah = 1, seqTotal = 0, seqSkips = 0;
    /**
     * seqActive means per-ayah mode is running; seqTried ensures that fail() switches to it at
     * most once per request.
     */
    private boolean seqActive = false, seqTried = false;
    private int reciterId = 0, moshafIdx = 0;
    private static final int SEQ_MAX_SKIPS = 5;
    /**
     * For 1.5 s after a seek, positions reported by the players are ignored so the UI does not
     * jump back to the pre-seek position.
     */
    private long seekGuardUntil = 0;
    private static PlayerService live;

    /**
     * Returns 0 both when no timer is set and when the deadline has passed; restoreSleep relies on
     * the second case.
     */
    public static long sleepLeftMs() {
        return sleepAt > 0 ? Math.max(0, sleepAt - android.os.SystemClock.elapsedRealtime()) : 0;
    }

    /**
     * Stores the deadline twice: on the monotonic clock for the running process, and on the wall
     * clock so restoreSleep can rebuild it later. For example, 30 minutes adds 1,800,000 ms to
     * both clocks.
     */
    public static void setSleepMinutes(Context ctx, int minutes) {
        long ms = minutes * 60_000L;
        sleepAt = android.os.SystemClock.elapsedRealtime() + ms;
        Data.prefs(ctx).edit()
            .putLong("sleep_deadline_wall", System.currentTimeMillis() + ms)
            .apply();
    }

    public static void clearSleep(Context ctx) {
        sleepAt = 0;
        Data.prefs(ctx).edit().remove("sleep_deadline_wall").apply();
    }

    /**
     * Converts the stored wall-clock deadline back to elapsedRealtime. A deadline 90 s away gives
     * now + 90000. A deadline already past gives now − 1, so sleepLeftMs() returns 0 and
     * onStartCommand drops it.
     */
    private void restoreSleep() {
        android.content.SharedPreferences p = Data.prefs(this);
        long wall = p.getLong("sleep_deadline_wall", 0);
        if (wall <= 0) { sleepAt = 0; return; }
        long left = wall - System.currentTimeMillis();
        if (left <= 0) {
            sleepAt = android.os.SystemClock.elapsedRealtime() - 1;
        } else {
            sleepAt = android.os.SystemClock.elapsedRealtime() + left;
        }
    }

    /**
     * All play overloads funnel into the nine-argument form; missing sequence and reciter data
     * become null or 0, which turns off the per-ayah fallback and auto-advance.
     */
    public static void play(Context ctx, String src, String title) {
        play(ctx, src == null ? new String[0] : new String[]{src}, title, null, 0, 0);
    }

    public static void play(Context ctx, String[] srcs, String title) {
        play(ctx, srcs, title, null, 0, 0);
    }

    public static void play(Context ctx, String[] srcs, String title,
                            String seqPattern, int seqSurah, int seqTotal) {
        play(ctx, srcs, title, seqPattern, seqSurah, seqTotal, null);
    }

    public static void play(Context ctx, String[] srcs, String title,
                            String seqPattern, int seqSurah, int seqTotal, String who) {
        play(ctx, srcs, title, seqPattern, seqSurah, seqTotal, who, 0, 0);
    }

    public static void play(Context ctx, String[] srcs, String title,
                            String seqPattern, int seqSurah, int seqTotal,
                            String who, int reciterId, int moshafIdx) {
        // A request with neither sources nor a pattern is dropped before the service is started.
        if ((srcs == null || srcs.length == 0) && seqPattern == null) return;
        Track.seen(ctx, "quran", "listen:" + (srcs != null && srcs.length > 0 ? srcs[0] : seqPattern));
        Intent i = new Intent(ctx, PlayerService.class);
        i.putExtra("srcs", srcs == null ? new String[0] : srcs);
        i.putExtra("title", title);
        i.putExtra("seq", seqPattern);
        i.putExtra("surah", seqSurah);
        i.putExtra("ayahs", seqTotal);
        i.putExtra("who", who);
        i.putExtra("reciter", reciterId);
        i.putExtra("moshaf", moshafIdx);
        // On API 26 and later a service started this way must call startForeground soon after
        // starting, and onStartCommand does so before any playback work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    /**
     * Full teardown used by the session stop button: it stops both players, drops the wake lock
     * and foreground status, and ends the service.
     */
    private void shutdownNow() {
        preparing = false;
        webPlaying = false;
        PlayerService s = live;
        if (s != null) s.webStop();
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
            }
        } catch (Exception ignored) {}
        mp = null;
        releaseWake();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void cancelWatchdog() {
        if (watchdog != null) { handler.removeCallbacks(watchdog); watchdog = null; }
    }

    /**
     * Also cancels localTick, because that loop reads mp; reset precedes release so that a player
     * still preparing is stopped first.
     */
    private void releasePlayer() {
        handler.removeCallbacks(localTick);
        try {
            if (mp != null) { mp.reset(); mp.release(); }
        } catch (Exception ignored) {}
        mp = null;
    }

    /**
     * In per-ayah mode the pattern receives surah then ayah as format arguments; for instance, a
     * pattern of %03d%03d.mp3 would give 002005.mp3 for surah 2, ayah 5.
     */
    private String srcNow() {
        return seqActive
                ? String.format(java.util.Locale.ROOT, seqPattern, seqSurah, seqAyah)
                : sources[sourceIdx];
    }

    private WebView web;
    private PowerManager.WakeLock webWake;
    private boolean webReady = false;
    private String pendingWebUrl = null;

    /**
     * Creates the WebView once and loads the bundled player page, which announces itself with a
     * ready event through the bridge. If creation throws, web stays null, and the next webPlay
     * call treats that as a failed attempt.
     */
    private void ensureWeb() {
        if (web != null) return;
        try {
            web = new WebView(getApplicationContext());
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setBlockNetworkLoads(false);
            s.setDomStorageEnabled(false);
            web.setWebViewClient(new android.webkit.WebViewClient() {
                // Both overloads return true, so the page can never navigate away from the player
                // asset.
                @Override public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest r) {
                    return true;
                }
                @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    return true;
                }
            });
            // The page calls Android.post(event, value) to report events, which Bridge forwards to
            // onWeb.
            web.addJavascriptInterface(new Bridge(), "Android");
            web.loadUrl("file:///android_asset/player.html");
            web.resumeTimers();
        } catch (Throwable t) {
            log(null, lastReason = "متصفح الصوت مش متاح: " + t.getClass().getSimpleName());
            web = null;
        }
    }

    private void webEval(String js) {
        try { if (web != null) web.evaluateJavascript(js, null); } catch (Throwable ignored) {}
    }

    /**
     * JSONObject.quote produces a quoted, escaped string literal, so quotes or backslashes in a
     * URL stay inside the playUrl argument.
     */
    private static String jsStr(String s) {
        return org.json.JSONObject.quote(s);
    }

    /**
     * If the page has not signalled ready, the URL waits in pendingWebUrl and is played when the
     * ready event arrives; a later request overwrites the parked URL.
     */
    private void webPlay(String url, int gen) {
        if (gen != generation) return;
        ensureWeb();
        webUrl = url;
        webPlaying = false;
        stateSeen = false;
        preparing = true;
        // The MediaPlayer path keeps the CPU awake through setWakeMode, while the web path holds
        // its own partial wake lock until webStop or shutdown.
        acquireWake();
        if (web == null) {
            lastReason = "متصفح الصوت مش متاح";
            advance(gen);
            return;
        }
        if (!webReady) { pendingWebUrl = url; return; }
        webEval("playUrl(" + jsStr(url) + ")");
    }

    /**
     * JavaScript interface calls arrive off the main thread, so each event is re-posted to the
     * main handler, and all shared state is therefore changed on one thread.
     */
    public class Bridge {
        @android.webkit.JavascriptInterface
        public void post(String event, String value) {
            handler.post(() -> onWeb(event, value));
        }
    }

    /**
     * Dispatches page events: ready releases a parked URL, playing, pause and state update the
     * play flags, dur and time feed the cached duration and position, ended moves to the next
     * item, and error or playerr counts as a failed attempt.
     */
    private void onWeb(String event, String value) {
        if (event == null) return;
        if ("ready".equals(event)) {
            webReady = true;
            if (pendingWebUrl != null) {
                String u = pendingWebUrl;
                pendingWebUrl = null;
                webEval("playUrl(" + jsStr(u) + ")");
            }
            return;
        }
        if ("playing".equals(event)) {
            preparing = false; webPlaying = true; stateSeen = true;
            if (seqActive) nowTitle = title + " - آية " + C.num(seqAyah)
                    + " من " + C.num(seqTotal);
            refreshNotification();
            return;
        }
        if ("pause".equals(event)) {
            webPlaying = false; stateSeen = true;
            refreshNotification();
            return;
        }
        if ("state".equals(event)) {
            // A state value of "1" means playing; any other value means paused.
            boolean play = "1".equals(value);
            stateSeen = true;
            if (play != webPlaying) { webPlaying = play; refreshNotification(); }
            if (play) preparing = false;
            return;
        }
        if ("canplay".equals(event)) {
            return;
        }
        if ("dur".equals(event)) {
            try { long d = Long.parseLong(value); if (d > 0) knownDurMs = (int) d; }
            catch (Exception ignored) {}
            refreshNotification();
            return;
        }
        if ("time".equals(event)) {
            int ms = -1;
            try { ms = Integer.parseInt(value); } catch (Exception ignored) {}
            // timeMovedAt changes only when the reported time differs from the previous one, and
            // isPlaying uses it to infer playback before any state event is seen.
            if (ms != lastTimeMs) { lastTimeMs = ms; timeMovedAt = android.os.SystemClock.elapsedRealtime(); }
            if (android.os.SystemClock.elapsedRealtime() >= seekGuardUntil && ms >= 0) knownPosMs = ms;
            pushState();
            return;
        }
        if ("ended".equals(event)) {
            webPlaying = false;
            int gen = generation;
            // In per-ayah mode an ended event moves to the next ayah, resetting the retry
            // counters, and only after the last ayah does the track count as finished.
            if (seqActive && seqAyah < seqTotal) { seqAyah++; attempt = 0; sourceIdx = 0;
                trySource(gen); return; }
            autoAdvance(gen);
            if (onComplete != null) onComplete.run();
            return;
        }
        // A failure on the web path is counted against the current generation, exactly like a
        // MediaPlayer error.
        if ("error".equals(event) || "playerr".equals(event)) {
            webPlaying = false; preparing = false;
            lastReason = "الرابط مقفول (" + value + ")";
            log(webUrl, lastReason);
            advance(generation);
            return;
        }
    }

    /**
     * The lock is not reference-counted, so repeated calls never stack; each acquire has a 6-hour
     * ceiling of 21,600,000 ms as a backstop.
     */
    private void acquireWake() {
        try {
            if (webWake == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                webWake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sakina:web-audio");
                webWake.setReferenceCounted(false);
            }
            if (!webWake.isHeld()) webWake.acquire(6 * 60 * 60 * 1000L);
        } catch (Throwable ignored) {}
    }

    private void releaseWake() {
        try {
            if (webWake != null && webWake.isHeld()) webWake.release();
        } catch (Throwable ignored) {}
    }

    /**
     * Sends the stop call before clearing webUrl, which makes hasPlayer and isPlaying report that
     * no web audio is loaded.
     */
    private void webStop() {
        webEval("stopIt()");
        webUrl = null;
        pendingWebUrl = null;
        webPlaying = false;
        stateSeen = false;
        releaseWake();
    }

    /**
     * Appends a line of timestamp, URL (or ?) and message to logs/playback.log under the app's
     * external files directory; any I/O failure is swallowed so logging can never interrupt
     * playback.
     */
    private void log(String url, String msg) {
        try {
            File dir = new File(getExternalFilesDir(null), "logs");
            if (!dir.exists()) dir.mkdirs();
            java.io.FileWriter fw = new java.io.FileWriter(new File(dir, "playback.log"), true);
            String ts = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date());
            fw.write(ts + " | " + (url == null ? "?" : url) + " | " + msg + "\n");
            fw.close();
        } catch (Exception ignored) {}
    }

    /**
     * Single entry point for each attempt: it cancels the old watchdog and player, stops when the
     * list or the ayahs are exhausted, then routes http sources to the page and everything else to
     * MediaPlayer.
     */
    private void trySource(int gen) {
        if (gen != generation) return;
        cancelWatchdog();
        releasePlayer();
        if (!seqActive && sourceIdx >= sources.length) { fail(); return; }
        if (seqActive && seqAyah > seqTotal) { fail(); return; }

        String s = srcNow();
        if (s != null && s.startsWith("http")) {
            if (attempt > 0) s = s + (s.indexOf('?') >= 0 ? "&" : "?") + "r=" + attempt;
            // On the third try (attempt 2) the page itself is reloaded, so playUrl waits in
            // pendingWebUrl until ready arrives again.
            if (attempt == 2) { webRebuild(); }
            webPlay(s, gen);
            return;
        }
        startPlayer(gen, s);
    }

    /**
     * Each listener first checks that its player is still mp, so events from a replaced player are
     * ignored and that player is released.
     */
    private void startPlayer(int gen, String src) {
        if (gen != generation) return;
        releasePlayer();
        knownDurMs = 0; knownPosMs = 0; durPath = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA).build());
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(src);
            preparing = true;
            final MediaPlayer started = mp;
            started.setOnPreparedListener(p -> {
                if (p != mp) { try { p.release(); } catch (Exception ignored) {} return; }
                cancelWatchdog();
                // Preparation succeeded: the watchdog is cancelled, the per-ayah title is set, the
                // duration is cached and the 700 ms localTick loop is restarted.
                preparing = false; attemptSeq++;
                if (seqActive) nowTitle = title + " - آية " + C.num(seqAyah)
                        + " من " + C.num(seqTotal);
                try { int pd = p.getDuration(); if (pd > 0) knownDurMs = pd; }
                catch (Throwable ignored) {}
                knownPosMs = 0;
                try { p.start(); } catch (Exception e) {
                    lastReason = "تعذّر بدء الصوت";
                    advance(gen);
                }
                handler.removeCallbacks(localTick);
                handler.post(localTick);
                refreshNotification();
            });
            // Mirrors the web ended event: per-ayah mode moves to the next ayah, otherwise
            // auto-advance and onComplete run.
            started.setOnCompletionListener(p -> {
                if (p != mp) return;
                if (seqActive && seqAyah < seqTotal) { seqAyah++; attempt = 0; sourceIdx = 0;
                    trySource(gen); return; }
                autoAdvance(gen);
                if (onComplete != null) onComplete.run();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            started.setOnErrorListener((p, what, extra) -> {
                if (p != mp) { try { p.release(); } catch (Exception ignored) {} return true; }
                preparing = false;
                lastReason = "خطأ تشغيل (" + what + "/" + extra + ")";
                log(src, lastReason);
                advance(gen);
                return true;
            });
            started.prepareAsync();
            long timeout = PREPARE_TIMEOUTS[Math.min(attempt, PREPARE_TIMEOUTS.length - 1)];
            // Fires only if the same request is still preparing when the timeout expires, and then
            // counts it as a failed attempt.
            watchdog = () -> {
                if (gen != generation) return;
                if (preparing) {
                    preparing = false;
                    lastReason = "انتهت مهلة التحضير بعد " + (timeout / 1000) + " ثانية";
                    log(src, lastReason);
                    advance(gen);
                }
            };
            handler.postDelayed(watchdog, timeout);
        } catch (Exception e) {
            preparing = false;
            lastReason = "خطأ في المشغّل: " + e.getClass().getSimpleName();
            log(src, lastReason);
            advance(gen);
        }
    }

    /**
     * In per-ayah mode a failed ayah is skipped rather than retried, and after more than 5 skips
     * in total the request fails. Otherwise a source gets 4 tries 400 ms apart, and after the
     * fourth failure attempt returns to 0 and sourceIdx moves on immediately with no delay.
     */
    private void advance(int gen) {
        if (gen != generation) return;
        cancelWatchdog();
        if (seqActive) {
            seqSkips++;
            if (seqSkips > SEQ_MAX_SKIPS) { fail(); return; }
            seqAyah++; attempt = 0; sourceIdx = 0;
            if (seqAyah > seqTotal) { fail(); return; }
            handler.postDelayed(() -> trySource(gen), 300);
            return;
        }
        attempt++;
        if (attempt >= MAX_ATTEMPTS_PER_SOURCE) { attempt = 0; sourceIdx++; }
        handler.postDelayed(() -> trySource(gen), attempt == 0 ? 0 : 400);
    }

    /**
     * Runs when a whole track finishes. It requires auto_next (default true), a reciter and a
     * surah, then starts a fresh play request for the next surah this moshaf carries, which bumps
     * the generation in onStartCommand.
     */
    private void autoAdvance(int gen) {
        if (gen != generation) return;
        android.content.SharedPreferences p = Data.prefs(this);
        if (!p.getBoolean("auto_next", true)) return;
        if (reciterId <= 0 || seqSurah <= 0) return;

        Data.Reciter reciter = null;
        for (Data.Reciter r : Data.reciters(this)) if (r.id == reciterId) { reciter = r; break; }
        if (reciter == null || moshafIdx < 0 || moshafIdx >= reciter.moshaf.size()) return;

        Data.Moshaf moshaf = reciter.moshaf.get(moshafIdx);
        int next = nextSurahIn(moshaf, seqSurah);
        if (next == 0) return;

        Data.Surah s = Data.surahs(this).get(next - 1);
        // Stores the surah now being started under last_surah_<reciter id>.
        p.edit().putInt("last_surah_" + reciter.id, next).apply();
        log(null, "تلقائي: " + seqSurah + " -> " + next);
        play(this, sourcesFor(this, reciter, moshaf, next),
                "سورة " + s.plain + " - " + reciter.name,
                Data.everyayahPattern(reciter.id), next, s.count,
                reciter.name, reciter.id, moshafIdx);
    }

    /**
     * Returns the smallest surah number above afterNum in the comma list, or 0 if there is none;
     * with 1,2,18,36 after 2 it returns 18, after 36 it returns 0, and entries that do not parse
     * are skipped.
     */
    static int nextSurahIn(Data.Moshaf moshaf, int afterNum) {
        if (moshaf == null) return 0;
        int best = 0;
        for (String x : moshaf.list.split(",")) {
            try {
                int n = Integer.parseInt(x.trim());
                if (n <= afterNum) continue;
                if (best == 0 || n < best) best = n;
            } catch (Exception ignored) {}
        }
        return best;
    }

    /**
     * Builds the source order: a finished download, then a .part file, then one URL from every
     * moshaf of the reciter that lists the surah. Files of 1000 bytes or less are ignored, and
     * LinkedHashSet keeps insertion order while dropping duplicate URLs.
     */
    static String[] sourcesFor(Context ctx, Data.Reciter reciter,
                               Data.Moshaf planned, int surahNo) {
        LinkedHashSet<String> out = new LinkedHashSet<>();

        File dir = new File(ctx.getExternalFilesDir(null), "audio");
        // The download name is reciterId_serverHash_NNN.mp3, with the surah number padded to three
        // digits; surah 7 becomes 007.
        String name = reciter.id + "_" + planned.server.hashCode() + "_"
                + String.format(java.util.Locale.ROOT, "%03d", surahNo) + ".mp3";
        File f = new File(dir, name);
        if (f.exists() && f.length() > 1000) out.add(f.getAbsolutePath());
        File partial = new File(f.getAbsolutePath() + ".part");
        if (partial.exists() && partial.length() > 1000) out.add(partial.getAbsolutePath());

        for (Data.Moshaf m : reciter.moshaf) {
            for (String x : m.list.split(",")) {
                try {
                    if (Integer.parseInt(x.trim()) == surahNo) {
                        out.add(Data.audioUrl(m, surahNo));
                        break;
                    }
                } catch (Exception ignored) {}
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * The first exhaustion switches to per-ayah mode from ayah 1, if a pattern and an ayah count
     * exist. The second builds a summary in nowTitle of how many links were tried, on which host
     * or hosts, and the last failure reason.
     */
    private void fail() {
        preparing = false; cancelWatchdog(); releasePlayer();
        if (!seqTried && seqPattern != null && seqTotal > 0) {
            seqTried = true; seqActive = true; seqAyah = 1; seqSkips = 0;
            attempt = 0; sourceIdx = 0;
            trySource(generation);
            return;
        }
        seqActive = false;
        java.util.HashSet<String> hosts = new java.util.HashSet<>();
        // Local paths have no URL protocol and throw, so only network sources contribute hosts to
        // the summary.
        for (String s : sources) {
            try { hosts.add(new URL(s).getHost()); } catch (Exception ignored) {}
        }
        String which = hosts.isEmpty() ? ""
                : (hosts.size() == 1 ? "كلها على " + hosts.iterator().next()
                : "على " + C.num(hosts.size()) + " مضيفين");
        reason = lastReason.length() > 0 ? lastReason : "بدون رد";
        String plan = seqTried ? " + المضيف التاني" : "";
        nowTitle = (who != null && who.length() > 0 ? who + " مش متاح دلوقتي" : "تعذّر التشغيل")
                + " — جرّبت " + C.num(sources.length) + " رابط " + which + plan + ": " + reason;
        log(sources.length > 0 ? sources[0] : null, "كل المصادر فشلت: " + reason);
    }

    /**
     * Restarts the current request from its first source under a new generation, so callbacks from
     * earlier attempts are ignored; seqActive is left as it was, and seqTried is cleared so the
     * fallback may run again.
     */
    public static void retry() {
        PlayerService s = live;
        if (s == null) return;
        s.attempt = 0; s.sourceIdx = 0; s.seqSkips = 0; s.seqTried = false;
        reason = ""; preparing = true; nowTitle = s.title;
        int gen = ++generation;
        s.webRebuild();
        s.trySource(gen);
    }

    /**
     * Reloads the page without recreating the WebView; webReady becomes false until the page
     * reports ready again.
     */
    private void webRebuild() {
        try {
            if (web == null) return;
            webReady = false; pendingWebUrl = null; webUrl = null; webPlaying = false; stateSeen = false;
            web.loadUrl("file:///android_asset/player.html");
            web.resumeTimers();
        } catch (Throwable ignored) {}
    }

    /**
     * Checks the local player first. While web audio is loaded, it uses the reported state once
     * one has been seen, and otherwise counts the audio as playing if the time moved within the
     * last 2 s.
     */
    public static boolean isPlaying() {
        try {
            if (mp != null && mp.isPlaying()) return true;
            if (webUrl != null) {
                if (stateSeen) return webPlaying;
                return android.os.SystemClock.elapsedRealtime() - timeMovedAt < 2000;
            }
            return webPlaying;
        } catch (Exception e) {
            return webPlaying;
        }
    }

    /**
     * Returns false when the service is not running or has nothing loaded, known or titled, which
     * lets the caller react differently.
     */
    public static boolean uiPlayPause(Context ctx) {
        if (live == null) return false;
        if (!hasPlayer() && nowSurah <= 0
                && (nowTitle == null || nowTitle.length() == 0)) return false;
        toggle();
        return true;
    }

    public static void uiStop(Context ctx) { stop(ctx); }

    /**
     * On the web path the page toggles itself; with a local player it pauses or resumes; with
     * neither it replays the last request from its first source.
     */
    public static void toggle() {
        PlayerService s = live;
        if (s == null) return;
        if (webUrl != null) {
            if (mp != null && mp.isPlaying()) { try { mp.pause(); } catch (Exception ignored) {} }
            s.webEval("toggleIt()");
            return;
        }
        if (mp != null) {
            try {
                if (mp.isPlaying()) mp.pause(); else mp.start();
            } catch (Exception ignored) {}
            s.refreshNotification();
            return;
        }
        s.replay();
    }

    /**
     * Needs either sources or a pattern, and a new generation discards anything still pending from
     * the previous run.
     */
    void replay() {
        if (sources == null || (sources.length == 0 && seqPattern == null)) return;
        int gen = ++generation; attemptSeq++;
        attempt = 0; sourceIdx = 0; seqSkips = 0;
        reason = ""; preparing = true;
        trySource(gen);
    }

    /**
     * Prefers the live player's duration. For a local file it otherwise probes the metadata once
     * per path, http sources are never probed, and the cached value is the result either way.
     */
    public static int dur() {
        try {
            if (mp != null) { int d = mp.getDuration(); if (d > 0) { knownDurMs = d; return d; } }
        } catch (Exception ignored) {}
        PlayerService s = live;
        if (s != null && mp != null) {
            String path = s.srcNow();
            if (path != null && !path.startsWith("http") && !path.equals(durPath)) {
                durPath = path;
                android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
                try {
                    mmr.setDataSource(path);
                    String d = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (d != null) { long ms = Long.parseLong(d); if (ms > 0) knownDurMs = (int) ms; }
                } catch (Throwable ignored) {
                } finally {
                    try { mmr.release(); } catch (Throwable ignored) {}
                }
            }
        }
        return knownDurMs;
    }

    /**
     * During the seek guard this returns the seek target instead of the player's position, which
     * may still be stale.
     */
    public static int pos() {
        if (live != null && android.os.SystemClock.elapsedRealtime() < live.seekGuardUntil) return knownPosMs;
        try {
            if (mp != null) { int p = mp.getCurrentPosition(); if (p >= 0) knownPosMs = p; }
        } catch (Exception ignored) {}
        return knownPosMs;
    }

    /**
     * Without a live instance there is no guard or web path, so only the local player is sought.
     */
    public static void seek(int ms) {
        if (live != null) { live.doSeek(ms); return; }
        knownPosMs = Math.max(0, ms);
        try { if (mp != null) mp.seekTo(knownPosMs); } catch (Exception ignored) {}
    }

    public static boolean hasPlayer() { return mp != null || webUrl != null; }

    public static int nowSurah = 0;

    public static int nowAyah() {
        PlayerService s = live;
        return (s != null && s.seqActive) ? s.seqAyah : 0;
    }

    public static boolean perAyah() {
        PlayerService s = live;
        return s != null && s.seqActive;
    }

    /**
     * Delivers the step as a next or prev action intent, which onStartCommand routes to skip().
     */
    public static void step(Context ctx, int dir) {
        if (live == null || nowTitle == null || nowTitle.length() == 0) return;
        try {
            ctx.startService(new Intent(ctx, PlayerService.class)
                    .setAction(dir > 0 ? "next" : "prev"));
        } catch (Throwable ignored) {}
    }

    /**
     * Unlike stop(), this keeps nowTitle and the current duration, with the position reset to 0.
     * The duration is read before the player is released because dur() queries mp.
     */
    public static void stopReset(Context ctx) {
        generation++; attemptSeq++;
        sleepAt = 0;
        if (live != null) live.webStop();
        int d = dur();
        try {
            if (mp != null) { mp.stop(); mp.release(); }
        } catch (Exception ignored) {}
        mp = null;
        knownDurMs = d; knownPosMs = 0;
        preparing = false;
        reason = "";
        ctx.stopService(new Intent(ctx, PlayerService.class));
    }

    /**
     * Clears the sleep timer with its saved deadline, the sources, the pattern and every queued
     * handler task before stopping, so no pending retry, tick or old deadline can touch the next play.
     */
    public static void stop(Context ctx) {
        generation++; attemptSeq++;
        clearSleep(ctx);
        if (live != null) {
            live.webStop();
            live.sources = new String[0];
            live.seqPattern = null; live.seqActive = false;
            live.cancelWatchdog();
            live.handler.removeCallbacksAndMessages(null);
        }
        try {
            if (mp != null) { mp.stop(); mp.release(); }
        } catch (Exception ignored) {}
        mp = null;
        nowTitle = "";
        knownDurMs = 0; knownPosMs = 0;
        reason = ""; preparing = false;
        ctx.stopService(new Intent(ctx, PlayerService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
        ensureSession();
    }

    private MediaSession session;

    /**
     * Session transport commands map onto the same toggle, seek, skip and shutdown paths as the
     * notification and UI.
     */
    private void ensureSession() {
        if (session != null) return;
        session = new MediaSession(this, "belnetor");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { if (!isPlaying()) toggle(); }
            @Override public void onPause() { if (isPlaying()) toggle(); }
            @Override public void onSeekTo(long ms) { doSeek((int) ms); }
            @Override public void onStop() { shutdownNow(); }
            @Override public void onSkipToNext() { skip(+1); }
            @Override public void onSkipToPrevious() { skip(-1); }
        });
        session.setActive(true);
        pushState();
    }

    /**
     * Priority is buffering, then playing, then paused while a title exists, then none; the speed
     * is 1 only while playing, so controllers advance the position on their own only in that
     * state.
     */
    private void pushState() {
        if (session == null) return;
        int state = preparing ? PlaybackState.STATE_BUFFERING
                : isPlaying() ? PlaybackState.STATE_PLAYING
                : (nowTitle != null && nowTitle.length() > 0) ? PlaybackState.STATE_PAUSED
                : PlaybackState.STATE_NONE;
        try {
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_SEEK_TO
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(state, pos(), state == PlaybackState.STATE_PLAYING ? 1f : 0f)
                    .build());
        } catch (Throwable ignored) {}
    }

    /**
     * Clamps the target to the duration: −500 becomes 0, and 400000 with a 300000 ms duration
     * becomes 300000. The page receives the seek only when no local player exists.
     */
    private void doSeek(int ms) {
        int p = Math.max(0, ms);
        if (dur() > 0) p = Math.min(p, dur());
        knownPosMs = p;
        seekGuardUntil = android.os.SystemClock.elapsedRealtime() + 1500;
        if (webUrl != null && mp == null) webEval("seekIt(" + p + ")");
        else try { if (mp != null) mp.seekTo(p); } catch (Throwable ignored) {}
        pushState();
    }

    private static boolean carries(Data.Moshaf m, int surahNo) {
        for (String x : m.list.split(",")) {
            try { if (Integer.parseInt(x.trim()) == surahNo) return true; }
            catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Walks from the current surah in the given direction until it finds one the moshaf carries,
     * staying within 1 to 114; from 5 going forward with the list 1,2,5,9 it lands on 9. Its
     * sources are only a finished download and this moshaf's URL.
     */
    private void skip(int dir) {
        if (seqSurah <= 0) return;
        Data.Reciter reciter = null;
        // Without a break, the last reciter with a matching id wins.
        for (Data.Reciter r : Data.reciters(this)) if (r.id == reciterId) reciter = r;
        if (reciter == null || moshafIdx < 0 || moshafIdx >= reciter.moshaf.size()) return;
        Data.Moshaf m = reciter.moshaf.get(moshafIdx);
        int s = seqSurah + dir;
        while (s >= 1 && s <= 114) {
            if (carries(m, s)) break;
            s += dir;
        }
        if (s < 1 || s > 114) return;
        Data.Surah sr = Data.surahs(this).get(s - 1);
        LinkedHashSet<String> out = new LinkedHashSet<>();
        File f = new File(new File(getExternalFilesDir(null), "audio"),
                reciter.id + "_" + m.server.hashCode() + "_"
                + String.format(java.util.Locale.ROOT, "%03d", s) + ".mp3");
        if (f.exists() && f.length() > 1000) out.add(f.getAbsolutePath());
        out.add(Data.audioUrl(m, s));
        play(this, out.toArray(new String[0]),
                "سورة " + sr.plain + " - " + reciter.name,
                Data.everyayahPattern(reciter.id), s, sr.count,
                reciter.name, reciter.id, moshafIdx);
    }

    /**
     * Splits on " - ": A - B - C gives [A, B, C], A - B gives [A, B, ""], and anything after the
     * second separator stays in the third part; a separator at index 0 is not split.
     */
    private static String[] splitTitle(String raw) {
        String t = raw == null ? "" : raw, name = "", rest = "";
        int a = t.indexOf(" - ");
        if (a > 0) {
            String tail = t.substring(a + 3);
            t = t.substring(0, a);
            int b = tail.indexOf(" - ");
            if (b > 0) { name = tail.substring(0, b); rest = tail.substring(b + 3); }
            else name = tail;
        }
        return new String[]{t, name, rest};
    }

    /**
     * Falls back from the parsed name to who, then to the reciter's name from the list, then to a
     * fixed label.
     */
    private String artistLine(String name) {
        if (name != null && name.trim().length() > 0) return name.trim();
        if (who != null && who.trim().length() > 0) return who.trim();
        if (reciterId > 0) {
            for (Data.Reciter r : Data.reciters(this)) {
                if (r.id == reciterId) return r.name;
            }
        }
        return "سَكِينَة";
    }

    /**
     * Each action gets its own request code from its string, so the three PendingIntents never
     * replace one another under FLAG_UPDATE_CURRENT.
     */
    private PendingIntent action(String a) {
        Intent i = new Intent(this, PlayerService.class).setAction(a);
        return PendingIntent.getService(this, a.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        String[] parts = splitTitle(nowTitle);
        String title = parts[0], name = parts[1], rest = parts[2];
        Intent open = new Intent(this, RecitersActivity.class);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(this, CHANNEL_ID);
        else b = new Notification.Builder(this);
        b.setContentTitle(title)
                .setContentText(artistLine(name))
                .setSubText(rest.length() > 0 ? rest : null)
                .setSmallIcon(R.drawable.ic_stat_belnetor)
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(null, "السابق", action("prev")).build())
                .addAction(new Notification.Action.Builder(null,
                        isPlaying() ? "إيقاف مؤقت" : "تشغيل", action("toggle")).build())
                .addAction(new Notification.Action.Builder(null, "التالي", action("next")).build());

        Notification.MediaStyle ms = new Notification.MediaStyle();
        if (session != null) ms.setMediaSession(session.getSessionToken());
        // All three actions (previous, toggle, next) stay visible in the compact media view.
        ms.setShowActionsInCompactView(0, 1, 2);
        b.setStyle(ms);
        return b.build();
    }

    /**
     * Reuses id 7 from startForeground, so this replaces the foreground notification rather than
     * adding one; with no title there is nothing to show and it returns.
     */
    void refreshNotification() {
        if (nowTitle == null || nowTitle.length() == 0) return;
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(7, buildNotification());
        } catch (Throwable ignored) {}
        if (session != null) {
            try {
                String[] p = splitTitle(nowTitle);
                MediaMetadata.Builder m = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, p[0])
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, artistLine(p[1]));
                if (dur() > 0) m.putLong(MediaMetadata.METADATA_KEY_DURATION, dur());
                session.setMetadata(m.build());
            } catch (Throwable ignored) {}
            pushState();
        }
    }

    /**
     * Checks the deadline every second; when it passes, the timer is cleared and playback stops
     * through stopReset, which keeps the title and duration.
     */
    private final Runnable sleepTick = new Runnable() {
        @Override public void run() {
            if (sleepAt > 0 && android.os.SystemClock.elapsedRealtime() >= sleepAt) {
                clearSleep(getApplicationContext());
                stopReset(getApplicationContext());
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    // Polls the local MediaPlayer for position and duration while it plays.
    private final Runnable localTick = new Runnable() {
        // The loop ends by itself once mp is null. The prepared listener restarts it, and
        // releasePlayer removes it.
        @Override public void run() {
            if (mp == null) return;
            try {
                if (android.os.SystemClock.elapsedRealtime() >= seekGuardUntil) {
                    int p = mp.getCurrentPosition();
                    if (p >= 0) knownPosMs = p;
                    int d = mp.getDuration();
                    if (d > 0) knownDurMs = d;
                }
            } catch (Throwable ignored) {}
            pushState();
            refreshNotification();
            handler.postDelayed(this, 700);
        }
    };

    /**
     * Keeps the session state fresh every second on both paths, including between web time events.
     */
    private final Runnable stateTick = new Runnable() {
        @Override public void run() {
            pushState();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Handles two kinds of intent: action intents from the notification or step(), which control
     * the current item, and play intents whose extras describe a new request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String act = intent.getAction();
        if (act != null) {
            // An action with no title has nothing to control, so the service stops instead of
            // showing an empty notification.
            if (nowTitle == null || nowTitle.length() == 0) {
                stopSelf();
                return START_NOT_STICKY;
            }
            if ("toggle".equals(act)) toggle();
            else if ("next".equals(act)) skip(+1);
            else if ("prev".equals(act)) skip(-1);
            refreshNotification();
            return START_NOT_STICKY;
        }
        String[] srcs = intent.getStringArrayExtra("srcs");
        String newTitle = intent.getStringExtra("title");
        seqPattern = intent.getStringExtra("seq");
        seqSurah = intent.getIntExtra("surah", 0);
        seqTotal = intent.getIntExtra("ayahs", 0);
        who = intent.getStringExtra("who");
        reciterId = intent.getIntExtra("reciter", 0);
        moshafIdx = intent.getIntExtra("moshaf", 0);
        // Each request starts with per-ayah mode off and the fallback unused, even if the previous
        // request had switched to it.
        seqAyah = 1; seqSkips = 0; seqActive = false; seqTried = false;
        nowSurah = seqSurah;

        // A sleep deadline that expired while the process was gone ended that listening, not this
        // new request: it is dropped with its saved copy, and this request plays.
        restoreSleep();
        if (sleepAt > 0 && sleepLeftMs() == 0) clearSleep(this);

        reason = ""; lastReason = "";

        title = newTitle == null ? "" : newTitle;
        nowTitle = title;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "التلاوة", NotificationManager.IMPORTANCE_LOW));
        }
        // Has to run on every play request so a service launched through startForegroundService
        // becomes foreground in time.
        startForeground(7, buildNotification());
        pushState();
        handler.removeCallbacks(stateTick);
        handler.postDelayed(stateTick, 1000);
        try {
            String t = nowTitle, name = "";
            // Uses the last separator, unlike splitTitle: A - B - C gives title A - B and artist
            // C.
            int a = t.lastIndexOf(" - ");
            if (a > 0) { name = t.substring(a + 3); t = t.substring(0, a); }
            session.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, t)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artistLine(name))
                    .build());
        } catch (Throwable ignored) {}

        // The new generation invalidates every pending callback from the previous request before
        // its player and page are torn down.
        int gen = ++generation;
        releasePlayer();
        webStop();
        handler.removeCallbacks(sleepTick);
        handler.post(sleepTick);

        sources = srcs == null ? new String[0] : srcs; sourceIdx = attempt = 0;

        // With nothing to try, the title itself carries the failure message, so the notification
        // still shows it.
        if (sources.length == 0 && seqPattern == null) {
            preparing = false;
            nowTitle = "تعذّر التشغيل - مفيش مصدر متاح";
        } else {
            trySource(gen);
        }
        return START_NOT_STICKY;
    }

    /**
     * Clears all queued ticks and retries, destroys the page, and releases the wake lock and
     * session; live is cleared only if it still points to this instance.
     */
    @Override public void onDestroy() {
        cancelWatchdog();
        handler.removeCallbacksAndMessages(null);
        try { if (web != null) { web.stopLoading(); web.destroy(); } } catch (Throwable ignored) {}
        web = null; webReady = false;
        releaseWake();
        try { if (session != null) { session.setActive(false); session.release(); } }
        catch (Throwable ignored) {}
        session = null;
        if (live == this) live = null;
        super.onDestroy();
    }
}
