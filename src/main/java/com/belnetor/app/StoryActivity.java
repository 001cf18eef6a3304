/*
 * Shows one story, picked by the "i" intent extra, as a page of sections. Each section has an
 * optional bold right-aligned heading and then a card of body text in the Quran typeface. A last
 * card holds the attribution line.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StoryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    @Override
    protected void buildContent() {
        // A missing extra gives index 0, so the first story is shown. An index outside the list
        // throws.
        Data.Story st = Data.stories(this).get(getIntent().getIntExtra("i", 0));
        LinearLayout page = page(st.n);
        for (String[] section : st.sec) {
            // section[0] is the heading; null or blank skips it. section[1] is trimmed with no
            // null check, so every section needs body text.
            if (section[0] != null && section[0].trim().length() > 0) {
                TextView h = text(section[0].trim(), 14, C.heading(), Typeface.BOLD);
                h.setGravity(Gravity.RIGHT);
                h.setPadding(0, C.dp(this, 10), 0, C.dp(this, 4));
                page.addView(h);
            }
            LinearLayout c = card();
            TextView body = text(section[1].trim(), 18, C.INK, Typeface.NORMAL);
            body.setTypeface(C.quran(this));
            body.setLineSpacing(0, 1.6f);
            body.setGravity(Gravity.RIGHT);
            c.addView(body);
            page.addView(c, lp(0, 0, 0, 10));
        }
        LinearLayout c = card();
        TextView src = text("المصدر: قصص الأنبياء لابن كثير، نص من ويكي مصدر (ar.wikisource.org)، برخصة CC BY-SA", 11, C.MUTED, Typeface.NORMAL);
        src.setGravity(Gravity.RIGHT);
        src.setLineSpacing(0, 1.4f);
        c.addView(src);
        page.addView(c);
    }

    @Override
    protected boolean canRebuild() {
        return true;
    }
}
