/*
 * Shows what PlayerService is playing: the title split into surah and reciter, play/pause,
 * previous/next surah through PlayerService.step, a seek bar and stop, and under them the mushaf
 * pages that hold the playing surah. A tick every 500 ms while the screen is in front reads the
 * service's statics: it repaints the controls, marks the playing ayah when the service plays ayah
 * by ayah (perAyah/nowAyah) and scrolls to it, and rebuilds the page when the surah changes or
 * playback ends. With nothing playing the page offers to open RecitersActivity instead.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends BaseActivity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** What the page was built for: the surah on screen (0 for none) and whether anything played. */
    private int shownSurah = -1;
    private boolean shownPlaying;
    private int markedAyah;
    private ImageView toggleBtn;
    private SeekBar seek;
    private TextView elapsed, total, nowText, who;
    private boolean dragging;
    private LinearLayout pages;
    private final List<Object[]> marks = new ArrayList<>();

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            ui.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void onResume() {
        super.onResume();
        ui.post(tick);
    }

    @Override protected void onPause() {
        super.onPause();
        ui.removeCallbacks(tick);
    }

    private static boolean playing() {
        return PlayerService.nowTitle != null && PlayerService.nowTitle.length() > 0;
    }

    @Override
    protected void buildContent() {
        LinearLayout p = page("المشغل");
        shownPlaying = playing();
        shownSurah = shownPlaying ? PlayerService.nowSurah : 0;
        markedAyah = 0;
        marks.clear();
        pages = null;
        if (!shownPlaying) {
            LinearLayout c = card();
            TextView t = text("مفيش تلاوة شغالة دلوقتي.\nاختار قارئ وسورة وهتظهر هنا مع نص السورة.",
                    14, C.MUTED, Typeface.NORMAL);
            t.setGravity(Gravity.CENTER);
            t.setLineSpacing(0, 1.5f);
            c.addView(t);
            LinearLayout go = iconButton(R.drawable.ic_headphones, "اختار قارئ", C.PRIMARY, Color.WHITE);
            go.setOnClickListener(v -> startActivity(new Intent(this, RecitersActivity.class)));
            LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(-2, -2);
            gl.gravity = Gravity.CENTER_HORIZONTAL;
            gl.topMargin = C.dp(this, 12);
            c.addView(go, gl);
            p.addView(c, lp(0, 0, 0, 10));
            return;
        }

        LinearLayout c = card();
        nowText = text("", 16, C.INK, Typeface.BOLD);
        nowText.setGravity(Gravity.CENTER);
        c.addView(nowText);
        who = text("", 12, C.MUTED, Typeface.NORMAL);
        who.setGravity(Gravity.CENTER);
        c.addView(who);

        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        elapsed = text("0:00", 11, C.MUTED, Typeface.NORMAL);
        total = text("0:00", 11, C.MUTED, Typeface.NORMAL);
        seek = new SeekBar(this);
        // Thousandths of the duration, as in RecitersActivity.
        seek.setMax(1000);
        timeRow.addView(elapsed);
        timeRow.addView(seek, new LinearLayout.LayoutParams(0, -2, 1));
        timeRow.addView(total);
        c.addView(timeRow, lp(0, 10, 0, 0));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean user) {
                int d = PlayerService.dur();
                if (user && d > 0) PlayerService.seek((int) (d * (v / 1000f)));
            }
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) { dragging = false; }
        });

        // RTL: previous surah on the right, next on the left.
        LinearLayout ctr = new LinearLayout(this);
        ctr.setGravity(Gravity.CENTER);
        ImageView prev = control(R.drawable.ic_skip_prev, 44);
        toggleBtn = control(R.drawable.ic_play, 58);
        toggleBtn.setColorFilter(C.onGold());
        toggleBtn.setBackground(C.round(C.ACCENT, 100, this));
        ImageView next = control(R.drawable.ic_skip_next, 44);
        ImageView stop = control(R.drawable.ic_stop, 44);
        ctr.addView(prev);
        ctr.addView(toggleBtn);
        ctr.addView(next);
        ctr.addView(stop);
        c.addView(ctr, lp(0, 8, 0, 0));
        prev.setOnClickListener(v -> PlayerService.step(this, -1));
        next.setOnClickListener(v -> PlayerService.step(this, +1));
        toggleBtn.setOnClickListener(v -> PlayerService.uiPlayPause(this));
        stop.setOnClickListener(v -> PlayerService.uiStop(this));
        p.addView(c, lp(0, 0, 0, 12));

        if (shownSurah <= 0) return;
        Data.Surah s = Data.surahs(this).get(shownSurah - 1);
        pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        float size = Data.prefs(this).getFloat("font_page", 22f);
        for (int pg = Data.pageOf(this, s.n, 1); pg <= Data.pageOf(this, s.n, s.count); pg++)
            pages.addView(MushafPage.build(this, pg, size, false, 0, 0, null, null), lp(0, 0, 0, 10));
        // Without a tap listener the paragraphs keep their text as a fixed Spanned; markAyah needs
        // it Spannable to add its highlight.
        List<TextView> paras = new ArrayList<>();
        MushafPage.collectParas(pages, paras);
        for (TextView tv : paras) tv.setText(tv.getText(), TextView.BufferType.SPANNABLE);
        p.addView(pages, lp(0, 0, 0, 0));
    }

    private ImageView control(int icon, int sizeDp) {
        ImageView iv = icon(icon, C.INK, 24);
        int pad = C.dp(this, (sizeDp - 24) / 2f);
        iv.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(C.dp(this, sizeDp), C.dp(this, sizeDp));
        l.leftMargin = l.rightMargin = C.dp(this, 6);
        iv.setLayoutParams(l);
        return iv;
    }

    /** Repaints from the service; rebuilds when playback started, ended or moved to another surah. */
    private void refresh() {
        if (playing() != shownPlaying || (playing() && PlayerService.nowSurah != shownSurah)) buildContent();
        if (!shownPlaying) return;
        // "surah - reciter", with " - آية n من m" added while it plays ayah by ayah.
        String t = PlayerService.nowTitle;
        int sep = t.indexOf(" - ");
        String head = sep > 0 ? t.substring(0, sep) : t;
        nowText.setText(PlayerService.preparing ? "جاري التحميل... " + head : head);
        who.setText(sep > 0 ? t.substring(sep + 3) : "");
        toggleBtn.setImageResource(PlayerService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        int d = PlayerService.dur(), pos = PlayerService.pos();
        seek.setVisibility(d > 0 ? View.VISIBLE : View.INVISIBLE);
        if (d > 0 && !dragging) seek.setProgress((int) ((long) pos * 1000 / d));
        elapsed.setText(d > 0 ? RecitersActivity.mmss(pos) : "—:—");
        total.setText(d > 0 ? RecitersActivity.mmss(d) : "—:—");

        int ayah = PlayerService.perAyah() ? PlayerService.nowAyah() : 0;
        if (pages == null || ayah == markedAyah) return;
        markedAyah = ayah;
        MushafPage.clearMarks(marks);
        if (ayah <= 0) return;
        for (int i = 0; i < pages.getChildCount(); i++)
            if (MushafPage.markAyah(pages.getChildAt(i), shownSurah, ayah, marks)) break;
        if (marks.isEmpty()) return;
        // Brings the marked ayah's line into view, a little below the top.
        int y = MushafActivity.markTop(marks.get(0), content);
        // Not laid out yet: the next tick marks and scrolls again.
        if (y < 0) { markedAyah = 0; return; }
        scrollView.smoothScrollTo(0, Math.max(0, y - C.dp(this, 80)));
    }
}
