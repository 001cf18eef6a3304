/*
 * Dialog for moving one of the six prayer times by whole minutes (up to an hour either way), for
 * when the local mosque differs from the calculation. The offset is stored through
 * PrayerCalc.setOffset, so the home screen and the adhan alarm both use it; saving reschedules the
 * adhan and then runs the caller's refresh.
 */
package com.belnetor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * تعديل يدوي لوقت صلاة بالدقايق.
 */
public class PrayerEdit {

    /** idx بترتيب PrayerCalc.NAMES من ٠ (الفجر) لـ ٥ (العشاء). */
    public static void show(Activity a, int idx, Runnable done) {
        final int[] m = {PrayerCalc.offset(a, idx)};
        // الوقت المحسوب من غير تعديل، عشان نعرض الوقت الجديد مع كل دوسة.
        final double base = PrayerScheduler.times(a, Calendar.getInstance())[idx] - m[0] / 60.0;

        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body.setBackgroundColor(C.BG);
        body.setPadding(C.dp(a, 16), C.dp(a, 14), C.dp(a, 16), C.dp(a, 12));

        TextView head = C.tv(a, "تعديل وقت " + PrayerCalc.NAMES[idx], 18, C.heading(), Typeface.BOLD);
        body.addView(head);
        TextView note = C.tv(a, "لو وقت مسجدك مختلف عن الحساب، زوّد أو قلّل دقايق (لحد ساعة). "
                + "التعديل بيتطبق على الرئيسية والأذان.", 12, C.MUTED, Typeface.NORMAL);
        note.setLineSpacing(0, 1.35f);
        note.setPadding(0, C.dp(a, 6), 0, C.dp(a, 14));
        body.addView(note);

        LinearLayout ctl = new LinearLayout(a);
        ctl.setGravity(Gravity.CENTER);
        TextView plus = step(a, "+"), minus = step(a, "−");
        TextView val = C.tv(a, "", 18, C.INK, Typeface.BOLD);
        val.setGravity(Gravity.CENTER);
        Runnable draw = () -> val.setText(PrayerCalc.fmt(base + m[0] / 60.0) + "\n" + label(m[0]));
        draw.run();
        plus.setOnClickListener(v -> { m[0] = Math.min(60, m[0] + 1); draw.run(); });
        minus.setOnClickListener(v -> { m[0] = Math.max(-60, m[0] - 1); draw.run(); });
        ctl.addView(plus);
        ctl.addView(val, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ctl.addView(minus);
        body.addView(ctl);

        AlertDialog d = new AlertDialog.Builder(a)
                .setView(body)
                .setPositiveButton("حفظ", (dd, w) -> save(a, idx, m[0], done))
                .setNeutralButton("بدون تعديل", (dd, w) -> save(a, idx, 0, done))
                .setNegativeButton("إلغاء", null).create();
        C.themeButtons(d);
        d.show();
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new ColorDrawable(C.BG));
    }

    private static void save(Activity a, int idx, int minutes, Runnable done) {
        PrayerCalc.setOffset(a, idx, minutes);
        PrayerScheduler.schedule(a);
        done.run();
    }

    /** زرار دايري لزيادة أو نقص دقيقة. */
    private static TextView step(Activity a, String s) {
        TextView b = C.tv(a, s, 22, C.onGold(), Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setBackground(C.pill(a, C.ACCENT));
        b.setLayoutParams(new LinearLayout.LayoutParams(C.dp(a, C.CONTROL_H), C.dp(a, C.CONTROL_H)));
        return b;
    }

    private static String label(int m) {
        if (m == 0) return "بدون تعديل";
        int n = Math.abs(m);
        return (m > 0 ? "متأخر " : "مبكر ") + C.num(n) + (n >= 3 && n <= 10 ? " دقائق" : " دقيقة");
    }
}
