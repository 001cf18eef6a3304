/*
 * Builds the surah index screen: a card whose two buttons open MushafActivity and SearchActivity,
 * a single-line filter field, and a vertical list of surah rows. buildContent creates the list and
 * fills it with every surah before attaching the watcher that refills it on each edit, so fill
 * always finds list in place.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QuranActivity extends BaseActivity {
    /**
     * Holds the surah rows; recreated on every buildContent and emptied at the start of each fill.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildContent();
    }

    @Override
    protected boolean canRebuild() { return true; }

    @Override
    protected void buildContent() {
        LinearLayout p = page("المصحف");

        LinearLayout card = card();
        card.addView(text("مصحف المدينة - 604 صفحة", 17, C.INK, Typeface.BOLD));
        card.addView(text("اقرأ بالصفحات كما في المصحف، أو تنقّل بالسور", 13, C.MUTED, Typeface.NORMAL));
        LinearLayout row = new LinearLayout(this);
        TextView open = button("افتح المصحف", C.PRIMARY, -1);
        LinearLayout srch = iconButton(R.drawable.ic_search, "بحث في الآيات", C.SOFT, C.INK);
        row.addView(open);
        row.addView(srch);
        LinearLayout.LayoutParams ar = new LinearLayout.LayoutParams(-2, -2);
        ar.topMargin = C.dp(this, 10);
        card.addView(row, ar);
        open.setOnClickListener(v -> startActivity(new Intent(this, MushafActivity.class)));
        srch.setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        p.addView(card, lp(0, 0, 0, 12));

        EditText search = new EditText(this);
        search.setHint("ابحث عن سورة...");
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setBackground(C.fieldBg(this));
        search.setTextColor(C.INK);
        search.setHintTextColor(C.hint());
        search.setPadding(C.dp(this, 16), C.dp(this, 12), C.dp(this, 16), C.dp(this, 12));
        p.addView(search, lp(0, 0, 0, 10));

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        p.addView(list, lp(0, 0, 0, 0));
        fill("");

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) { fill(e.toString()); }
        });
    }

    /**
     * Rows are added through the inherited content field, which is pointed at list for the loop
     * and put back afterwards, so later additions still reach the page's own container.
     */
    private void fill(String q) {
        list.removeAllViews();
        // The trimmed query goes through Data.norm, the same normalization applied to each name
        // below, so both sides compare in one form.
        String s = Data.norm(q.trim());
        // Point content at the list while the rows are built, then restore it
        LinearLayout saved = content;
        content = list;
        for (final Data.Surah sr : Data.surahs(this)) {
            // A surah stays if the query is empty, appears in its normalized or lowercased plain
            // name, or equals its number exactly; typing 36 keeps surah 36 by number, while 3 does
            // not match it by number.
            if (s.length() == 0
                    || Data.norm(sr.plain).contains(s)
                    || String.valueOf(sr.n).equals(s)
                    || sr.plain.toLowerCase().contains(s)) {
                // n is copied to a final local so the click opens SurahActivity with the surah
                // extra set to this row's number.
                final int n = sr.n;
                content.addView(row(C.ar(sr.n) + "  سورة " + sr.plain,
                        sr.count + " آية · " + sr.type,
                        v -> { Intent i = new Intent(this, SurahActivity.class);
                               i.putExtra("surah", n); startActivity(i); }), lp(0, 0, 0, 8));
            }
        }
        content = saved;
    }
}
