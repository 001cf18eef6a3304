/*
 * Shows the saved verse bookmarks as cards. Each card has a reference line, a shortened verse
 * text, and buttons to open the verse in MushafActivity or delete it. All bookmarks live in one
 * preference string. load parses it on every render and remove rewrites it. Deleting calls render
 * again so the page shows the new string.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * شاشة «العلامات» المرجعية (المُفضَّلة): قائمة بالآيات المحفوظة + فتحها في
 * المصحف + إزالتها.
 *
 * <p>العلامات تُخزَّن في {@code prefs("bm")} بالصيغة {@code "sura:ayah;sura:ayah;"}.</p>
 */
public class BookmarksActivity extends BaseActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    @Override protected void buildContent() {
        render();
    }

    private void render() {
        LinearLayout page = page("علامات المصحف");
        // Entries come back in stored order with sura already limited to 1..114, so the sura - 1
        // index below stays inside a 114-item surah list; ayah has only a lower bound.
        List<int[]> marks = load();
        if (marks.isEmpty()) {
            LinearLayout c = card();
            TextView t = text("مفيش علامات لسه.\nفي المصحف اضغط ضغطة طويلة على أي آية، أو افتح الآية واختار «حفظ علامة»، وهتلاقيها هنا.", 14f, C.MUTED, Typeface.NORMAL);
            t.setGravity(Gravity.CENTER);
            t.setLineSpacing(0, 1.5f);
            c.addView(t);
            page.addView(c);
            return;
        }
        for (int i = 0; i < marks.size(); i++) {
            final int sura = marks.get(i)[0], ayah = marks.get(i)[1];
            Data.Surah s = Data.surahs(this).get(sura - 1);
            LinearLayout c = card();
            TextView head = text("سورة " + s.plain + " - الآية " + ayah, 12f, C.gold(), Typeface.BOLD);
            head.setGravity(Gravity.RIGHT);
            c.addView(head);

            String body = Data.ayah(this, sura, ayah);
            // Long verses are cut to their first 90 characters plus an ellipsis, so a
            // 120-character verse shows 93 characters.
            if (body.length() > 90) body = body.substring(0, 90) + "...";
            TextView tb = text(body, 18f, C.INK, Typeface.NORMAL);
            tb.setTypeface(C.quran(this));
            tb.setLineSpacing(0, 1.5f);
            tb.setGravity(Gravity.RIGHT);
            c.addView(tb, lp(0, 6, 0, 0));

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView open = button("افتح في المصحف", C.SOFT, C.PRIMARY);
            // sura and ayah are final per iteration, so each button's lambda captures its own
            // card's verse and passes both as extras.
            open.setOnClickListener(v -> {
                Intent it = new Intent(this, MushafActivity.class);
                it.putExtra("surah", sura);
                it.putExtra("ayah", ayah);
                startActivity(it);
            });
            row.addView(open, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView del = button("إزالة", C.SOFT, C.PRIMARY);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dlp.leftMargin = C.dp(this, 8);
            // Removal is written first and only then is the page rebuilt, so the rebuilt list is
            // read back from the updated preference.
            del.setOnClickListener(v -> { remove(sura, ayah); render(); });
            row.addView(del, dlp);
            c.addView(row, lp(0, 10, 0, 0));
            page.addView(c, lp(0, 0, 0, 10));
        }
    }

    /** اقرأ العلامات المحفوظة وتجاهل المدخلات التالفة. */
    private List<int[]> load() {
        List<int[]> out = new ArrayList<>();
        String s = Data.prefs(this).getString("bm", "");
        // For "2:255;x:1;;7" the result is only {2, 255}: the empty piece is skipped, "7" has no
        // colon, and "x" throws NumberFormatException, which is swallowed.
        for (String t : s.split(";")) {
            if (t.length() == 0) continue;
            String[] pp = t.split(":");
            if (pp.length < 2) continue;
            try {
                int sura = Integer.parseInt(pp[0].trim());
                int ayah = Integer.parseInt(pp[1].trim());
                if (sura >= 1 && sura <= 114 && ayah >= 1) out.add(new int[]{sura, ayah});
            } catch (Exception ignore) {}
        }
        return out;
    }

    private void remove(int sura, int ayah) {
        StringBuilder sb = new StringBuilder();
        for (int[] m : load()) {
            // Every copy of a matching pair is dropped. Entries that load rejected are not written
            // back, so any removal also strips corrupt or out-of-range items from the stored
            // string.
            if (m[0] == sura && m[1] == ayah) continue;
            sb.append(m[0]).append(':').append(m[1]).append(';');
        }
        Data.prefs(this).edit().putString("bm", sb.toString()).apply();
    }

    @Override protected boolean canRebuild() { return true; }
}
