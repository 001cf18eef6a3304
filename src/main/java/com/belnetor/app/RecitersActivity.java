/*
 * Builds the listening screen. It loads the chosen reciter and moshaf from preferences, lists that
 * moshaf's surahs with their download state, and hosts a bottom player bar that polls
 * PlayerService every 500 ms for the title, position and failure state. build() redraws the whole
 * page and is called from onCreate, onResume, reciter changes, the filter chips and single
 * downloads. fillList() redraws only the surah rows and serves search, deletions, bulk progress
 * and playback completion. Downloads run on worker threads that write a ".part" file, rename it to
 * the name audioFile gives, and post their results back through uiHandler. A bulk download chains
 * single downloads through a completion callback and shares the bulkCancel flag and counters with
 * paintBulk.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listen screen: reciter selection, the surah list with downloads, and a mini player bar.
 */
public class RecitersActivity extends BaseActivity {
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * the activity. Worker-thread results and the 500 ms player tick all go through it, which keeps
   * every view change on that one thread.
   */
  private final Handler uiHandler = new Handler();
  /** The player tick, kept so onDestroy can stop it reposting itself. */
  private Runnable tick;

  /**
   * Set only by loadSelection, and read by nearly every method below (audioFile, fillList,
   * playSurah, pendingSurahs). build therefore has to run before any of them.
   */
  private Data.Reciter reciter;
  /**
   * Always one of reciter.moshaf after loadSelection. Its comma-separated list decides which
   * surahs the page offers, and its server string is part of every downloaded file name.
   */
  private Data.Moshaf moshaf;
  /**
   * Stays null until the first build. fillList, onResume, useReciter and the onComplete hook check
   * it so that they do no work before the page exists.
   */
  private LinearLayout list;
  /**
   * Surah numbers with a download in flight. download() adds the number before starting its thread
   * and removes it in the callback posted back to the UI thread. A second request for the same
   * surah therefore only runs its completion callback.
   */
  private final Set<Integer> downloading = new HashSet<>();
  /** Surah currently loaded in the player. */
  private int playingSurah = 0;
  /**
   * playingSurah, declared above, is 0 when nothing is loaded. That makes playPrev, playNext and
   * the restart path of the pause/play button do nothing until a surah plays or the tick copies
   * one in from PlayerService.
   */
  private TextView nowText, autoBtn, retryBtn;
  /**
   * dragging is true between the start and the end of a touch on the seek bar. While it is set,
   * the tick leaves the bar's progress alone so the thumb doesn't jump away from the finger.
   */
  private TextView elapsed, total; private SeekBar seek; private boolean dragging = false;
  /**
   * build reads this from the "listen_filter" preference each time. Any value other than "dl" or
   * "alldl" draws the full surah list and highlights the first chip.
   */
  private String filter = null;      // listen filter: all | dl | alldl
  /**
   * Recreated on every build. fillList and fillEveryReciter write their download summary into
   * infoText, so the summary always matches the rows just drawn.
   */
  private TextView infoText, chipAll, chipDl, chipAllDl;
  /**
   * Kept across rebuilds because build writes it back into the new search field. Both sides are
   * passed through Data.norm before matching.
   */
  private String query = "";
  /** Cancels bulk loop + in-flight bulk HTTP between surahs / network phase. */
  private volatile boolean bulkCancel = false;
  /**
   * Guards startBulk against a second run. paintBulk uses it to choose between the progress view
   * and the start button.
   */
  private boolean bulkRunning = false;
  /**
   * Set by finishBulk when the chain ended through cancel. It chooses the "stopped after" summary
   * instead of the "done" summary.
   */
  private boolean bulkStopped = false;
  /**
   * bulkDone counts only surahs whose file was renamed into place. Failed surahs still leave the
   * queue but never add to it, so the bar can end below bulkTotal.
   */
  private int bulkTotal = 0, bulkDone = 0;
  /**
   * bulkBytes sums the final file sizes of successful bulk downloads. bulkEst keeps the size that
   * startBulk was given.
   */
  private long bulkBytes = 0, bulkEst = 0;
  /**
   * Inner container of the bulk card. paintBulk empties and refills only this part, so progress
   * updates don't rebuild the card text.
   */
  private LinearLayout bulkSlot;
  /**
   * Shows the part of PlayerService.nowTitle after the last " - ", which is the reciter name in
   * titles built by playSurah and fillEveryReciter.
   */
  private TextView reciterLine;
  /** Icon-only pause/play button. */
  private ImageView toggleBtn;
  /** Sleep-timer button — tints gold while a timer is active. */
  private ImageView timerBtn;
  /** Formats milliseconds as m:ss. */
  static String mmss(int ms) {
    // Example: 125000 ms gives 125 s, so 2 minutes and 5 seconds, shown as "2:05". Zero or
    // negative input short-circuits to "0:00".
    if (ms <= 0) return "0:00";
    return String.format(java.util.Locale.ROOT, "%d:%02d", (ms / 1000) / 60, (ms / 1000) % 60);
  }

