/*
 * Shows one Seerah chapter chosen by the "i" extra, with previous and next buttons and the source
 * note. buildContent clamps the index, stores it as the resume point, and shows a placeholder
 * card. It then loads all chapters on a background thread. fill runs on the UI thread and replaces
 * the placeholder with the chapter's paragraphs. The buttons move between chapters by replacing
 * this screen with a new one.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** شاشة واحدة لبابٍ واحد من السيرة، مع تنقّل بين الأبواب. */
public class SeerahChapterActivity extends BaseActivity {

    private int idx;
    private LinearLayout content;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildContent();
    }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void buildContent() {
        List<String> titles = Data.seerahTitles(this);
        // The index is clamped against the title list. A missing extra gives chapter 0.
        idx = Math.max(0, Math.min(titles.size() - 1, getIntent().getIntExtra("i", 0)));
        // فتح الباب يحفظه موضعاً لـ"كمّل من حيث وقفت".
        Data.prefs(this).edit().putInt("seerah_at", idx).apply();
        String title = titles.get(idx);
        content = page(title);
        LinearLayout cd = card();
        TextView t = text("بنجهّز الباب…", 14, C.MUTED, Typeface.NORMAL);
        t.setGravity(android.view.Gravity.CENTER);
        cd.addView(t);
        content.addView(cd, lp(0, 0, 0, 10));
        // التحميل في خيط خلفي؛ أي استثناء يُبتلع حتى لا يُسقط التطبيق.
        new Thread(() -> {
            final List<Data.Chapter> ch;
            // If loading throws, the thread ends here and the placeholder card stays on screen.
            try { ch = Data.seerah(getApplicationContext()); } catch (Throwable e) { return; }
            runOnUiThread(() -> { try {
                // Skips filling when the screen is already finishing. Any exception while filling
                // is swallowed.
                if (!isFinishing()) fill(ch, idx); } catch (Throwable ignored) { }
            });
        }, "seerah-chapter").start();
    }

    private void fill(List<Data.Chapter> ch, int idx) {
        content.removeAllViews();
        // An empty chapter list leaves the page blank, with no buttons or note.
        if (ch.isEmpty()) return;
        // The index is clamped again against the loaded chapter list, which may differ in size
        // from the title list.
        Data.Chapter cur = ch.get(Math.max(0, Math.min(ch.size() - 1, idx)));
        // Paragraphs are separated by a blank line. Each non-blank one gets its own card in the
        // font from C.quran.
        for (String p : cur.b.split("\n\n")) {
            if (p.trim().length() == 0) continue;
            LinearLayout cd = card();
            TextView bt = text(p.trim(), 18, C.INK, Typeface.NORMAL);
            bt.setTypeface(C.quran(this));
            bt.setLineSpacing(0, 1.6f);
            bt.setGravity(android.view.Gravity.RIGHT);
            cd.addView(bt);
            content.addView(cd, lp(0, 0, 0, 10));
        }
        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(android.view.Gravity.CENTER);
        if (idx > 0) {
            TextView prev = button("السابق", C.SOFT, C.INK);
            prev.setOnClickListener(v -> go(idx - 1));
            nav.addView(prev);
        }
        // The button bounds come from the loaded chapter count, so there is no previous button on
        // the first chapter and no next button on the last.
        if (idx < ch.size() - 1) {
            TextView next = button("التالي", C.ACCENT, C.onGold());
            next.setOnClickListener(v -> go(idx + 1));
            nav.addView(next);
        }
        content.addView(nav, lp(0, 6, 0, 10));
        LinearLayout note = card();
        TextView nt = text(Data.seerahSource(this), 11, C.MUTED, Typeface.NORMAL);
        nt.setGravity(android.view.Gravity.RIGHT);
        nt.setLineSpacing(0, 1.4f);
        note.addView(nt);
        content.addView(note);
    }

    /**
     * Starts a new instance for the target chapter without animation and finishes this one.
     * Stepping through chapters therefore never stacks more than one chapter screen.
     */
    private void go(int idx) {
        Intent i = new Intent(this, SeerahChapterActivity.class);
        i.putExtra("i", idx);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }
}
