/*
 * Shows a searchable index of Seerah chapter titles, with an optional resume row and a source
 * note. Each chapter opens in SeerahChapterActivity. all holds every title, and shown holds the
 * indexes into all that match the current query. Every text edit updates query and calls refill,
 * which rebuilds shown and notifies the adapter. The last opened index is stored in prefs under
 * "seerah_at", and the resume row reads it back.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** شاشة السيرة النبوية: فهرس أبواب بحثي، تفتح كل باب في شاشته الخاصة. */
public class SeerahActivity extends BaseActivity {

    /**
     * Titles in chapter order. A title's position here is the chapter index passed to open().
     */
    private List<String> all = new ArrayList<>();
    /**
     * Positions into all, not titles. The adapter maps list row i to chapter shown.get(i).
     */
    private List<Integer> shown = new ArrayList<>();
    private ListView lv;
    private BaseAdapter adapter;
    /**
     * Kept as a field so a rebuild restores the search text through setText and filters with it
     * again.
     */
    private String query = "";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildContent();
    }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void buildContent() {
        LinearLayout c = page("السيرة النبوية");
        all = Data.seerahTitles(this);

        // كمّل من حيث وقفت: آخر باب فُتح.
        int last = Math.max(0, Math.min(all.size() - 1,
                Data.prefs(this).getInt("seerah_at", 0)));
        // The stored index is clamped into the valid range, e.g. a stored 5 with 3 titles gives 2.
        // An empty list gives max(0, -1) = 0. The row appears only for index 1 or higher, so a
        // saved first chapter shows no resume row.
        if (last > 0) {
            c.addView(row("كمّل من حيث وقفت",
                    "الباب " + C.num(last + 1) + " — " + all.get(last),
                    v -> open(last)), lp(0, 0, 0, 10));
        }

        // توثيق المصدر.
        TextView note = text(Data.seerahSource(this), 11, C.MUTED, Typeface.NORMAL);
        note.setGravity(android.view.Gravity.RIGHT);
        note.setLineSpacing(0, 1.4f);
        c.addView(note, lp(2, 0, 2, 10));

        EditText q = new EditText(this);
        q.setHint("ابحث في أبواب السيرة...");
        C.field(q);
        q.setTextSize(14);
        q.setSingleLine(true);
        // Set before the watcher is attached, so restoring the text does not call refill. refill
        // runs once at the end of the build.
        q.setText(query);
        q.setBackground(C.cardBg(this));
        q.setPadding(C.dp(this, 14), C.dp(this, 11), C.dp(this, 14), C.dp(this, 11));
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int d) { }
            public void onTextChanged(CharSequence s, int a, int b, int d) { }
            public void afterTextChanged(Editable e) {
                query = e.toString();
                refill();
            }
        });
        c.addView(q, lp(0, 0, 0, 10));

        // Measured at its full height, so the page's ScrollView scrolls every row; left to itself a
        // ListView inside a ScrollView that overflows is one row tall.
        lv = new ListView(this) {
            @Override protected void onMeasure(int w, int h) {
                super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
            }
        };
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setCacheColorHint(Color.TRANSPARENT);
        adapter = new BaseAdapter() {
            public int getCount() { return shown.size(); }
            public Object getItem(int i) { return shown.get(i); }
            public long getItemId(int i) { return i; }
            // A recycled row is reused only when it is a LinearLayout. Its children are cleared
            // and rebuilt for the new position, and the listener is replaced, so a click always
            // opens that row's current chapter.
            public View getView(int i, View v, ViewGroup p) {
                LinearLayout cd;
                if (v instanceof LinearLayout) cd = (LinearLayout) v;
                else {
                    cd = new LinearLayout(SeerahActivity.this);
                    cd.setOrientation(LinearLayout.HORIZONTAL);
                    cd.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    cd.setBackground(C.cardBg(SeerahActivity.this));
                    cd.setPadding(C.dp(SeerahActivity.this, 12), C.dp(SeerahActivity.this, 12),
                            C.dp(SeerahActivity.this, 12), C.dp(SeerahActivity.this, 12));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = C.dp(SeerahActivity.this, 8);
                    cd.setLayoutParams(lp);
                }
                cd.removeAllViews();
                final int idx = shown.get(i);
                TextView num = C.tv(SeerahActivity.this,
                        C.num(idx + 1), 12, C.MUTED, Typeface.NORMAL);
                num.setGravity(android.view.Gravity.CENTER);
                num.setMinWidth(C.dp(SeerahActivity.this, 34));
                cd.addView(num);
                TextView tt = C.tv(SeerahActivity.this, all.get(idx), 16, C.INK, Typeface.BOLD);
                tt.setGravity(android.view.Gravity.RIGHT);
                tt.setPadding(C.dp(SeerahActivity.this, 8), 0, 0, 0);
                cd.addView(tt, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                cd.setOnClickListener(vv -> open(idx));
                return cd;
            }
        };
        lv.setAdapter(adapter);
        // Height 0 with weight 1 lets the list take the space left below the fixed header views.
        c.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));
        refill();
    }

    /**
     * Returns early until the adapter exists. Both the query and each title go through Data.norm
     * before a substring match. An empty normalized query keeps every index.
     */
    private void refill() {
        if (adapter == null) return;
        shown.clear();
        String nq = Data.norm(query);
        for (int i = 0; i < all.size(); i++)
            if (nq.length() == 0 || Data.norm(all.get(i)).contains(nq)) shown.add(i);
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the index before starting the chapter screen, so the resume row is current when the
     * user comes back here.
     */
    private void open(int idx) {
        Data.prefs(this).edit().putInt("seerah_at", idx).apply();
        Intent i = new Intent(this, SeerahChapterActivity.class);
        i.putExtra("i", idx);
        startActivity(i);
    }
}