  /** Previous surah available in this moshaf; no wrap-around. */
  private void playPrev() {
    // The moshaf list is parsed into a set on each call, and entries that don't parse as integers
    // are skipped.
    if (playingSurah <= 0) return;
    Set<Integer> sl = new HashSet<>();
    for (String s : moshaf.list.split(",")) {
      try { sl.add(Integer.parseInt(s.trim())); } catch (Exception e) {}
    }
    // Walks downward and plays the first listed surah. For example, with the list "1,2,5" and
    // surah 5 playing, 4 and 3 are skipped and 2 plays. From the lowest listed surah nothing
    // happens.
    for (int n = playingSurah - 1; n >= 1; n--) {
      if (sl.contains(n)) { playSurah(n); return; }
    }
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Android 13+: ask for permission to post notifications.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
    // The title row goes into L. The later code depends on the inherited pageRoot, scrollView and
    // content already being in place after this call.
    LinearLayout L = page("السماع");
    // Counts .mp3 and .ogg files in DownloadsActivity's audio folder once, when the screen is
    // created. A null listing leaves the count at 0, and an exception keeps whatever was counted
    // before it.
    int catN = 0;
    try {
      File[] fA = DownloadsActivity.audioDir(this).listFiles();
      if (fA != null) for (File _f : fA) {
        if (_f.getName().endsWith(".mp3") || _f.getName().endsWith(".ogg")) catN++;
      }
    } catch (Exception _e) {}
    LinearLayout wrap = row("السور المنزّلة (" + C.num(catN) + ")",
      "استمع إليها بدون إنترنت — اضغط للفتح", null);
    // Opens DownloadsActivity, which plays the files offline.
    wrap.setOnClickListener(v -> startActivity(new Intent(this, DownloadsActivity.class)));
    L.addView(wrap, lp(0, 0, 0, 12));

    // Persistent now-playing bar
    LinearLayout np = new LinearLayout(this); np.setOrientation(LinearLayout.VERTICAL);
    // The bar stacks four parts from top to bottom: title and reciter with the read and close
    // buttons, the retry button, the seek row and the transport row.
    np.setBackgroundColor(C.PRIMARY);
    np.setPadding(C.dp(this,14), C.dp(this,10), C.dp(this,14), C.dp(this,10));
    LinearLayout npRow = new LinearLayout(this);
    npRow.setOrientation(LinearLayout.HORIZONTAL);
    npRow.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout npCol = new LinearLayout(this); npCol.setOrientation(LinearLayout.VERTICAL);
    nowText = text("", 14, 0xFFFFFFFF, Typeface.BOLD); nowText.setSingleLine(true); nowText.setEllipsize(TextUtils.TruncateAt.END);
    // Tapping the title retries only under the same condition that makes the tick show retryBtn:
    // not playing, and PlayerService.reason is non-empty.
    nowText.setOnClickListener(v -> { if (!PlayerService.isPlaying() && PlayerService.reason != null && PlayerService.reason.length() > 0) PlayerService.retry(); });
    reciterLine = text("", 11, 0xB3FFFFFF, Typeface.NORMAL); reciterLine.setSingleLine(true); reciterLine.setEllipsize(TextUtils.TruncateAt.END);
    npCol.addView(nowText); npCol.addView(reciterLine);
    // A close icon. Its click handler is attached further down, after the bar has been placed, so
    // that it can also reset playingSurah.
    final ImageView npStop = C.icon(this, R.drawable.ic_close, 0xCCFFFFFF, 16);
    npStop.setBackground(C.round(0x22FFFFFF, 100, this)); npStop.setPadding(C.dp(this,9), C.dp(this,9), C.dp(this,9), C.dp(this,9));
    npStop.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this,34), C.dp(this,34)));
    // "قراءة السورة مع الاستماع" — opens the reading player
    TextView pageBtn = text("قراءة السورة مع الاستماع", 10, 0xFFFFFFFF, Typeface.BOLD);
    pageBtn.setGravity(Gravity.CENTER);
    pageBtn.setSingleLine(true);
    pageBtn.setBackground(C.round(0x1AFFFFFF, 100, this));
    pageBtn.setPadding(C.dp(this,9), C.dp(this,8), C.dp(this,9), C.dp(this,8));
    pageBtn.setContentDescription("قراءة السورة مع الاستماع");
    // Opens PlayerActivity with no extras. What it shows depends on its own code.
    pageBtn.setOnClickListener(v -> startActivity(new Intent(this, PlayerActivity.class)));
    // Weight 1 with width 0 gives the title column all the leftover width, so long titles
    // ellipsize while the read and close buttons keep their size.
    npRow.addView(npCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    pbLp.leftMargin = C.dp(this,5); pbLp.rightMargin = C.dp(this,5);
    npRow.addView(pageBtn, pbLp);
    npRow.addView(npStop);
    np.addView(npRow, new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT));
    // Shown only when playback actually failed + a visible tap-to-retry action
    retryBtn = text("حاول تاني", 13, C.onGold(), Typeface.BOLD); retryBtn.setGravity(Gravity.CENTER);
    // Starts GONE. The tick turns it VISIBLE only while playback has stopped and the service
    // reports a reason.
    retryBtn.setBackground(C.pill(this, C.ACCENT));
    retryBtn.setPadding(C.dp(this,22), C.dp(this,11), C.dp(this,22), C.dp(this,11));
    retryBtn.setOnClickListener(v -> PlayerService.retry());
    retryBtn.setVisibility(View.GONE);
    LinearLayout.LayoutParams rb = new LinearLayout.LayoutParams(-2, -2); rb.topMargin = C.dp(this,6);
    np.addView(retryBtn, rb);
    // Draggable seek + time
    seek = new SeekBar(this);
    // Progress is kept in thousandths of the duration. The tick maps pos*1000/dur into it, and the
    // listener maps p/1000 of dur back out. For example, with a 200000 ms duration, dragging to
    // 250 seeks to 50000 ms.
    seek.setMax(1000);
    // Fill the bar TOWARD THE LEFT so it continues from the time on the left
    // and ends at the time on the right (along with the app's RTL flip).
    try {
      // The drawable setup sits inside try/catch, so if any of these calls throws an Exception the
      // bar keeps its default look and the page still builds.
      int th = C.dp(this, 4);
      android.graphics.drawable.GradientDrawable sBg = C.round(0x33FFFFFF, 100, this);
      sBg.setSize(0, th);
      android.graphics.drawable.GradientDrawable sFg = C.round(C.ACCENT, 100, this);
      sFg.setSize(0, th);
      // ClipDrawable shows a share of the gold layer that follows the drawable level the SeekBar
      // sets from progress. Gravity.LEFT keeps the left part as the level grows. Once the view is
      // mirrored below, the fill grows from the right.
      android.graphics.drawable.ClipDrawable sClip = new android.graphics.drawable.ClipDrawable(sFg, Gravity.LEFT, android.graphics.drawable.ClipDrawable.HORIZONTAL);
      android.graphics.drawable.LayerDrawable prog = new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{sBg, sClip});
      // SeekBar looks up these two ids to find the track and the part it clips by progress.
      // Without them, the custom layers would not follow progress.
      prog.setId(0, android.R.id.background); prog.setId(1, android.R.id.progress);
      prog.setLayerHeight(0, th); prog.setLayerHeight(1, th);
      prog.setLayerGravity(0, Gravity.CENTER_VERTICAL); prog.setLayerGravity(1, Gravity.CENTER_VERTICAL);
      seek.setProgressDrawable(prog);
          android.graphics.drawable.GradientDrawable th2 = new android.graphics.drawable.GradientDrawable();
          th2.setShape(android.graphics.drawable.GradientDrawable.OVAL); th2.setColor(C.ACCENT); th2.setStroke(C.dp(this, 3), 0x40C9A227);
          th2.setSize(C.dp(this, 15), C.dp(this, 15));
          seek.setThumb(th2);
          // A zero thumb offset and no split track draw the track as one continuous line under the
          // thumb, with no gap cut around it.
          seek.setThumbOffset(0); seek.setSplitTrack(false);
    } catch (Exception _e) {}
        // Mirrors the whole bar horizontally. Touch positions go through the same view transform,
        // so dragging stays consistent with the drawing and progress runs right to left.
        seek.setScaleX(-1f);
    seek.setPadding(0, C.dp(this,8), 0, C.dp(this,2));
    // Elapsed time, then the weighted seek bar, then total time. The seek bar takes whatever width
    // the two labels leave.
    LinearLayout timeRow = new LinearLayout(this); timeRow.setOrientation(LinearLayout.HORIZONTAL); timeRow.setGravity(Gravity.CENTER_VERTICAL);
    elapsed = text("0:00", 10, 0xCCFFFFFF, Typeface.NORMAL); total = text("0:00", 10, 0xCCFFFFFF, Typeface.NORMAL);
    timeRow.addView(elapsed, new LinearLayout.LayoutParams(-2, -2));
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, C.dp(this,30), 1); sp.leftMargin = C.dp(this,6); sp.rightMargin = C.dp(this,6);
    timeRow.addView(seek, sp);
    timeRow.addView(total, new LinearLayout.LayoutParams(-2, -2));
    np.addView(timeRow, new LinearLayout.LayoutParams(-1, C.dp(this,34)));
    // Transport row — centered, labeled-by-icon, pause/play uses app gold
    LinearLayout ctr = new LinearLayout(this); ctr.setOrientation(LinearLayout.HORIZONTAL); ctr.setGravity(Gravity.CENTER_VERTICAL);
    // Added in the order auto, spacer, previous, +10, pause/play, −10, next, timer. The weighted
    // spacer pushes the auto button away from the transport group.
    ImageView prevBtn = C.icon(this, R.drawable.ic_back, 0xE6FFFFFF, 22);
    ImageView nextBtn = C.icon(this, R.drawable.ic_chevron, 0xE6FFFFFF, 22);
    prevBtn.setBackground(C.round(0x1AFFFFFF, 100, this)); nextBtn.setBackground(C.round(0x1AFFFFFF, 100, this));
    prevBtn.setPadding(C.dp(this,11), C.dp(this,11), C.dp(this,11), C.dp(this,11));
    nextBtn.setPadding(C.dp(this,11), C.dp(this,11), C.dp(this,11), C.dp(this,11));
    prevBtn.setOnClickListener(v -> playPrev()); // previous surah
    nextBtn.setOnClickListener(v -> playNext()); // next surah
    // The icon starts as pause, and the tick swaps it every 500 ms to match
    // PlayerService.isPlaying().
    toggleBtn = C.icon(this, R.drawable.ic_pause, C.onGold(), 30);
    toggleBtn.setBackground(C.round(C.ACCENT, 100, this));
    final int toggleD = C.dp(this, 58);
    toggleBtn.setPadding(C.dp(this,13), C.dp(this,13), C.dp(this,13), C.dp(this,13));
    toggleBtn.setLayoutParams(new LinearLayout.LayoutParams(toggleD, toggleD));
    // "تلقائي" toggles the auto_next preference on/off.
    autoBtn = text("تلقائي", 12, 0xFFFFFFFF, Typeface.BOLD); autoBtn.setGravity(Gravity.CENTER); autoBtn.setSingleLine(true);
    // The click flips "auto_next", using the same default of true as paintAuto, and repaints right
    // away instead of waiting for the next tick.
    autoBtn.setPadding(C.dp(this,10), C.dp(this,9), C.dp(this,10), C.dp(this,9));
    autoBtn.setOnClickListener(v -> {
      boolean on = !Data.prefs(this).getBoolean("auto_next", true);
      Data.prefs(this).edit().putBoolean("auto_next", on).apply();
      paintAuto();
    });
    // skip-10s buttons
    TextView btn10b = text("−10", 12, 0xFFFFFFFF, Typeface.BOLD); btn10b.setGravity(Gravity.CENTER); btn10b.setSingleLine(true);
        btn10b.setBackground(C.round(0x1AFFFFFF, 100, this));
    // −10 clamps at 0, so the service is never asked for a negative position. +10 passes the
    // current position plus 10000 ms.
    btn10b.setOnClickListener(v -> PlayerService.seek(Math.max(0, PlayerService.pos() - 10000)));
    TextView btn10 = text("+10", 12, 0xFFFFFFFF, Typeface.BOLD); btn10.setGravity(Gravity.CENTER); btn10.setSingleLine(true);
    btn10.setBackground(C.round(0x1AFFFFFF, 100, this));
    btn10.setOnClickListener(v -> PlayerService.seek(PlayerService.pos() + 10000));
    // Sleep timer — opens the duration picker
    timerBtn = C.icon(this, R.drawable.ic_timer, 0xE6FFFFFF, 20);
    // The tick tints this icon and updates its description while PlayerService.sleepLeftMs() is
    // above zero.
    timerBtn.setBackground(C.round(0x1AFFFFFF, 100, this));
    timerBtn.setPadding(C.dp(this,10), C.dp(this,10), C.dp(this,10), C.dp(this,10));
    timerBtn.setContentDescription("مؤقت النوم");
    timerBtn.setOnClickListener(v -> pickSleepTimer());
    ctr.addView(autoBtn, new LinearLayout.LayoutParams(-2, -2));
    ctr.addView(space(1), new LinearLayout.LayoutParams(0, -2, 1));
    int rD = C.dp(this,42);
    ctr.addView(prevBtn, new LinearLayout.LayoutParams(rD, rD));
    LinearLayout.LayoutParams bL = new LinearLayout.LayoutParams(rD, rD); bL.leftMargin = C.dp(this,6); ctr.addView(btn10, bL);
    LinearLayout.LayoutParams tL = new LinearLayout.LayoutParams(toggleD, toggleD); tL.leftMargin = C.dp(this,6); tL.rightMargin = C.dp(this,6); ctr.addView(toggleBtn, tL);
    ctr.addView(btn10b, new LinearLayout.LayoutParams(rD, rD));
    LinearLayout.LayoutParams nL = new LinearLayout.LayoutParams(rD, rD); nL.leftMargin = C.dp(this,6); ctr.addView(nextBtn, nL);
    int tmD = C.dp(this, 40);
    LinearLayout.LayoutParams tmL = new LinearLayout.LayoutParams(tmD, tmD);
    tmL.leftMargin = C.dp(this, 10);
    ctr.addView(timerBtn, tmL);
    np.addView(ctr, new LinearLayout.LayoutParams(-1, C.dp(this,52)));
    // Bottom-fixed player: wrap the ScrollView in a FrameLayout holder with the
    // bar at gravity-bottom. Only root children are considered.
    int at = -1;
    // Only direct children of pageRoot are searched, so at stays -1 when scrollView is nested
    // deeper.
    for (int i = 0; i < pageRoot.getChildCount(); i++) if (pageRoot.getChildAt(i) == scrollView) at = i;
    // Hidden until something is actually loaded; no playback → page is clean.
    LinearLayout playBar = new LinearLayout(this);
    // A thin divider plus the whole bar. The elevation draws it above the scrolling list it
    // overlaps.
    playBar.setOrientation(LinearLayout.VERTICAL);
    View divv = new View(this); divv.setBackgroundColor(0x33C9A227);
    playBar.addView(divv, new LinearLayout.LayoutParams(-1, Math.max(1, C.dp(this, 1))));
    playBar.addView(np, new LinearLayout.LayoutParams(-1, -2));
    playBar.setElevation(C.dp(this, 10));
    FrameLayout holder = new FrameLayout(this);
    // The scroll view is moved into a FrameLayout at full size, and the bar is layered on top with
    // bottom gravity. The holder takes the scroll view's old index with height 0 and weight 1, so
    // it fills whatever pageRoot height is left.
    if (at >= 0) {
      View sv = pageRoot.getChildAt(at);
      pageRoot.removeViewAt(at);
      holder.addView(sv, new FrameLayout.LayoutParams(-1, -1));
      FrameLayout.LayoutParams hop = new FrameLayout.LayoutParams(-1, -2);
      hop.gravity = Gravity.BOTTOM;
      holder.addView(playBar, hop);
      pageRoot.addView(holder, at, new LinearLayout.LayoutParams(-1, 0, 1));
    } else {
      // When scrollView is not a direct child, the bar's inner layout is appended to pageRoot
      // under the content instead of being overlaid.
      pageRoot.addView(np, new LinearLayout.LayoutParams(-1, -2));
    }
    // Reserve room so the last rows scroll above the hidden-by-default bar.
    content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), C.dp(this, 178));
    // When uiPlayPause returns false and a surah has played on this screen, that surah is started
    // again through playSurah, which rebuilds its source list.
    toggleBtn.setOnClickListener(v -> {
      if (!PlayerService.uiPlayPause(this) && playingSurah > 0) playSurah(playingSurah);
    });
    // Clearing playingSurah makes previous, next and the restart path do nothing until something
    // plays again. The tick copies a surah back in only while PlayerService.nowSurah is above
    // zero.
    npStop.setOnClickListener(v -> { PlayerService.uiStop(this); playingSurah = 0; });
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Only user-driven changes seek, so the tick's setProgress calls don't feed back into
      // PlayerService.seek. A duration of 0 or less ignores the drag.
      @Override public void onProgressChanged(SeekBar s, int p, boolean user) { if (user) { int dur = PlayerService.dur(); if (dur > 0) PlayerService.seek((int)(dur * (p / 1000f))); } }
      @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
      @Override public void onStopTrackingTouch(SeekBar s) { dragging = false; }
    });
    // Hidden until the tick sees a non-empty PlayerService.nowTitle, so an idle page shows no
    // player bar.
    playBar.setVisibility(View.GONE);
    // One authoritative tick (~500ms): rebind state on revisit + drive the bar
    uiHandler.post(tick = new Runnable() { @Override public void run() {
      // Rebind from the service — the only live truth across surah changes.
      if (PlayerService.nowSurah > 0) playingSurah = PlayerService.nowSurah;
      // The tick is posted, not run directly, so its first pass runs after onCreate returns. At
      // the end it reposts itself every 500 ms.
      boolean has = PlayerService.nowTitle.length() > 0;
      playBar.setVisibility(has ? View.VISIBLE : View.GONE);
      String t = PlayerService.nowTitle;
      // Titles take the form "surah - reciter". With "A - B", sep is 1, the top line gets "A", and
      // substring(sep + 3) skips the three separator characters to give "B". Without a separator,
      // the whole title goes on top and the reciter line is empty.
      int sep = t.lastIndexOf(" - ");
      // While PlayerService.preparing is set, the surah part is prefixed with a loading label.
      nowText.setText(PlayerService.preparing
        ? "جاري التحميل... " + (sep > 0 ? t.substring(0, sep) : t)
        : (sep > 0 ? t.substring(0, sep) : t));
      if (reciterLine != null) reciterLine.setText(sep > 0 ? t.substring(sep + 3) : "");
      if (timerBtn != null) {
        // Any remaining sleep time tints the icon with the accent colour and switches its spoken
        // description.
        boolean on = PlayerService.sleepLeftMs() > 0;
        timerBtn.setColorFilter(on ? C.ACCENT : 0xE6FFFFFF);
        timerBtn.setContentDescription(on ? "مؤقت النوم شغال" : "مؤقت النوم");
      }
      // Shown only when nothing is playing and the service holds a non-empty reason, the same test
      // the title's click handler uses.
      if (retryBtn != null) retryBtn.setVisibility(PlayerService.isPlaying() || PlayerService.reason == null || PlayerService.reason.length() <= 0 ? View.GONE : View.VISIBLE);
      toggleBtn.setImageResource(PlayerService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
      paintAuto();
      // The product is taken in long because pos*1000 overflows an int once pos passes 2,147,483
      // ms. For example, 3,000,000 ms times 1000 is 3e9. While the user drags, only the time
      // labels update.
      int dur = PlayerService.dur(), pos = PlayerService.pos();
      if (dur > 0) { seek.setVisibility(View.VISIBLE); if (!dragging) seek.setProgress((int)((long)pos * 1000 / dur)); elapsed.setText(mmss(pos)); total.setText(mmss(dur)); }
      else { seek.setVisibility(View.INVISIBLE); elapsed.setText("—:—"); total.setText("—:—"); }
      uiHandler.postDelayed(this, 500);
    }});
    // The completion hook is posted through uiHandler so the list redraw runs on this activity's
    // thread, whichever thread calls onComplete. It redraws only the rows.
    PlayerService.onComplete = () -> uiHandler.post(() -> { if (list != null) fillList(); });
    // Runs after the bar exists, so a surah queued through the "play_surah" preference can start
    // playing with its controls in place.
    build();
  }

  /**
   * Rebuilds on return so that a reciter picked in ReciterActivity, or files changed elsewhere,
   * show up. Before the first build, list is null and this step is skipped.
   */
  @Override protected void onResume() { super.onResume(); if (list != null) build(); }

  @Override protected void onDestroy() { uiHandler.removeCallbacks(tick); super.onDestroy(); }

  private void loadSelection() {
    // Defaults: reciter id 1 and moshaf index 0.
    int rid = Data.prefs(this).getInt("reciter_id", 1);
    int midx = Data.prefs(this).getInt("moshaf_idx", 0);
    reciter = null;
    // If the stored id matches no reciter, the first reciter in Data.reciters is used.
    for (Data.Reciter rr : Data.reciters(this)) if (rr.id == rid) { reciter = rr; break; }
    if (reciter == null) reciter = Data.reciters(this).get(0);
    // An index beyond this reciter's moshaf count falls back to 0. For example, a stored 3 with
    // two moshafs picks the first one.
    int mi = midx < reciter.moshaf.size() ? midx : 0;
    moshaf = reciter.moshaf.get(mi);
  }

  /** The on-disk file for a surah — stored PER SERVER, so the same reciter's
      different moshafs never overwrite (and get served instead of) each other. */
  private File audioFile(int surah) {
    // Creates the folder on every call, so callers can write to the returned path directly.
    File dir = new File(getExternalFilesDir(null), "audio"); dir.mkdirs();
    // Example: reciter 7, surah 2 gives "7_<server hash>_002.mp3". String.hashCode can be
    // negative, which is why downloadedEverywhere's pattern allows a minus sign in the middle
    // field.
    return new File(dir, reciter.id + "_" + moshaf.server.hashCode() + "_" + String.format(java.util.Locale.ROOT, "%03d", surah) + ".mp3");
  }

  /** Secondary button with a visible border so it reads against the page. */
  private TextView outlineButton(String s) {
    // A transparent fill with a stroke at least one pixel wide, so the border still shows on
    // low-density screens where 1 dp rounds down to 0.
    TextView b = C.tv(this, s, 14, C.INK, Typeface.BOLD);
    b.setGravity(Gravity.CENTER);
    b.setPadding(C.dp(this,14), C.dp(this,11), C.dp(this,14), C.dp(this,11));
    android.graphics.drawable.GradientDrawable g = C.round(0x00000000, 14, this);
    g.setStroke(Math.max(1, C.dp(this,1)), C.LINE);
    b.setBackground(g);
    return b;
  }

  /**
   * Indexes the surah list by n - 1. Any failure, such as an out-of-range n, gives an empty label
   * instead of throwing.
   */
  private String surahShort(int n) { try { return Data.surahs(this).get(n - 1).plain; } catch (Exception e) { return ""; } }
  private int firstAvailableSurah() {
    // Returns the first entry that parses as an integer. An empty or fully unparseable list gives
    // 1.
    for (String s : moshaf.list.split(",")) { try { return Integer.parseInt(s.trim()); } catch (Exception e) {} }
    return 1;
  }
  /** Last surah played for this reciter (persisted); falls back to first available. */
  private int lastPlayed() {
    // The key is per reciter id and is written by playSurah. 0 means never played for this
    // reciter, so the moshaf's first surah is used instead.
    int last = Data.prefs(this).getInt("last_surah_" + reciter.id, 0);
    if (last <= 0) last = firstAvailableSurah();
    return last;
  }

  /** المفضلة sheet: reciters marked as favorite. Tap one → pick its
      riwāyah (if it has several) → make it the active reciter. */
  private void favSheet() {
    // Keeps reciters in Data.reciters order, filtered by Data.isFavReciter.
    java.util.List<Data.Reciter> favs = new java.util.ArrayList<>();
    for (Data.Reciter rr : Data.reciters(this)) if (Data.isFavReciter(this, rr.id)) favs.add(rr);
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(C.dp(this,12), C.dp(this,4), C.dp(this,12), C.dp(this,8));
    ScrollView scr = new ScrollView(this); scr.addView(box);
    // The dialog is created before the rows so that each row can dismiss it when tapped.
    final AlertDialog dlg = new AlertDialog.Builder(this)
      .setTitle("المفضلة").setView(scr)
      .setNegativeButton("إلغاء", null).create();
    // With no favourites, the sheet shows a hint text instead of rows.
    if (favs.isEmpty()) {
      TextView emptyT = C.tv(this, "لسه مفيش شيوخ في المفضلة.\nدوس «تغيير» وبعدها القلب جنب أي شيخ، وهيظهر هنا.", 14, C.sheetMuted(), Typeface.NORMAL);
      emptyT.setGravity(Gravity.RIGHT); emptyT.setPadding(C.dp(this,6), C.dp(this,18), C.dp(this,6), C.dp(this,18));
      emptyT.setLineSpacing(C.dp(this,4), 1.2f);
      box.addView(emptyT);
    } else {
      for (final Data.Reciter rr : favs) box.addView(favRow(rr, dlg));
    }
    C.sheetDialog(dlg);
    dlg.show();
  }

  private View favRow(final Data.Reciter rr, final AlertDialog dlg) {
    LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(C.dp(this,10), C.dp(this,11), C.dp(this,10), C.dp(this,11));
    // The active reciter's row is drawn bold in gold with a check icon.
    boolean on = reciter != null && rr.id == reciter.id;
    r.addView(C.tv(this, rr.name, 15, on ? C.sheetGold() : C.sheetInk(), on ? Typeface.BOLD : Typeface.NORMAL), new LinearLayout.LayoutParams(0, -2, 1));
    if (on) {
      r.addView(C.icon(this, R.drawable.ic_check, C.sheetGold(), 16));
    }
    r.setOnClickListener(v -> pickFav(rr, dlg));
    return r;
  }

  private void pickFav(final Data.Reciter rr, final AlertDialog dlg) {
    try {
      // The favourites sheet is dismissed first, so the riwayah chooser opens in its place.
      if (dlg != null) dlg.dismiss();
      // With several moshafs, a name list is shown, and the tapped position w becomes the stored
      // moshaf index. With one moshaf, index 0 is applied directly.
      if (rr.moshaf.size() > 1) {
        String[] nm = new String[rr.moshaf.size()];
        for (int i = 0; i < nm.length; i++) nm[i] = rr.moshaf.get(i).name;
        new AlertDialog.Builder(this).setTitle(rr.name)
          .setItems(nm, (d2, w) -> useReciter(rr, w)).create().show();
      } else useReciter(rr, 0);
    } catch (Throwable t) {}
  }

  /** Make {@code rr} the active reciter with the given riwayah and rebuild the page. */
  private void useReciter(Data.Reciter rr, int moshafIdx) {
    // Both keys are written together, so loadSelection in the following build reads a consistent
    // pair.
    Data.prefs(this).edit().putInt("reciter_id", rr.id).putInt("moshaf_idx", moshafIdx).apply();
    if (list != null) { build(); }
  }

  private void build() {
    // Reloads the reciter and moshaf from preferences on every rebuild. This is how useReciter and
    // the return from ReciterActivity take effect.
    loadSelection();
    filter = Data.prefs(this).getString("listen_filter", "all");
    // Clears the scrolling content below the downloads row that onCreate put first. The player bar
    // sits outside it and survives rebuilds.
    content.removeViews(1, content.getChildCount() - 1);

    // Reciter card
    LinearLayout top = card();
    LinearLayout who = new LinearLayout(this); who.setOrientation(LinearLayout.HORIZONTAL); who.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout lines = new LinearLayout(this); lines.setOrientation(LinearLayout.VERTICAL);
    lines.addView(text("القارئ", 12, C.MUTED, Typeface.NORMAL));
    lines.addView(text(reciter.name, 22, C.heading(), Typeface.BOLD));
    lines.addView(text(moshaf.name, 13, C.MUTED, Typeface.NORMAL));
    who.addView(lines, new LinearLayout.LayoutParams(0, -2, 1));
    TextView ch = outlineButton("تغيير");
    ch.setOnClickListener(v -> startActivity(new Intent(this, ReciterActivity.class)));
    who.addView(ch, new LinearLayout.LayoutParams(-2, -2));
    TextView favBtn = outlineButton("المفضلة");
    favBtn.setOnClickListener(v -> favSheet());
    LinearLayout.LayoutParams fpLp = new LinearLayout.LayoutParams(-2, -2);
    fpLp.setMarginStart(C.dp(this,8));
    who.addView(favBtn, fpLp);
    top.addView(who);
    LinearLayout playBtns = new LinearLayout(this);
    playBtns.setOrientation(LinearLayout.HORIZONTAL);
    // Captured once per build, so the first button plays the same surah until the next rebuild.
    int firstN = firstAvailableSurah();
    TextView play1 = button("▶  " + surahShort(firstN), C.ACCENT, C.onGold());
    play1.setOnClickListener(v -> playSurah(firstN));
    // The label is computed at build time, but the click calls lastPlayed again, so it plays
    // whatever was stored most recently.
    TextView cont = outlineButton("متابعة: " + surahShort(lastPlayed()));
    cont.setOnClickListener(v -> playSurah(lastPlayed()));
    LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(0, -2, 1);
    pLp.topMargin = C.dp(this,12);
    playBtns.addView(play1, pLp);
    LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(0, -2, 1);
    cLp.topMargin = C.dp(this,12); cLp.leftMargin = C.dp(this,8);
    playBtns.addView(cont, cLp);
    top.addView(playBtns);
    TextView note = text(C.num(Data.reciters(this).size()) + " قارئًا · التلاوة تُبث عبر الإنترنت إلا السور المحمّلة", 11, C.MUTED, Typeface.NORMAL);
    note.setPadding(0, C.dp(this,8), 0, 0); top.addView(note);
    content.addView(top, lp(0, 0, 0, 10));

    // Listen filter: all surahs / downloaded only / downloaded for all reciters
    LinearLayout flt = card();
    infoText = text("", 13, C.INK, Typeface.NORMAL); flt.addView(infoText);
    LinearLayout fr = new LinearLayout(this); fr.setOrientation(LinearLayout.HORIZONTAL);
    // The chip highlighting depends on these two flags. Both false means "all", whatever the
    // stored value.
    boolean dlOn = "dl".equals(filter);
    if (filter == null) filter = Data.prefs(this).getString("listen_filter", "all");
    boolean dlAll = "alldl".equals(filter);
    chipAll  = button("كل السور", dlOn || dlAll ? C.SOFT : C.ACCENT, dlOn || dlAll ? C.INK : C.onGold());
    chipDl   = button("المحمّلة فقط", dlOn ? C.ACCENT : C.SOFT, dlOn ? C.onGold() : C.INK);
    chipAllDl = button("المحمّلة لكل الشيوخ", dlAll ? C.ACCENT : C.SOFT, dlAll ? C.onGold() : C.INK);
    // Each chip stores its value and calls build, which reads the preference back, so the filter
    // survives leaving the screen.
    chipAll.setOnClickListener(v -> { filter = "all"; Data.prefs(this).edit().putString("listen_filter", filter).apply(); build(); });
    chipDl.setOnClickListener(v -> { filter = "dl"; Data.prefs(this).edit().putString("listen_filter", filter).apply(); build(); });
    chipAllDl.setOnClickListener(v -> { filter = "alldl"; Data.prefs(this).edit().putString("listen_filter", filter).apply(); build(); });
    LinearLayout.LayoutParams b1 = new LinearLayout.LayoutParams(0, -2, 1); b1.topMargin = C.dp(this,12);
    LinearLayout.LayoutParams b2 = new LinearLayout.LayoutParams(0, -2, 1); b2.topMargin = C.dp(this,12); b2.leftMargin = C.dp(this,8);
    fr.addView(chipAll, b1); fr.addView(chipDl, b2); flt.addView(fr);
    LinearLayout.LayoutParams b3 = new LinearLayout.LayoutParams(-1, -2); b3.topMargin = C.dp(this,8);
    flt.addView(chipAllDl, b3);
    content.addView(flt, lp(0, 0, 0, 10));

    // Search — live-filters the surah list below by name
    android.widget.EditText search = new android.widget.EditText(this);
    search.setHint("ابحث عن سورة...");
    search.setTextSize(14);
    search.setSingleLine(true);
    C.field(search);
    // The text is restored before the watcher is attached, so the restore doesn't trigger an extra
    // fillList.
    search.setText(query);
    search.setBackground(C.cardBg(this));
    search.setPadding(C.dp(this,14), C.dp(this,11), C.dp(this,14), C.dp(this,11));
    search.addTextChangedListener(new android.text.TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int c, int n) {}
      @Override public void onTextChanged(CharSequence s, int a, int c, int n) {}
      // Redraws only the rows, not the whole page, so the search field keeps focus and the
      // keyboard stays open while typing.
      @Override public void afterTextChanged(android.text.Editable s) { query = s.toString(); fillList(); }
    });
    content.addView(search, lp(0, 0, 0, 10));

    list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
    content.addView(list, lp(0, 0, 0, 0));
    content.addView(bulkSection(), lp(0, C.dp(this,24), 0, 0));
    // Rows are drawn only after infoText and list exist, because fillList writes into both.
    fillList();
    // With the intent extra "bulk_demo", the bulk card shows a running state with fixed counters,
    // and no download is started.
    if (getIntent().getBooleanExtra("bulk_demo", false)) { // demo state for the bulk section
      bulkRunning = true; bulkTotal = pendingSurahs().size(); bulkDone = 17; bulkBytes = 18_874_368L;
    }
    paintBulk();
    // A surah requested via the "play_surah" preference is played once here.
    int pending = Data.prefs(this).getInt("play_surah", 0);
    // The preference is reset to 0 before playing, so a later rebuild such as onResume doesn't
    // start the same surah again.
    if (pending > 0) {
      Data.prefs(this).edit().putInt("play_surah", 0).apply();
      playSurah(pending);
    }
  }

  private void paintAuto() {
    if (autoBtn == null) return;
    // Same default of true as the auto button's click handler, so an unset preference shows as on.
    boolean on = Data.prefs(this).getBoolean("auto_next", true);
    autoBtn.setText(on ? "تلقائي ✓" : "تلقائي");
    autoBtn.setTextColor(on ? C.onGold() : 0xCCFFFFFF);
    autoBtn.setBackground(C.round(on ? C.ACCENT : 0x1AFFFFFF, 100, this));
    autoBtn.setContentDescription(on ? "التشغيل التلقائي مفعّل" : "التشغيل التلقائي متوقف");
  }

  /** Sleep timer (مؤقت النوم): preset minutes or a custom value; while active
      the list shows the remaining time and lets you cancel. */
  private void pickSleepTimer() {
    // Preset minutes fill indices 0 to 7, and index 8 is the custom entry. When a timer is
    // running, index 9 holds the remaining-minutes line and the final entry moves to 10. Otherwise
    // the final entry is 9.
    final int[] mins = {1, 5, 15, 30, 45, 60, 90, 120};
    boolean active = PlayerService.sleepLeftMs() > 0;
    String[] items = new String[mins.length + 2 + (active ? 1 : 0)];
    for (int i = 0; i < mins.length; i++) items[i] = C.num(mins[i]) + " دقيقة";
    items[mins.length] = "مدة أخرى…";
    // Remaining whole minutes, at least 1. For example, 150000 ms left gives 2.
    if (active) items[mins.length + 1] = "المتبقي " + C.num(Math.max(1, PlayerService.sleepLeftMs() / 60000)) + " دقيقة — إيقاف المؤقت";
    int cancelIdx = mins.length + 1 + (active ? 1 : 0);
    items[cancelIdx] = active ? "إلغاء" : "بدون";
    new AlertDialog.Builder(this).setTitle("مؤقت النوم").setItems(items, (d, w) -> {
      // The remaining-time line and the final entry clear the sleep timer, whether the final one
      // is labelled as cancel or as none.
      if (w > mins.length) { PlayerService.clearSleep(this); return; }
      if (w == mins.length) { // custom minutes
        final android.widget.EditText ed = new android.widget.EditText(this);
        ed.setInputType(InputType.TYPE_CLASS_NUMBER);
        ed.setHint("بالدقائق");
        ed.setTextColor(C.sheetInk()); ed.setHintTextColor(C.sheetMuted());
        new AlertDialog.Builder(this).setTitle("مؤقت النوم").setView(ed)
          .setPositiveButton("ابدأ", (d2, w2) -> {
            int m;
            try {
              // Non-numeric or overflowing input ends the dialog silently, and so does a value of
              // 0 or less. A custom value is not stored in "sleep_min".
              m = Integer.parseInt(ed.getText().toString().trim());
            } catch (Exception ignored) { return; }
            if (m <= 0) return;
            PlayerService.setSleepMinutes(this, m); Toast.makeText(this, "سيتوقف بعد " + C.num(m) + " دقيقة", Toast.LENGTH_SHORT).show();
          }).setNegativeButton("إلغاء", null).show();
        return;
      }
      if (w >= 0 && w < mins.length) {
        // Preset choices are also stored in "sleep_min" before the timer starts.
        Data.prefs(this).edit().putInt("sleep_min", mins[w]).apply();
        PlayerService.setSleepMinutes(this, mins[w]);
        Toast.makeText(this, "سيتوقف بعد " + C.num(mins[w]) + " دقيقة", Toast.LENGTH_SHORT).show();
      }
    }).show();
  }

  /** "All reciters" downloaded view: which surah / by whom / file size — e.g.
   *  surah 15 downloaded twice (two reciters) shows as two entries. */
  private void fillEveryReciter() {
    // Shows every downloaded file across reciters, sorted by surah and then by reciter name. This
    // is the "alldl" filter.
    List<Object[]> all = downloadedEverywhere();
    String nq = Data.norm(query);
    int shown = 0; long tot = 0;
    java.util.Set<String> who = new java.util.HashSet<>();
    final List<Data.Surah> surs = Data.surahs(this);
    for (final Object[] entry : all) {
      int n = (Integer) entry[0]; String rec = (String) entry[1]; final File f = (File) entry[2];
      String nm = (n >= 1 && n <= surs.size()) ? surs.get(n - 1).plain : String.valueOf(n);
      // The search matches the normalised "surah name plus reciter" string, so typing a reciter's
      // name also filters these rows.
      if (nq.length() > 0 && !Data.norm("سورة " + nm + " " + rec).contains(nq)) continue;
      // Totals count only rows that pass the search, so the header describes what is shown.
      shown++; tot += f.length(); who.add(rec);
      LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(C.dp(this,10), C.dp(this,10), C.dp(this,10), C.dp(this,10));
      android.widget.ImageView chk = C.icon(this, R.drawable.ic_check, C.onGold(), 16); chk.setBackground(C.round(C.ACCENT, 10, this));
      chk.setPadding(C.dp(this,9), C.dp(this,9), C.dp(this,9), C.dp(this,9));
      chk.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this,34), C.dp(this,34)));
      LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
      info.setPadding(C.dp(this,12), 0, C.dp(this,12), 0);
      info.addView(text("سورة " + nm + " — " + rec, 16, C.INK, Typeface.BOLD));
      // Size in tenths of a MiB. For example, 2,621,440 bytes is 2.5 MiB, which gives 25 and is
      // shown as "2.5". Anything under 0.05 MiB rounds to 0 and gets the "less than a megabyte"
      // label.
      long sz10 = Math.round(f.length() / 1048576f * 10);
      info.addView(text(sz10 < 1 ? "أقل من ميجا" : (C.num(sz10 / 10) + "." + C.num(sz10 % 10) + " ميجا"), 12, C.MUTED, Typeface.NORMAL));
      // Play and delete buttons
      android.widget.ImageView play = C.icon(this, R.drawable.ic_play, C.gold(), 16); play.setBackground(C.round(C.SOFT, 10, this));
      play.setPadding(C.dp(this,9), C.dp(this,9), C.dp(this,9), C.dp(this,9));
      play.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this,36), C.dp(this,36)));
      final int sN = n; final String su = nm;
      play.setOnClickListener(new RecitersFillClickListener(this, f, su, rec, sN));
      android.widget.ImageView trash = C.icon(this, R.drawable.ic_delete, 0xFFFFFFFF, 16); trash.setBackground(C.round(C.RED, 10, this));
      trash.setPadding(C.dp(this,9), C.dp(this,9), C.dp(this,9), C.dp(this,9));
      trash.setContentDescription("حذف الملف المحمّل");
      // Deletes exactly this file. confirmDelete would instead rebuild the path from the active
      // reciter and moshaf.
      trash.setOnClickListener(v -> confirmDeleteFile(f, "سورة " + su + " — " + rec));
      LinearLayout.LayoutParams trLp = new LinearLayout.LayoutParams(C.dp(this,34), C.dp(this,34));
      trLp.rightMargin = C.dp(this,8);
      row.addView(chk); row.addView(trash, trLp); row.addView(info, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(play);
      list.addView(row);
      View div = new View(this); div.setBackgroundColor(C.dark ? 0x22FFFFFF : 0x14000000);
      list.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, C.dp(this,0.6f))));
    }
    // Whole MiB in the header come from integer division, so 2.9 MiB counts as 2.
    if (infoText != null) infoText.setText(shown == 0
      ? "مفيش سور محمّلة على الجهاز لحد دلوقتي."
      : "المحمّلة لكل الشيوخ: " + C.num(shown) + " سورة · " + C.num(tot / 1048576) + " ميجا · من " + C.num(who.size()) + " قارئ.");
    if (shown == 0) {
      TextView em = text("مفيش سور محمّلة على الجهاز لحد دلوقتي. حمّل سورة من أي قارئ وهتلاقيها هنا.", 13, C.MUTED, Typeface.NORMAL);
      em.setGravity(Gravity.CENTER); em.setPadding(0, C.dp(this,20), 0, C.dp(this,20)); list.addView(em);
    }
    // The delete-all button appears only when at least one row is shown. Passing true makes it
    // remove every reciter's files.
    if (shown > 0) addDeleteAll(true, shown, who.size());
  }

  /** play button of one row in fillEveryReciter, reached through RecitersFillClickListener. */
  void playDownloaded(File f, String su, String rec, int sN, View v2) {
    // Plays this exact file by path with a "surah - reciter" title, using the shorter
    // PlayerService.play call with no network sources.
    PlayerService.play(this, new String[]{f.getAbsolutePath()},
      "سورة " + su + " - " + rec);
    playingSurah = sN;
  }

  /** red "حذف كل المنزّل" button with a confirm — all reciters, or just the
      active one. */
  private void addDeleteAll(final boolean allReciters, int n, int nReciters) {
    TextView delAll = C.tv(this, "حذف كل المنزّل", 14, C.RED, Typeface.BOLD);
    delAll.setGravity(Gravity.CENTER);
    delAll.setPadding(C.dp(this,14), C.dp(this,12), C.dp(this,14), C.dp(this,12));
    android.graphics.drawable.GradientDrawable dg = C.round(0x00000000, 14, this);
    dg.setStroke(Math.max(1, C.dp(this,1)), C.RED); delAll.setBackground(dg);
    // Names the active reciter in the single-reciter confirm title. The name is read when the
    // button is built.
    final String scope = reciter == null ? "" : "الشيخ " + reciter.name;
    delAll.setOnClickListener(v -> new AlertDialog.Builder(this)
      .setTitle(allReciters ? "حذف كل المنزّل؟" : "حذف كل منزّل " + scope + "؟")
      .setMessage("هيتشال " + C.num(n) + " سورة من التخزين" + (allReciters && nReciters > 1 ? " من " + C.num(nReciters) + " قارئ" : "") + ". تقدر تحمّلهم تاني في أي وقت.")
      .setPositiveButton("حذف", (d, w) -> { int c = deleteAll(allReciters); Toast.makeText(this, "اتحذف " + C.num(c) + " سورة", Toast.LENGTH_SHORT).show(); fillList(); })
      .setNegativeButton("إلغاء", null).show());
    list.addView(delAll, lp(0, 12, 0, 8));
  }

  /** Delete downloaded audio files on disk. all=true wipes every reciter's. */
  private int deleteAll(boolean all) {
    // Reads the same folder audioFile writes to. A null listing means nothing to delete and
    // returns 0.
    File[] fs = new File(getExternalFilesDir(null), "audio").listFiles();
    if (fs == null) return 0;
    // The prefix matches every server of the active reciter, not only the current moshaf. The
    // underscore keeps reciter 1 ("1_") from matching reciter 12 ("12_...").
    String pfx = reciter == null ? "" : (reciter.id + "_");
    int c = 0;
    for (File f : fs) {
      // Counts only regular files of at least 1000 bytes whose delete call returned true.
      if (f.isFile() && f.length() >= 1000 && (all || f.getName().startsWith(pfx)) && f.delete()) c++;
    }
    return c;
  }

  /** Scan the audio dir for every downloaded surah across all reciters.
      Filenames are {reciterId}_{server.hashCode()}_{surah:03d}.mp3 (see
      audioFile); an unknown reciter id shows as "قارئ <id>". */
  private java.util.List<Object[]> downloadedEverywhere() {
    java.util.List<Object[]> out = new java.util.ArrayList<>();
    File[] fs = new File(getExternalFilesDir(null), "audio").listFiles();
    if (fs == null) return out;
    java.util.Map<Integer, String> idToName = new java.util.HashMap<>();
    for (Data.Reciter rr : Data.reciters(this)) idToName.put(rr.id, rr.name);
    // Groups are the reciter id, the server hash (which may be negative) and a three-digit surah
    // number. For example, "7_-123_002.mp3" yields surah 2 of reciter 7.
    Pattern nm = Pattern.compile("^(\\d+)_(-?\\d+)_(\\d{3})\\.mp3$");
    for (File f : fs) {
      // Files of 1000 bytes or less are treated as broken and left out, the same size rule
      // fillList uses.
      if (f == null || !f.isFile() || f.length() <= 1000) continue;
      Matcher m = nm.matcher(f.getName());
      if (!m.matches()) continue;
      int n; try { n = Integer.parseInt(m.group(3)); } catch (Exception e) { continue; }
      // Surah numbers outside 1 to 114 are dropped, so the n - 1 lookup in fillEveryReciter stays
      // in range.
      if (n < 1 || n > 114) continue;
      int rid; try { rid = Integer.parseInt(m.group(1)); } catch (Exception e) { continue; }
      // Reciter ids with no known reciter get a generic label built from the id.
      String rec = idToName.get(rid); if (rec == null) rec = "قارئ " + C.num(rid);
      out.add(new Object[]{n, rec, f});
    }
    // Sorts by surah number, then by reciter name, so repeated downloads of one surah end up next
    // to each other.
    java.util.Collections.sort(out, (a, b) -> {
      int na = (Integer) a[0], nb = (Integer) b[0];
      return na != nb ? (na - nb) : ((String) a[1]).compareTo((String) b[1]);
    });
    return out;
  }

  private void confirmDeleteFile(File f, String label) { // one file, from "كل المنزّل"
    // At 1 MiB or more the size is given in megabytes. Below that it is given in kilobytes,
    // floored, with a minimum of 1, so a 500-byte file shows 1.
    long fb = f.exists() ? f.length() : 0; String sz = fb >= 1048576 ? C.num(Math.round(fb / 1048576f * 10) / 10) + " ميجا" : C.num(Math.max(1, fb / 1024)) + " كيلو";
    new AlertDialog.Builder(this).setTitle("حذف " + label + "؟")
      .setMessage("هيتشال ملف الصوت " + sz + " من التخزين. تقدر تحمّله تاني في أي وقت.")
      .setPositiveButton("حذف", (d, w) -> {
        // A file that is already gone counts as deleted, so the toast reports success.
        boolean ok = !f.exists() || f.delete();
        Toast.makeText(this, ok ? ("اتحذفت · اتوفّر " + sz) : "مقدرتش أحذف الملف", Toast.LENGTH_SHORT).show();
        fillList();
      })
      .setNegativeButton("إلغاء", null).show();
  }

  private void confirmDelete(int n, String nm) { // one downloaded surah, from the red trash
    // The path is rebuilt from the active reciter and moshaf, so it names the same file the row
    // was built from.
    File f = audioFile(n);
    long fb = f.exists() ? f.length() : 0; String sz = fb >= 1048576 ? C.num(Math.round(fb / 1048576f * 10) / 10) + " ميجا" : C.num(Math.max(1, fb / 1024)) + " كيلو";
    new AlertDialog.Builder(this).setTitle("حذف " + nm + "؟")
      .setMessage("هيتشال ملف الصوت " + sz + " من التخزين.\nالسورة هتفضل في «كل السور»، وتقدر تسمعها من الإنترنت أو تحمّلها تاني في أي وقت.")
      .setPositiveButton("حذف", (d, w) -> {
        boolean ok = !f.exists() || f.delete();
        Toast.makeText(this, ok ? ("اتحذفت · اتوفّر " + sz) : "مقدرتش أحذف الملف", Toast.LENGTH_SHORT).show();
        fillList();
      })
      .setNegativeButton("إلغاء", null).show();
  }

  private void fillList() {
    // Nothing to draw before build has created the container.
    if (list == null) return;
    list.removeAllViews();
    // The all-reciters view has its own rows and summary, so this path returns early.
    if ("alldl".equals(filter)) { fillEveryReciter(); return; }
    Set<Integer> allowed = new HashSet<>();
    for (String s : moshaf.list.split(",")) { try { allowed.add(Integer.parseInt(s.trim())); } catch (Exception e) {} }
    String nq = Data.norm(query);
    int cnt = 0; long tot = 0;
    for (Data.Surah s : Data.surahs(this)) {
      if (!allowed.contains(s.n)) continue;
      final int n = s.n;
      // Files of 1000 bytes or less count as not downloaded, so a broken file shows the download
      // badge again.
      File f = audioFile(n); boolean dl = f.exists() && f.length() > 1000; // tiny = faulty
      // Counting happens before the filter and search checks, so the summary covers every
      // downloaded surah of this moshaf, not just the visible rows.
      if (dl) { cnt++; tot += f.length(); }
      if ("dl".equals(filter) && !dl) continue;
      // Matches against the normalised s.name, while the row shows s.plain.
      if (nq.length() > 0 && !Data.norm(s.name).contains(nq)) continue; // live search

      LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(C.dp(this,10), C.dp(this,10), C.dp(this,10), C.dp(this,10));
      // Downloaded surahs get a check badge with no click action. Others get a download badge that
      // opens the confirm dialog.
      android.widget.ImageView badge = C.icon(this, dl ? R.drawable.ic_check : R.drawable.ic_download, dl ? C.onGold() : 0xFFFFFFFF, 16);
      badge.setBackground(C.round(dl ? C.ACCENT : C.GREEN, 10, this));
      badge.setPadding(C.dp(this,9), C.dp(this,9), C.dp(this,9), C.dp(this,9));
      badge.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this,34), C.dp(this,34)));
      LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
      info.setPadding(C.dp(this,12), 0, C.dp(this,12), 0);
      info.addView(text("سورة " + s.plain, 16, C.INK, Typeface.BOLD));
      info.addView(text(C.num(s.count) + " آية · " + s.type, 12, C.MUTED, Typeface.NORMAL));
      // play icon
      android.widget.ImageView play = C.icon(this, R.drawable.ic_play, C.gold(), 16); play.setBackground(C.round(C.SOFT, 10, this));
      play.setPadding(C.dp(this,9), C.dp(this,9), C.dp(this,9), C.dp(this,9));
      play.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this,36), C.dp(this,36)));
      play.setOnClickListener(v -> playSurah(n));
      android.widget.ImageView trash = null;
      if (dl) {
        badge.setContentDescription("منزّلة"); // state only — never deletes directly
        trash = C.icon(this, R.drawable.ic_delete, 0xFFFFFFFF, 16); trash.setBackground(C.round(C.RED, 10, this));
        trash.setPadding(C.dp(this,9), C.dp(this,9), C.dp(this,9), C.dp(this,9));
        trash.setContentDescription("حذف الملف المحمّل");
        // The trash button goes through the confirm dialog, and that dialog deletes the file from
        // audioFile.
        trash.setOnClickListener(v -> confirmDelete(n, "سورة " + s.plain));
      } else {
        badge.setContentDescription("تحميل");
        badge.setOnClickListener(v -> askDownload(n));
      }
      row.addView(badge);
      if (trash != null) { LinearLayout.LayoutParams trLp = new LinearLayout.LayoutParams(C.dp(this,34), C.dp(this,34)); trLp.rightMargin = C.dp(this,8); row.addView(trash, trLp); }
      row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
      row.addView(play);
      list.addView(row);
      View div = new View(this); div.setBackgroundColor(C.dark ? 0x22FFFFFF : 0x14000000);
      list.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, C.dp(this,0.6f))));
    }
    if (infoText != null) infoText.setText("المحمّلة بصوت هذا القارئ: " + C.num(cnt) + " سورة · " + C.num(tot / 1048576) + " ميجا. التلاوة تُبث عبر الإنترنت إلا السور المحمّلة.");
    // Offered only when this moshaf has at least one downloaded surah. Passing false limits the
    // deletion to the active reciter's prefix.
    if (cnt > 0) addDeleteAll(false, cnt, 1);
  }

  /** All local-file / remote sources for one surah under this reciter. Local
   *  accepted down to 1 KB — only truly faulty (<1 KB) files are rejected. */
  private String[] sourcesFor(int n) {
    // The insertion order puts the local file first, then a partial file, then one URL from each
    // of the reciter's moshafs that lists the surah. Duplicate URLs collapse. How the array is
    // used is up to PlayerService.
    LinkedHashSet<String> out = new LinkedHashSet<>();
    File f = audioFile(n);
    // The same 1000-byte threshold as fillList.
    if (f.exists() && f.length() > 1000) out.add(f.getAbsolutePath());
    File part = new File(f.getAbsolutePath() + ".part");
    if (part.exists() && part.length() > 1000) out.add(part.getAbsolutePath());
    for (Data.Moshaf m : reciter.moshaf) if (carries(m, n)) out.add(Data.audioUrl(m, n));
    return out.toArray(new String[0]);
  }

  private boolean downloadWhole(String url, File dest) { return downloadWhole(url, dest, false); }

  /** @param cancellable when true (bulk), stop copying between HTTP chunks once cancel is set. */
  private boolean downloadWhole(String url, File dest, boolean cancellable) {
    // Accepts 200 or 206. Any other status, or any exception, returns false, and the caller then
    // deletes the partial file.
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(15000); c.setReadTimeout(30000);
      int code = c.getResponseCode();
      if (code != 200 && code != 206) return false;
      // Both streams close on every way out, a failed read included.
      try (InputStream is = c.getInputStream(); FileOutputStream out = new FileOutputStream(dest)) {
        byte[] buf = new byte[32768]; int rd;
        while ((rd = is.read(buf)) != -1) {
          // Cancellation is checked once per 32 KiB chunk, and only for bulk calls, so a single
          // download always runs to the end or fails.
          if (cancellable && bulkCancel) return false;
          out.write(buf, 0, rd);
        }
        return true;
      }
    } catch (Exception e) { return false; }
  }
  private boolean downloadAyahs(String pattern, int surah, int ayahs, File dest) { return downloadAyahs(pattern, surah, ayahs, dest, false); }

  /**
   * Fetches each ayah with the pattern formatted by surah and ayah number, and appends the raw
   * bytes of every response into one file. For example, a surah with 7 ayahs means 7 requests
   * written back to back.
   */
  private boolean downloadAyahs(String pattern, int surah, int ayahs, File dest, boolean cancellable) {
    // The file and each response stream close on every way out, a failed request included.
    try (FileOutputStream out = new FileOutputStream(dest)) {
      byte[] buf = new byte[32768]; int rd;
      for (int a = 1; a <= ayahs; a++) {
        // Cancellation is checked only between ayahs, and any non-200/206 response abandons the
        // whole surah.
        if (cancellable && bulkCancel) return false;
        String url = String.format(Locale.ROOT, pattern, surah, a);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        int code = c.getResponseCode();
        if (code != 200 && code != 206) return false;
        try (InputStream is = c.getInputStream()) {
          while ((rd = is.read(buf)) != -1) out.write(buf, 0, rd);
        }
      }
      return true;
    } catch (Exception e) { return false; }
  }

  private static boolean carries(Data.Moshaf m, int n) {
    // Linear scan of the comma list. Entries that don't parse are skipped.
    for (String s : m.list.split(",")) { try { if (Integer.parseInt(s.trim()) == n) return true; } catch (Exception e) {} }
    return false;
  }

  /** Plays a surah of the active reciter and remembers it as the last one played. */
  private void playSurah(int n) {
    // Set before the call to PlayerService, so the previous and next buttons work from this surah
    // straight away.
    playingSurah = n;
    // Stored per reciter id. lastPlayed and the continue button read it back.
    Data.prefs(this).edit().putInt("last_surah_" + reciter.id, n).apply();
    Data.Surah su = Data.surahs(this).get(n - 1);
    // The title follows the "surah - reciter" form the tick splits. The everyayah pattern, surah
    // number, ayah count and reciter details go along with the source list.
    PlayerService.play(this, sourcesFor(n),
      "سورة " + su.plain + " - " + reciter.name,
      Data.everyayahPattern(reciter.id),
      n, su.count,
      reciter.name, reciter.id, reciter.moshaf.indexOf(moshaf));
  }

  /** Play the next kept surah in this moshaf set. No wrap-around. */
  private void playNext() {
    // 0 means nothing is loaded, and 114 has no successor.
    if (playingSurah <= 0 || playingSurah >= 114) return;
    Set<Integer> sl = new HashSet<>();
    for (String s : moshaf.list.split(",")) { try { sl.add(Integer.parseInt(s.trim())); } catch (Exception e) {} }
    int n = playingSurah;
    // Climbs until it finds a surah in the moshaf's list. For example, with "1,2,5" and surah 2
    // playing, 5 plays. From 5 the counter passes 114 and the method returns without playing.
    while (true) {
      if (++n > 114) return;
      if (sl.contains(n)) break;
    }
    playSurah(n);
  }

  private void askDownload(int n) {
    AlertDialog a = new AlertDialog.Builder(this)
      .setTitle("تحميل سورة " + Data.surahs(this).get(n-1).plain + "؟")
      .setMessage("هيتحمّل ملف الصوت من الإنترنت، والتحميل بياخد من بياناتك.")
      .setPositiveButton("نعم", (d, w) -> download(n, null))
      .setNegativeButton("لا", null).create();
    // Button colours and the RTL direction are applied in the show listener because the buttons
    // exist only once the dialog is shown.
    a.setOnShowListener(d -> { // green confirm, red cancel, forced RTL
      a.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(C.GREEN);
      a.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(C.RED);
      try { a.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL); } catch (Throwable x) {}
    });
    a.show();
  }

  private void download(int n, Runnable done) { download(n, done, false); }

  private void download(int n, Runnable done, boolean background) {
    // A duplicate request still posts its callback, so a bulk chain moves on to the next surah
    // instead of stalling.
    if (downloading.contains(n)) { if (done != null) uiHandler.post(done); return; }
    downloading.add(n);
    final File dest = audioFile(n);
    // Downloads come only from the active moshaf's server, which matches the server hash in dest's
    // name.
    final String url = Data.audioUrl(moshaf, n);
    // Taken now with dest, so a reciter switched mid-download cannot fill this file with another's
    // ayahs.
    final String pattern = Data.everyayahPattern(reciter.id);
    // Download on a worker thread into a .part file; bulk uses cancellable=true.
    new Thread(() -> {
      File part = new File(dest.getAbsolutePath() + ".part");
      // In bulk mode the copy loop watches bulkCancel. A single download passes false and ignores
      // it.
      boolean ok = downloadWhole(url, part, background); // whole-surah mp3 first
      // The per-ayah fallback is skipped once a bulk run is cancelled. A null pattern also leaves
      // ok false.
      if (!ok && !(background && bulkCancel)) { // per-ayah stitch fallback
        int ayahs = Data.surahs(this).get(n-1).count;
        if (pattern != null) ok = downloadAyahs(pattern, n, ayahs, part, background);
      }
      // The file counts as good only if the fetch succeeded, it is over 1000 bytes, and the rename
      // succeeds. The final name appears only when all three hold, so a partial file is never
      // listed as downloaded.
      final boolean good = ok && part.length() > 1000 && part.renameTo(dest);
      if (!good) part.delete();
      // The size is read on the worker thread, before the hop back to the UI thread.
      final long sizeCache = good ? dest.length() : 0;
      uiHandler.post(() -> {
        // Removed on the UI thread, where it was added, so the set is only touched from one
        // thread.
        downloading.remove(n);
        if (background) { if (good) { bulkDone++; bulkBytes += sizeCache; } }
        else if (!good) Toast.makeText(this, "فشل تحميل السورة، تأكد من الإنترنت", Toast.LENGTH_SHORT).show();
        // In bulk mode this callback starts the next surah or ends the run. It runs before the
        // redraw below.
        if (done != null) done.run();
        // Bulk mode refreshes only the rows and the progress card. A single download rebuilds the
        // whole page, which also refreshes the bulk card's pending count and estimate.
        if (background) { fillList(); paintBulk(); } else build();
      });
    }).start();
    if (!background) Toast.makeText(this, "بدأ التحميل", Toast.LENGTH_SHORT).show();
  }

  // ---------- bulk download (download everything for offline) ----------

  private LinearLayout bulkSection() {
    LinearLayout c = card();
    c.addView(text("تحميل كل السور للاستماع بدون إنترنت", 14, C.heading(), Typeface.BOLD));
    // The pending count and the size estimate are computed once per build.
    ArrayList<Integer> pend = pendingSurahs();
    TextView est = text(pend.isEmpty() ? "كل سور هذا القارئ منزّلة بالفعل."
        : C.num(pend.size()) + " سورة مش منزّلة بصوت " + reciter.name
        + " · حوالي " + C.num(mb(estimateBytes(pend))) + " م.ب",
        12, C.MUTED, Typeface.NORMAL);
    est.setPadding(0, C.dp(this,8), 0, 0); c.addView(est);
    TextView note = text("التحميل بيستخدم بيانات الإنترنت. لو بتدفع لكل جيجابايت، ده الحجم اللي هيتحمّل.",
      11, C.MUTED, Typeface.NORMAL);
    note.setPadding(0, C.dp(this,8), 0, 0); c.addView(note);
    bulkSlot = new LinearLayout(this); bulkSlot.setOrientation(LinearLayout.VERTICAL);
    c.addView(bulkSlot);
    return c;
  }

  private void paintBulk() {
    if (bulkSlot == null) return;
    bulkSlot.removeAllViews();
    // A running bulk shows counters, a bar and a stop button. Otherwise it shows the last run's
    // summary, if there was one, plus a start button.
    if (bulkRunning) {
      TextView p = text("بيتم التحميل: " + C.num(bulkDone) + " من " + C.num(bulkTotal)
        + " · " + C.num(mb(bulkBytes)) + " م.ب", 13, C.INK, Typeface.BOLD);
      p.setPadding(0, C.dp(this,12), 0, 0); bulkSlot.addView(p);
      ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      // The maximum is at least 1, so an empty total never gives the bar a maximum of 0.
      pb.setMax(Math.max(1, bulkTotal)); pb.setProgress(bulkDone);
      LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, C.dp(this,6)); bl.topMargin = C.dp(this,8);
      bulkSlot.addView(pb, bl);
      final TextView stop = outlineButton("إيقاف التحميل");
      // Stopping only sets the flag. The current surah stops at its next chunk or ayah, and the
      // chain then sees the flag and calls finishBulk(true).
      stop.setOnClickListener(v -> { bulkCancel = true; stop.setText("بيتم الإيقاف…"); stop.setEnabled(false); });
      LinearLayout.LayoutParams bt = new LinearLayout.LayoutParams(-1, -2); bt.topMargin = C.dp(this,12);
      bulkSlot.addView(stop, bt);
    } else {
      // The summary appears after a cancelled run or when at least one surah was downloaded.
      if (bulkStopped || bulkDone > 0) { // end state summary
        TextView q = text(bulkStopped
          ? "اتوقف التحميل بعد " + C.num(bulkDone) + " سورة (" + C.num(mb(bulkBytes)) + " م.ب)."
          : "تم تحميل " + C.num(bulkDone) + " سورة (" + C.num(mb(bulkBytes)) + " م.ب).",
          12, C.MUTED, Typeface.NORMAL);
        q.setPadding(0, C.dp(this,12), 0, 0); bulkSlot.addView(q);
      }
      LinearLayout startBtn = iconButton(R.drawable.ic_download, "تحميل كل السور…", C.SOFT, C.INK);
      startBtn.setOnClickListener(v -> askBulk());
      LinearLayout.LayoutParams bs = new LinearLayout.LayoutParams(-1, -2); bs.topMargin = C.dp(this,12);
      bulkSlot.addView(startBtn, bs);
    }
  }

  private ArrayList<Integer> pendingSurahs() {
    ArrayList<Integer> v = new ArrayList<>();
    // No moshaf loaded means nothing is pending.
    if (moshaf == null) return v;
    for (String s : moshaf.list.split(",")) {
      // Only existence is checked here, not size. Unparseable entries are skipped.
      try { int n = Integer.parseInt(s.trim()); if (!audioFile(n).exists()) v.add(n); } catch (Exception e) {}
    }
    return v;
  }

  /**
   * Rounds to the nearest MiB. For example, 1,572,864 bytes (1.5 MiB) gives 2.
   */
  private long mb(long bytes) { return Math.round(bytes / 1048576.0); }

  /** Bitrate in kbps parsed from the moshaf server path; defaults to 128. */
  private int bitrateKbps() {
    // Reads the active moshaf's server, lower-cased, so matching is case-insensitive. A missing
    // moshaf gives an empty string and the default.
    String srv = moshaf == null ? "" : moshaf.server.toLowerCase(java.util.Locale.ROOT);
    // The first "/k/" path segment found, in list order, wins. The suffix checks below run only
    // when none is found.
    for (int k : new int[]{32, 40, 48, 64, 128, 192}) if (srv.contains("/" + k + "/")) return k;
    if (srv.endsWith("/r2/")) return 64;
    if (srv.endsWith("/r3/")) return 32;
    if (srv.endsWith("/r4/")) return 192;
    return 128;
  }

  /** Rough byte estimate for one surah from its ayah count and the bitrate
      (about 7.4 seconds of audio per ayah). */
  private long estBytes(int n) {
    int ayahs;
    try { ayahs = Data.surahs(this).get(n - 1).count; } catch (Exception e) { return 0; }
    // Ayah count times kbps times 925 bytes. For example, 7 ayahs at 128 kbps gives 7 × 118,400 =
    // 828,800 bytes. An unknown surah gives 0.
    return ayahs * (bitrateKbps() * 925L);
  }

  private long estimateBytes(java.util.List<Integer> ns) {
    long t = 0;
    // Sums the per-surah estimates. An empty list gives 0.
    for (int n : ns) t += estBytes(n);
    return t;
  }

  /** Measure the total download size from the server (HEAD Content-Length); callback gets
   *  (bytes, exact). Falls back to the estimate when the server withholds it. */
  interface SizeCb { void done(long bytes, boolean exact); }
  private void measure(final java.util.List<Integer> ns, final SizeCb cb) {
    // An outer thread waits on the futures so that the UI thread never blocks. Up to six size
    // probes run at the same time.
    new Thread(() -> {
      java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(6);
      java.util.List<java.util.concurrent.Future<Long>> futs = new java.util.ArrayList<>();
      for (final int n : ns) futs.add(pool.submit(() -> sizeOf(n)));
      long total = 0; boolean exact = true;
      // Futures are read in submission order, so index i matches ns.get(i) for the fallback
      // estimate.
      for (int i = 0; i < futs.size(); i++) {
        long b = -1;
        try { b = futs.get(i).get(); } catch (Exception ignored) {}
        if (b > 0) total += b;
        else { total += estBytes(ns.get(i)); exact = false; } // heuristic fallback per surah
      }
      pool.shutdown();
      final long bytesFinal = total; final boolean exactFinal = exact;
      // The callback runs on the UI thread, so it can update dialog views directly.
      uiHandler.post(() -> cb.done(bytesFinal, exactFinal));
    }).start();
  }

  /** Byte size of one surah's audio for this reciter, or -1. Tries each moshaf
      that carries the surah until one reports a size. */
  private long sizeOf(int n) {
    // Tries the reciter's moshafs in order and returns the first positive size from a moshaf that
    // lists the surah. If none answers, it returns -1.
    for (Data.Moshaf m : reciter.moshaf) {
      if (!carries(m, n)) continue;
      long b = headBytes(Data.audioUrl(m, n));
      if (b > 0) return b;
    }
    return -1;
  }

  /** Content-Length of a URL: HEAD when the server honors it, else a 1-byte Range
   *  probe — parses the total from Content-Range. */
  private long headBytes(String url) {
    try { // 1) HEAD
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod("HEAD"); c.setConnectTimeout(8000); c.setReadTimeout(8000);
      c.setInstanceFollowRedirects(true);
      int code = c.getResponseCode(); long cl = c.getContentLengthLong(); c.disconnect();
      // Only a 200 with a positive length is trusted. Other answers fall through to the range
      // probe.
      if (code == 200 && cl > 0) return cl;
    } catch (Exception ignored) {}
    try { // 2) 1-byte Range probe
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      // Asks for just the first byte. A server that honours ranges answers 206 with the full size
      // in Content-Range.
      c.setRequestProperty("Range", "bytes=0-0");
      c.setConnectTimeout(8000); c.setReadTimeout(8000);
      int code = c.getResponseCode();
      String cr = c.getHeaderField("Content-Range"); long cl = c.getContentLengthLong(); c.disconnect();
      if (code == 206 && cr != null && cr.contains("/")) {
        // Takes the text after the last '/'. For example, "bytes 0-0/5242880" gives 5242880. A
        // non-numeric total fails to parse and falls through.
        try { return Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim()); } catch (Exception ignored) {}
      }
      // A 200 means the range header was ignored, so Content-Length is the full file size.
      if (code == 200 && cl > 0) return cl;
    } catch (Exception ignored) {}
    return -1;
  }

  private void askBulk() {
    final ArrayList<Integer> pend = pendingSurahs();
    if (pend.isEmpty()) { Toast.makeText(this, "كل سور هذا القارئ منزّلة بالفعل", Toast.LENGTH_SHORT).show(); return; }
    // A one-element array so that the measure callback can replace the estimate that the positive
    // button later passes to startBulk.
    final long[] estBox = { estimateBytes(pend) };
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setBackground(C.cardBg(this));
    int pad = C.dp(this, 20);
    body.setPadding(pad, C.dp(this, 10), pad, 0);
    body.addView(text("القارئ: " + reciter.name, 14, C.INK, Typeface.BOLD));
    // "Out of" counts the raw comma entries of the moshaf list.
    TextView cnt = text(C.num(pend.size()) + " سورة هتتحمّل دلوقتي، من أصل "
      + C.num(moshaf.list.split(",").length) + " سورة للقارئ.", 13, C.INK, Typeface.NORMAL);
    cnt.setPadding(0, C.dp(this, 8), 0, 0); body.addView(cnt);
    final TextView size = text("الحجم: بيتم حسابه… (تقريبًا " + C.num(mb(estBox[0])) + " م.ب)", 13, C.INK, Typeface.BOLD);
    size.setPadding(0, C.dp(this, 8), 0, 0); body.addView(size); // measured below
    TextView warn = text("هيتحمّل على بيانات الإنترنت، والحجم ده هو اللي هيتخصم من باقتك.",
      11, C.MUTED, Typeface.NORMAL);
    warn.setPadding(0, C.dp(this, 8), 0, 0); body.addView(warn);
    final AlertDialog dlg = new AlertDialog.Builder(this)
      .setTitle("تحميل كل السور؟")
      .setView(body)
      .setPositiveButton("تحميل", (d, w) -> startBulk(pend, estBox[0]))
      .setNegativeButton("إلغاء", null).create();
    // The download button stays disabled until measure reports, so the confirmed size is never the
    // first rough guess.
    dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false));
    dlg.show();
    measure(pend, (bytes, exact) -> { // per-surah sizes from the server, estimated where missing
      estBox[0] = bytes;
      // If the dialog was closed before the sizes arrived, the stored value still updates, but the
      // views are left alone.
      if (!dlg.isShowing()) return;
      size.setText("الحجم: " + C.num(mb(bytes)) + " م.ب" + (exact ? "" : " (تقديري)"));
      dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    });
  }

  private void startBulk(ArrayList<Integer> pend, long bytes) {
    // An empty list or a run already in progress makes a second start do nothing.
    if (pend.isEmpty() || bulkRunning) return;
    // Every counter and flag is reset before the first paint, so the previous run's summary is
    // replaced by fresh progress.
    bulkRunning = true; bulkCancel = false; bulkStopped = false; bulkTotal = pend.size(); bulkDone = 0; bulkBytes = 0;
    bulkEst = bytes; paintBulk();
    // The run works on its own copy, so the caller's list is left unchanged.
    final ArrayList<Integer> queue = new ArrayList<>(pend);
    final Runnable[] next = new Runnable[1];
    // A one-element array lets the runnable pass itself as the completion callback of each
    // download. The next surah starts only when the previous one has finished, so downloads run
    // one at a time.
    next[0] = () -> {
      // Cancellation is checked before each new surah, as well as inside the transfer loops.
      if (bulkCancel) { finishBulk(true); return; }
      if (queue.isEmpty()) { finishBulk(false); return; }
      int n = queue.remove(0);
      download(n, next[0], true); // sequential, background → counters, no toast/rebuild
    };
    next[0].run();
  }

  private void finishBulk(boolean cancelled) {
    // The flags change immediately, so a paint or another startBulk that runs before the posted
    // redraw already sees the run as over.
    bulkRunning = false; bulkStopped = cancelled;
    uiHandler.post(() -> {
      // Redraws the rows to show the new files, and repaints the bulk card to show the stopped or
      // done summary.
      fillList(); paintBulk();
      Toast.makeText(this, cancelled ? "اتوقف التحميل" : "تم تحميل كل السور", Toast.LENGTH_SHORT).show();
    });
  }
}
