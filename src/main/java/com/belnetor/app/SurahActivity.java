/*
 * Shows one surah's ayahs as cards, with font-size buttons, a tafsir dialog and bookmark toggling.
 * buildContent reads the "surah" extra (default 1), stores it as last_surah, loads the saved font
 * size, builds the toolbar and fills the list through render. The font buttons change the shared
 * size field, save it under "font" and call render again. Tapping a card opens the tafsir dialog;
 * long-pressing it toggles a bookmark in the "bm" preference. An "ayah" extra above 1 scrolls to
 * that ayah after layout.
 */
package com.belnetor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;

public class SurahActivity extends BaseActivity {
    /**
     * Set in buildContent and read by render, the listeners and the scroll step.
     */
    private int surahNo;
    /**
     * Text size passed to C.qtv. The starting 24 is replaced by the saved "font" value before the
     * first render.
     */
    private float size = 24f;
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    @Override
    protected void buildContent() {
        surahNo = getIntent().getIntExtra("surah", 1);
        // The surah list is zero-based, so surah 1 is index 0.
        Data.Surah s = Data.surahs(this).get(surahNo - 1);
        // Rewritten each time the content is built.
        Data.prefs(this).edit().putInt("last_surah", surahNo).apply();
        size = Data.prefs(this).getFloat("font", 24f);
        LinearLayout page = page("سورة " + s.plain);

        LinearLayout tools = new LinearLayout(this);
        tools.setGravity(Gravity.CENTER);
        TextView smallFont = button("أ-", C.SOFT, C.INK);
        TextView biggerFont = button("أ+", C.SOFT, C.INK);
        LinearLayout listen = iconButton(R.drawable.ic_headphones, "استمع", C.PRIMARY, Color.WHITE);
        LinearLayout mushaf = iconButton(R.drawable.ic_book, "المصحف", C.SOFT, C.INK);
        tools.addView(listen);
        tools.addView(space());
        tools.addView(mushaf);
        tools.addView(space());
        tools.addView(smallFont);
        tools.addView(space());
        tools.addView(biggerFont);
        page.addView(tools, lp(0, 0, 0, 10));

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list, lp(0, 0, 0, 0));
        render(list, s);

