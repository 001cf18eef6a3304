/*
 * Shows prayer-tracking statistics from the "salah" entries of Track.on, where day offset 0 is
 * treated as today. It sorts the last 60 days into six buckets by how many prayers were marked. It
 * shows a message chosen by today's count, followed by a Quran verse read from assets. It then
 * lists the last 30 days, and tapping a day opens a dialog that marks each of the five prayers
 * from a comma-separated preference string for that day.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SalahStatsActivity extends BaseActivity {
    /**
     * IDS and NAMES are parallel arrays: IDS[i] is the token looked up in the stored day list, and
     * NAMES[i] is the label shown for it.
     */
    private static final String[] IDS = {"fajr","dhuhr","asr","maghrib","isha"};
    private static final String[] NAMES = {"الفجر","الظهر","العصر","المغرب","العشاء"};

    /**
     * The asset quran/<surah>.txt holds one verse per line, so verse n is line n-1; for example,
     * surah "029" with ayah 45 reads line index 44. A missing file, too few lines or ayah below 1
     * leaves text empty, because every exception is swallowed. The view still shows the empty
     * brackets and the reference.
     */
    private TextView ayahView(String surah, int ayah, String ref) {
        String text = "";
        try {
            String content = Data.readAsset(this, "quran/" + surah + ".txt");
            String[] lines = content.split("\n");
            if (ayah - 1 < lines.length) text = lines[ayah - 1].trim();
        } catch (Exception e) {}
        TextView t = C.qtv(this, "﴿" + text + "﴾  " + ref, 14, C.INK, false);
        t.setGravity(Gravity.RIGHT);
        t.setLineSpacing(0, 1.5f);
        return t;
    }
    @Override protected boolean canRebuild() { return true; }
    @Override protected void onCreate(Bundle s) { super.onCreate(s); buildContent(); }

    @Override protected void buildContent() {
        LinearLayout root = page("صلواتي");

        // Counts of 5 or more go to full and 0 goes to none. Counts of 4, 3 and 2 go to one, two
        // and three missed, so a count of 3 increments miss2. Anything else, such as 1 or a
        // negative value, falls into miss4, and the six buckets always sum to 60.
        int last60 = 60;
        int full = 0, miss1 = 0, miss2 = 0, miss3 = 0, miss4 = 0, none = 0;
        for (int i = 0; i < last60; i++) {
            int c = Track.on(this, "salah", i);
            if (c >= 5) full++;
            else if (c == 0) none++;
            else if (c == 4) miss1++;
            else if (c == 3) miss2++;
            else if (c == 2) miss3++;
            else miss4++;
        }

        LinearLayout sc = card();
        TextView t1 = text("آخر 60 يومًا", 15, C.heading(), Typeface.BOLD);
        t1.setGravity(Gravity.RIGHT);
        sc.addView(t1);
        sc.addView(stat("أتممت الخمس", full), lp(0,8,0,0));
        sc.addView(stat("فاتك واحدة", miss1), lp(0,6,0,0));
        sc.addView(stat("فاتك اثنتان", miss2), lp(0,6,0,0));
        sc.addView(stat("فاتك ثلاث", miss3), lp(0,6,0,0));
        sc.addView(stat("فاتك أربع", miss4), lp(0,6,0,0));
        sc.addView(stat("بدون علامات", none), lp(0,6,0,0));
        root.addView(sc, lp(0,0,0,14));

        LinearLayout enc = card();
        TextView t2 = text("تشجيع", 13, C.gold(), Typeface.BOLD);
        t2.setGravity(Gravity.RIGHT);
        enc.addView(t2);
        // Today's count picks one of three messages: all five marked, none marked, or some marked.
        int today = Track.on(this, "salah", 0);
        String msg;
        if (today >= 5) msg = "ما شاء الله، أتممت صلوات اليوم. ربنا يتقبل.";
        else if (today == 0) msg = "لسه مفيش علامات النهاردة. ابدأ بصلاة واحدة والباقي ييجي.";
        else msg = "كمّل الباقي، اللي فاتك مش مشكلة، المهم اللي جاي.";
        TextView tm = text(msg, 13, C.INK, Typeface.NORMAL);
        tm.setGravity(Gravity.RIGHT);
        tm.setLineSpacing(0, 1.5f);
        enc.addView(tm, lp(0,6,0,0));
        enc.addView(ayahView("029", 45, "العنكبوت 45"), lp(0,8,0,0));
        root.addView(enc, lp(0,0,0,14));

        LinearLayout dl = card();
        TextView t3 = text("الأيام", 15, C.heading(), Typeface.BOLD);
        t3.setGravity(Gravity.RIGHT);
        dl.addView(t3);
        // Only 30 days are listed here, although the statistics above cover 60. A row turns the
        // good colour only when its count reaches 5.
        for (int i=0;i<30;i++) {
            int c = Track.on(this, "salah", i);
            TextView dt = text(Track.day(i) + "   —   " + C.ar(c) + " من " + C.ar(5), 12,
                    c >= 5 ? C.good() : C.MUTED, Typeface.NORMAL);
            dt.setGravity(Gravity.RIGHT);
            dt.setPadding(0, C.dp(this,6), 0, C.dp(this,6));
            // The loop variable i changes on each pass, so the lambda captures this final copy to
            // open the correct day.
            final int day = i;
            dt.setOnClickListener(v -> showDay(day));
            dl.addView(dt);
        }
        root.addView(dl);
    }

    private TextView stat(String name, int count) {
        TextView t = text(name + ": " + C.ar(count) + " يوم", 13, C.INK, Typeface.NORMAL);
        t.setGravity(Gravity.RIGHT);
        return t;
    }

    /**
     * The preference key depends only on daysAgo, so every pass reads the same list. If nothing is
     * stored, splitting the empty string gives one empty token, nothing matches, and all five
     * prayers show a dash.
     */
    private void showDay(int daysAgo) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<5;i++) {
            String seen = Data.prefs(this).getString("tr_seen_salah_" + Track.day(daysAgo), "");
            boolean on = false;
            // Tokens are compared exactly with no trimming, so "fajr" matches but " fajr" does
            // not.
            for (String s : seen.split(",")) if (s.equals(IDS[i])) on = true;
            sb.append(NAMES[i]).append(on ? ": ✓" : ": —").append("\n");
        }
        new AlertDialog.Builder(this)
                .setTitle(Track.day(daysAgo))
                .setMessage(sb.toString())
                .setPositiveButton("تمام", null)
                .show();
    }
}
