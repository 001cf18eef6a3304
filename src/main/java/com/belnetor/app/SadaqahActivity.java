/*
 * Builds a fixed page encouraging ongoing charity. It has a gradient header with a dedication
 * line, a card with a hadith and its citation, a card of four Quranic supplications for parents, a
 * note card and a share button. buildContent depends on no stored state. The page reports itself
 * as rebuildable, and each rebuild produces the same views. The only interaction is the button,
 * which hands plain text from Data.shareText() to the system share chooser.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SadaqahActivity extends BaseActivity {
    private static final String HADITH = "إِذَا مَاتَ الإِنْسَانُ انْقَطَعَ عَنْهُ عَمَلُهُ إِلاَّ مِنْ ثَلاَثَةٍ إِلاَّ مِنْ صَدَقَةٍ جَارِيَةٍ أَوْ عِلْمٍ يُنْتَفَعُ بِهِ أَوْ وَلَدٍ صَالِحٍ يَدْعُو لَهُ";

    /**
     * buildContent must run after super.onCreate, because it uses page() from the base class and
     * creates views with this activity as their context.
     */
    @Override protected void onCreate(Bundle s) { super.onCreate(s); buildContent(); }
    @Override protected boolean canRebuild() { return true; }

    @Override protected void buildContent() {
        LinearLayout root = page("صدقة جارية");

        LinearLayout intro = new LinearLayout(this);
        intro.setOrientation(LinearLayout.VERTICAL);
        intro.setGravity(Gravity.CENTER_HORIZONTAL);
        intro.setBackground(C.gradient(this));
        intro.setPadding(C.dp(this,18), C.dp(this,22), C.dp(this,18), C.dp(this,22));
        intro.addView(C.tv(this, "صدقة جارية", 22, C.ROLE_HEADING, Typeface.BOLD));
        TextView niyya = C.tv(this,
                "عني وعن أبي وأمي وأخواتي، وجميع المسلمين أحياءً وأمواتاً",
                15, C.ROLE_BODY, Typeface.NORMAL);
        niyya.setGravity(Gravity.CENTER);
        niyya.setPadding(0, C.dp(this,10), 0, 0);
        intro.addView(niyya);
        root.addView(intro, lp(0,0,0,12));

        LinearLayout had = card();
        had.addView(C.tv(this, "قال رسول الله ﷺ", 14, C.gold(), Typeface.BOLD));
        TextView h = C.qtv(this, HADITH, 22, C.INK, false);
        h.setLineSpacing(C.dp(this,6), 1.6f);
        h.setPadding(0, C.dp(this,12), 0, C.dp(this,12));
        had.addView(h);
        had.addView(C.tv(this, "صحيح مسلم 1631 — كتاب الوصية", 12, C.MUTED, Typeface.NORMAL));
        root.addView(had, lp(0,0,0,12));

        LinearLayout dua = card();
        dua.addView(C.tv(this, "أدعية للوالدين", 16, C.heading(), Typeface.BOLD));
        TextView di = C.tv(this,
                "من القرآن، لكل من كان أبواه أو أحدهما على قيد الحياة.",
                12, C.MUTED, Typeface.NORMAL);
        di.setPadding(0, C.dp(this,4), 0, C.dp(this,10));
        dua.addView(di);
        // Each row is {verse text, surah and verse reference}. Index 0 is shown large and index 1
        // small and muted beneath it, and rows appear in array order.
        String[][] duas = {
            {"رَبِّ ارْحَمْهُمَا كَمَا رَبَّيَانِي صَغِيرًا", "الإسراء 24"},
            {"رَبَّنَا اغْفِرْ لِي وَلِوَالِدَيَّ وَلِلْمُؤْمِنِينَ يَوْمَ يَقُومُ الْحِسَابُ", "إبراهيم 41"},
            {"رَبِّ اغْفِرْ لِي وَلِوَالِدَيَّ وَلِمَن دَخَلَ بَيْتِيَ مُؤْمِنًا وَلِلْمُؤْمِنِينَ وَالْمُؤْمِنَاتِ", "نوح 28"},
            {"رَبِّ أَوْزِعْنِي أَنْ أَشْكُرَ نِعْمَتَكَ الَّتِي أَنْعَمْتَ عَلَيَّ وَعَلَى وَالِدَيَّ وَأَنْ أَعْمَلَ صَالِحًا تَرْضَاهُ وَأَصْلِحْ لِي فِي ذُرِّيَّتِي", "الأحقاف 15"}
        };
        for (String[] row : duas) {
            TextView a = C.qtv(this, row[0], 20, C.INK, false);
            // The verses and their references are right-aligned to the card edge, unlike the
            // centred header lines.
            a.setGravity(Gravity.RIGHT);
            a.setLineSpacing(C.dp(this,4), 1.6f);
            a.setPadding(0, C.dp(this,10), 0, C.dp(this,4));
            dua.addView(a);
            TextView ref = C.tv(this, row[1], 12, C.MUTED, Typeface.NORMAL);
            ref.setGravity(Gravity.RIGHT);
            dua.addView(ref);
        }
        root.addView(dua, lp(0,0,0,12));

        LinearLayout note = card();
        TextView n = C.tv(this,
                "هذا التطبيق مجاني، بلا إعلانات ولا تتبع، ولا يجمع شيئًا عنك."
                + " من انتفع به فليدعُ لنا، ومن شاركه مع غيره كان له مثل أجر من عمل به.",
                14, C.INK, Typeface.NORMAL);
        n.setLineSpacing(0, 1.5f);
        note.addView(n);
        root.addView(note, lp(0,0,0,14));

        TextView share = button("شارك التطبيق", C.ACCENT, C.onGold());
        share.setGravity(Gravity.CENTER);
        // ACTION_SEND with type text/plain lets any app that accepts plain text receive the share
        // text. Wrapping the intent in createChooser makes the system show the picker every time
        // instead of reusing a default app.
        share.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, Data.shareText());
            startActivity(Intent.createChooser(i, "شارك التطبيق"));
        });
        root.addView(share, lp(0,0,0,8));
    }
}
