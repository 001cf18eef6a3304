/*
 * Shows the 99 names of Allah from the asmaa.txt asset (one name per line, in the order of the
 * Tirmidhi narration) as a grid of numbered cards, with a search box. fill() rebuilds the grid
 * on every keystroke, matching the name with Data.norm or the exact number.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** أسماء الله الحسنى مع بحث. */
public class AsmaaActivity extends BaseActivity {

    private String[] names = new String[0];
    private GridLayout grid;
    private TextView empty;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void buildContent() {
        LinearLayout c = page("أسماء الله الحسنى");
        // A missing asset leaves the list empty, and fill() then shows its no-match line.
        try { names = Data.lines(Data.readAsset(this, "asmaa.txt")); } catch (Exception ignored) { }

        EditText search = new EditText(this);
        search.setHint("ابحث في الأسماء أو برقم الاسم...");
        search.setTextSize(15);
        search.setSingleLine(true);
        C.field(search);
        search.setBackground(C.cardBg(this));
        search.setPadding(C.dp(this, 14), C.dp(this, 10), C.dp(this, 14), C.dp(this, 10));
        c.addView(search, lp(0, 0, 0, 10));

        grid = new GridLayout(this);
        grid.setColumnCount(wide() ? 3 : 2);
        c.addView(grid, lp(0, 0, 0, 0));
        empty = text("مفيش اسم بالكلمة دي.", 14, C.MUTED, Typeface.NORMAL);
        empty.setGravity(Gravity.CENTER);
        c.addView(empty, lp(0, 20, 0, 0));

        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int cc, int d) { }
            public void onTextChanged(CharSequence s, int a, int b2, int cc) { }
            public void afterTextChanged(android.text.Editable s) { fill(s.toString()); }
        });
        fill("");
    }

    private void fill(String query) {
        grid.removeAllViews();
        String q = Data.norm(query.trim());
        for (int i = 0; i < names.length; i++) {
            if (q.length() > 0 && !Data.norm(names[i]).contains(q) && !String.valueOf(i + 1).equals(q)) continue;
            LinearLayout cell = card();
            cell.setGravity(Gravity.CENTER);
            TextView n = text(C.ar(i + 1), 11, C.gold(), Typeface.BOLD);
            n.setGravity(Gravity.CENTER);
            cell.addView(n);
            TextView t = C.qtv(this, names[i], 21, C.INK, true);
            t.setGravity(Gravity.CENTER);
            cell.addView(t);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            // Width 0 with column weight 1 splits the row equally between the columns.
            p.width = 0;
            p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            p.setMargins(C.dp(this, 4), C.dp(this, 4), C.dp(this, 4), C.dp(this, 4));
            grid.addView(cell, p);
        }
        empty.setVisibility(grid.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
