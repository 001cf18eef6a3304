/*
 * Shows today's progress for every Track type: the count against the daily target with its unit,
 * a bar, and the 0-5 star rating from Track.stars. The cards are filled again on every resume so
 * counts made elsewhere show up on return.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** إنجازاتي: متابعة أعمال اليوم مقابل الهدف. */
public class FollowActivity extends BaseActivity {

    private static final String[] TYPES = {Track.QURAN, Track.HADITH, Track.ADHKAR, Track.TASBIH, Track.SALAH};

    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void buildContent() {
        LinearLayout c = page("إنجازاتي");
        TextView intro = text("أعمالك النهارده مقابل هدف يومي بسيط. العدّ بيبدأ من جديد كل يوم.",
                13, C.MUTED, Typeface.NORMAL);
        intro.setLineSpacing(0, 1.45f);
        intro.setGravity(Gravity.RIGHT);
        c.addView(intro, lp(0, 0, 0, 10));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        c.addView(list, lp(0, 0, 0, 0));
        fill();
    }

    @Override protected void onResume() { super.onResume(); if (list != null) fill(); }

    private void fill() {
        list.removeAllViews();
        for (String type : TYPES) {
            int done = Track.today(this, type), target = Track.target(type), stars = Track.stars(this, type);
            LinearLayout card = card();

            TextView h = text(Track.label(type), 16, C.INK, Typeface.BOLD);
            h.setGravity(Gravity.RIGHT);
            card.addView(h);

            TextView v = text(C.ar(done) + " من " + C.ar(target) + " " + Track.unit(type), 13, C.MUTED, Typeface.NORMAL);
            v.setGravity(Gravity.RIGHT);
            card.addView(v, lp(0, 4, 0, 0));

            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(target);
            bar.setProgress(Math.min(done, target));
            card.addView(bar, lp(0, 8, 0, 0));

            // Filled stars for the rating, hollow ones for the rest of the five.
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 5; i++) s.append(i < stars ? "★" : "☆");
            TextView st = text(s.toString(), 20, C.gold(), Typeface.NORMAL);
            st.setGravity(Gravity.RIGHT);
            card.addView(st, lp(0, 6, 0, 0));

            list.addView(card, lp(0, 0, 0, 10));
        }
    }
}
