/*
 * An electronic tasbeeh: each tap on the big circle adds one to a count kept in preferences
 * (tasbeeh_count) and to today's Track tally for TASBIH. The count runs in cycles of 33 or 100
 * (tasbeeh_cycle); the circle shows the place in the current cycle and a finished cycle gives a
 * short haptic tick. Reset sets the count back to zero.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.LinearLayout;
import android.widget.TextView;

/** السبحة: عدّاد بدورة ٣٣ أو ١٠٠، محفوظ على الجهاز. */
public class TasbeehActivity extends BaseActivity {

    private TextView num, of, info;
    private TextView c33, c100;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected boolean canRebuild() { return true; }

    private int count() { return Data.prefs(this).getInt("tasbeeh_count", 0); }
    private int cycle() { return Data.prefs(this).getInt("tasbeeh_cycle", 33); }

    @Override protected void buildContent() {
        LinearLayout c = page("السبحة");

        LinearLayout circle = new LinearLayout(this);
        circle.setOrientation(LinearLayout.VERTICAL);
        circle.setGravity(Gravity.CENTER);
        circle.setBackground(C.round(C.ACCENT, 140, this));
        num = text("", 56, C.onGold(), Typeface.BOLD);
        num.setGravity(Gravity.CENTER);
        circle.addView(num);
        of = text("", 15, C.onGold(), Typeface.NORMAL);
        of.setGravity(Gravity.CENTER);
        circle.addView(of);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(C.dp(this, 240), C.dp(this, 240));
        cp.gravity = Gravity.CENTER_HORIZONTAL;
        cp.topMargin = C.dp(this, 16);
        c.addView(circle, cp);
        circle.setOnClickListener(v -> {
            int n = count() + 1;
            Data.prefs(this).edit().putInt("tasbeeh_count", n).apply();
            Track.add(this, Track.TASBIH, 1);
            if (n % cycle() == 0) v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            paint();
        });

        info = text("", 14, C.heading(), Typeface.BOLD);
        info.setGravity(Gravity.CENTER);
        c.addView(info, lp(0, 14, 0, 14));

        LinearLayout seg = new LinearLayout(this);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        c33 = button("دورة 33", C.SOFT, C.INK);
        c100 = button("دورة 100", C.SOFT, C.INK);
        seg.addView(c33, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1);
        sp.leftMargin = C.dp(this, 8);
        seg.addView(c100, sp);
        c33.setOnClickListener(v -> { Data.prefs(this).edit().putInt("tasbeeh_cycle", 33).apply(); paint(); });
        c100.setOnClickListener(v -> { Data.prefs(this).edit().putInt("tasbeeh_cycle", 100).apply(); paint(); });
        c.addView(seg, lp(0, 0, 0, 10));

        TextView reset = button("تصفير العدّاد", C.SOFT, C.PRIMARY);
        reset.setOnClickListener(v -> { Data.prefs(this).edit().putInt("tasbeeh_count", 0).apply(); paint(); });
        c.addView(reset, lp(0, 0, 0, 10));

        paint();
    }

    private void paint() {
        int n = count(), cyc = cycle();
        // The place in the cycle runs 1..cyc, so the 33rd tap shows 33 and the 34th starts at 1.
        num.setText(C.ar(n == 0 ? 0 : (n - 1) % cyc + 1));
        of.setText("من " + C.ar(cyc));
        info.setText("الدورات: " + C.ar(n / cyc) + " · المجموع: " + C.ar(n));
        c33.setBackground(C.pill(this, cyc == 33 ? C.ACCENT : C.SOFT));
        c33.setTextColor(cyc == 33 ? C.onGold() : C.INK);
        c100.setBackground(C.pill(this, cyc == 100 ? C.ACCENT : C.SOFT));
        c100.setTextColor(cyc == 100 ? C.onGold() : C.INK);
    }
}