        // Steps down only while above 16: 24 goes 22, 20, 18, 16 and then stops. The value is
        // saved and the list redrawn even when it did not change.
        smallFont.setOnClickListener(v -> {
            if (size > 16f) size -= 2f;
            Data.prefs(this).edit().putFloat("font", size).apply();
            render(list, s);
        });
        // The upper bound works the same way: 42 becomes 44, and further presses leave it at 44.
        biggerFont.setOnClickListener(v -> {
            if (size < 44f) size += 2f;
            Data.prefs(this).edit().putFloat("font", size).apply();
            render(list, s);
        });
        mushaf.setOnClickListener(v -> {
            Intent i = new Intent(this, MushafActivity.class);
            i.putExtra("surah", surahNo);
            startActivity(i);
        });
        listen.setOnClickListener(v -> {
            // The surah to play goes to RecitersActivity through a preference, not an intent
            // extra.
            Data.prefs(this).edit().putInt("play_surah", surahNo).apply();
            startActivity(new Intent(this, RecitersActivity.class));
        });
        int askedAyah = getIntent().getIntExtra("ayah", 0);
        // Ayah 1, or a missing extra (0), needs no scroll because the list starts at the top.
        if (askedAyah > 1) {
            // Posting waits until the list has been laid out, so the target's getTop is valid.
            list.post(() -> {
                // render adds a basmala row first except for surahs 1 and 9. So in surah 2, ayah 5
                // is child 5, while in surah 9 it is child 4.
                int surahOffset = surahNo == 1 || surahNo == 9 ? 0 : 1;
                // Null when the index is past the last child, and then no scroll happens.
                View target = list.getChildAt(askedAyah - 1 + surahOffset);
                // Assumes child 1 of pageRoot is the ScrollView. The target's top inside the list
                // is shifted by 70 dp.
                if (target != null) {
                    ((ScrollView) pageRoot.getChildAt(1)).scrollTo(0, target.getTop() + C.dp(this, 70));
                }
            });
        }
    }

    /**
     * A fixed gap 10 dp wide and 1 px tall between toolbar buttons.
     */
    private View space() {
        View v = new View(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(C.dp(this, 10), 1);
        v.setLayoutParams(p);
        return v;
    }

    /**
     * Clears and rebuilds every row at the current size, with new listeners. It runs once at build
     * time and again after each font change.
     */
    private void render(LinearLayout list, Data.Surah s) {
        list.removeAllViews();
        if (surahNo != 1 && surahNo != 9) {
            // The basmala header is drawn 2 units larger than the ayah text.
            TextView bb = C.qtv(this, "بِسْمِ ٱللَّهِ ٱلرَّحْمَٰنِ ٱلرَّحِيمِ", size + 2, C.INK, true);
            bb.setGravity(Gravity.CENTER);
            bb.setPadding(0, C.dp(this, 6), 0, C.dp(this, 14));
            list.addView(bb, lp(0, 0, 0, 0));
        }
        String[] aya = Data.ayahs(this, surahNo);
        for (int i = 0; i < aya.length; i++) {
            int n = i + 1;
            LinearLayout row = card();
            // The ayah number, in Arabic digits from C.ar, sits between the ornate parentheses
            // U+FD3F and U+FD3E.
            TextView t = C.qtv(this, aya[i] + " \uFD3F" + toArabic(n) + "\uFD3E", size, C.INK, false);
            t.setLineSpacing(0, 1.5f);
            t.setGravity(Gravity.RIGHT);
            row.addView(t);
            // n is a fresh 1-based value in each pass, so each row keeps its own ayah number.
            row.setOnClickListener(v -> showTafsir(s, n));
            // Returning true consumes the long press, so the click handler does not also fire.
            row.setOnLongClickListener(v -> {
                toggleBookmark(this, s, n);
                return true;
            });
            list.addView(row, lp(0, 0, 0, 6));
        }
    }

    private String toArabic(int n) {
        return C.ar(n);
    }

    /**
     * Builds a custom dialog: a header with title, subtitle and close icon, a divider, the tafsir
     * text in a scroll area 340 dp tall, and a footer with a bookmark button.
     */
    private void showTafsir(Data.Surah s, int ayah) {
        String txt = Tafsir.get(this, s.n, ayah);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(C.CARD);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(C.dp(this, 18), C.dp(this, 14), C.dp(this, 10), C.dp(this, 10));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView title = C.tv(this, "التفسير الميسر", 15, C.INK, Typeface.BOLD);
        titles.addView(title);
        TextView sub = C.tv(this, "سورة " + s.plain + " - الآية " + C.ar(ayah), 12, C.MUTED, Typeface.NORMAL);
        sub.setPadding(0, C.dp(this, 3), 0, 0);
        titles.addView(sub);
        // Width 0 with weight 1 lets the titles take the free width, which pushes the close icon
        // to the end.
        head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));

        // A one-element array lets the close listener reach the dialog that is created later. A
        // lambda can only capture effectively final locals.
        final AlertDialog[] dlgBox = new AlertDialog[1];
        LinearLayout close = new LinearLayout(this);
        close.setGravity(Gravity.CENTER);
        close.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this, 42), C.dp(this, 42)));
        close.addView(C.icon(this, R.drawable.ic_close, C.MUTED, 20));
        close.setOnClickListener(v -> {
            if (dlgBox[0] != null) dlgBox[0].dismiss();
        });
        head.addView(close);
        box.addView(head);

        View line = new View(this);
        line.setBackgroundColor(C.LINE);
        // The height is at least 1 px, so the divider stays visible when 0.7 dp rounds down to 0.
        box.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, C.dp(this, 0.7f))));

        TextView body = C.tv(this, txt, 16, C.INK, Typeface.NORMAL);
        body.setLineSpacing(C.dp(this, 5), 1.5f);
        body.setPadding(C.dp(this, 18), C.dp(this, 14), C.dp(this, 18), C.dp(this, 10));
        body.setTextDirection(View.TEXT_DIRECTION_RTL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body, new LinearLayout.LayoutParams(-1, -2));
        box.addView(scroll, new LinearLayout.LayoutParams(-1, C.dp(this, 340)));

        LinearLayout foot = new LinearLayout(this);
        foot.setOrientation(LinearLayout.HORIZONTAL);
        foot.setGravity(Gravity.END);
        foot.setPadding(C.dp(this, 18), C.dp(this, 6), C.dp(this, 18), C.dp(this, 14));
        LinearLayout book = iconButton(R.drawable.ic_bookmark, "حفظ علامة", C.SOFT, C.INK);
        // This toggles, so a second press removes the mark. The dialog stays open.
        book.setOnClickListener(v -> toggleBookmark(this, s, ayah));
        foot.addView(book);
        box.addView(foot);

        AlertDialog d = new AlertDialog.Builder(this)
                .setView(box).create();
        dlgBox[0] = d;
        d.show();
        // Gives the dialog window a rounded card background once it is shown.
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(C.round(C.CARD, 20, this));
    }

    /**
     * Parses "bm", flips one "surah:ayah" code and writes the list back. For example, saved
     * "2:5;3:1;" with code "2:5" becomes "3:1;". Empty pieces from a trailing ";" or an empty
     * string are skipped. The LinkedHashSet drops duplicates and keeps order, so new marks go to
     * the end.
     */
    static void toggleBookmark(Activity a, Data.Surah s, int ayah) {
        String code = s.n + ":" + ayah;
        String saved = Data.prefs(a).getString("bm", "");
        LinkedHashSet<String> marks = new LinkedHashSet<>();
        for (String x : saved.split(";")) if (x.length() > 0) marks.add(x);
        boolean removed = marks.contains(code);
        if (removed) marks.remove(code);
        else marks.add(code);
        StringBuilder out = new StringBuilder();
        for (String x : marks) {
            out.append(x).append(";");
        }
        Data.prefs(a).edit().putString("bm", out.toString()).apply();
        // The message says whether the mark was removed or saved.
        Toast.makeText(a, removed ? "تم حذف العلامة" : "تم حفظ العلامة", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected boolean canRebuild() {
        return true;
    }
}
