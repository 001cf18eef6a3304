/*
 * Shows the mushaf one printed page at a time, 1 to 604, through MushafPage.build. The first page
 * comes from the "page" extra, else from the page of the "surah"/"ayah" extras, else from the
 * last_page preference, else page 1; after a rotation the page in the saved state wins. Each shown
 * page is written to last_page and counted once a day in Track. The toolbar jumps by page, surah,
 * juz or hizb and turns the translation on or off; the bar under the page turns pages. A tap on an
 * ayah marks it and offers tafsir, bookmark and save; a long press toggles its bookmark in "bm"
 * through SurahActivity.toggleBookmark.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class MushafActivity extends BaseActivity {
    /** The page on screen, 1..604; 0 until the extras or the saved state have chosen one. */
    private int page;
    private boolean translation;
    /** Holds the one page view, so turning a page swaps only that. */
    private LinearLayout holder;
    private TextView pageLabel;
    private View pageView;
    /** Highlights put on the current page by MushafPage.markAyah. */
    private final List<Object[]> marks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void saveState(Bundle out) {
        out.putInt("page", page);
        out.putBoolean("tr", translation);
    }

    @Override protected void restoreState(Bundle in) {
        page = in.getInt("page", 0);
        translation = in.getBoolean("tr", false);
    }

    @Override
    protected void buildContent() {
        int askedSurah = getIntent().getIntExtra("surah", 0);
        int askedAyah = getIntent().getIntExtra("ayah", 0);
        // Only the first build reads the extras; a later rebuild keeps the page turned to.
        boolean first = page == 0;
        if (first) {
            page = getIntent().getIntExtra("page", 0);
            if (page <= 0 && askedSurah > 0) page = Data.pageOf(this, askedSurah, Math.max(1, askedAyah));
            if (page <= 0) page = Data.prefs(this).getInt("last_page", 1);
        }
        LinearLayout p = page("المصحف");

        LinearLayout tools = new LinearLayout(this);
        tools.setGravity(Gravity.CENTER);
        LinearLayout jump = iconButton(R.drawable.ic_search, "انتقال", C.SOFT, C.INK);
        TextView tr = button(translation ? "إخفاء الترجمة" : "الترجمة", C.SOFT, C.INK);
        tools.addView(jump);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
        gap.rightMargin = C.dp(this, 10);
        tools.addView(tr, gap);
        p.addView(tools, lp(0, 0, 0, 10));
        jump.setOnClickListener(v -> pickJump());
        tr.setOnClickListener(v -> {
            translation = !translation;
            tr.setText(translation ? "إخفاء الترجمة" : "الترجمة");
            show(page);
        });

        holder = new LinearLayout(this);
        holder.setOrientation(LinearLayout.VERTICAL);
        p.addView(holder, lp(0, 0, 0, 10));

        // RTL puts the first child on the right: the previous page there, the next on the left,
        // as in a printed copy.
        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = button("السابقة", C.SOFT, C.INK);
        TextView next = button("التالية", C.PRIMARY, Color.WHITE);
        pageLabel = text("", 13, C.MUTED, Typeface.BOLD);
        pageLabel.setGravity(Gravity.CENTER);
        nav.addView(prev);
        nav.addView(pageLabel, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(next);
        p.addView(nav, lp(0, 0, 0, 6));
        prev.setOnClickListener(v -> { if (page > 1) show(page - 1); });
        next.setOnClickListener(v -> { if (page < 604) show(page + 1); });
        pageLabel.setOnClickListener(v -> askPage());

        show(page);
        // The asked ayah is marked once, on the first build, and brought into view.
        if (first && askedSurah > 0 && askedAyah > 0
                && MushafPage.markAyah(pageView, askedSurah, askedAyah, marks)) scrollToMark();
    }

    /** Puts page n on screen and records it as read. */
    private void show(int n) {
        page = Math.max(1, Math.min(604, n));
        MushafPage.clearMarks(marks);
        holder.removeAllViews();
        pageView = MushafPage.build(this, page, Data.prefs(this).getFloat("font_page", 22f), translation,
                0, 0, new MushafPage.Tap() {
                    @Override public void onTap(int s, int a) { ayahMenu(s, a); }
                    @Override public void onLong(int s, int a) {
                        SurahActivity.toggleBookmark(MushafActivity.this, Data.surahs(MushafActivity.this).get(s - 1), a);
                    }
                }, null);
        holder.addView(pageView);
        pageLabel.setText("صفحة " + C.ar(page) + " · الجزء " + C.ar(MushafPage.juzOf(this, page)));
        Data.prefs(this).edit().putInt("last_page", page).apply();
        Track.seen(this, Track.QURAN, "page:" + page);
        scrollView.scrollTo(0, 0);
    }

    /** Scrolls so the last marked ayah's line sits near the top, once the page is laid out. */
    private void scrollToMark() {
        scrollView.post(() -> {
            if (marks.isEmpty()) return;
            int y = markTop(marks.get(marks.size() - 1), content);
            if (y >= 0) scrollView.smoothScrollTo(0, Math.max(0, y - C.dp(this, 60)));
        });
    }

    /**
     * The top of the line that holds a MushafPage.markAyah highlight, measured from column (an
     * ancestor); -1 while its paragraph is not laid out yet.
     */
    static int markTop(Object[] mark, View column) {
        TextView tv = (TextView) mark[0];
        if (tv.getLayout() == null) return -1;
        int start = ((android.text.Spannable) tv.getText()).getSpanStart(mark[1]);
        int y = tv.getLayout().getLineTop(tv.getLayout().getLineForOffset(Math.max(0, start)));
        // Adds the offsets of every parent up to the column.
        for (View v = tv; v != null && v != column; v = (View) v.getParent()) y += v.getTop();
        return y;
    }

    private void ayahMenu(int s, int a) {
        MushafPage.clearMarks(marks);
        MushafPage.markAyah(pageView, s, a, marks);
        Data.Surah su = Data.surahs(this).get(s - 1);
        boolean marked = bookmarks().contains(s + ":" + a);
        String[] items = {"التفسير", marked ? "حذف العلامة" : "حفظ علامة", "حفظ الآية"};
        new AlertDialog.Builder(this)
                .setTitle("سورة " + su.plain + " - الآية " + C.ar(a))
                .setItems(items, (d, w) -> {
                    if (w == 0) TafsirSheet.show(this, s, a, page);
                    else if (w == 1) SurahActivity.toggleBookmark(this, su, a);
                    else {
                        boolean added = Saved.add(this, "ayah", "سورة " + su.plain + " · الآية " + C.ar(a),
                                Data.ayah(this, s, a));
                        Toast.makeText(this, added ? "تم الحفظ" : "محفوظة من قبل", Toast.LENGTH_SHORT).show();
                    }
                })
                .setOnDismissListener(d -> MushafPage.clearMarks(marks))
                .show();
    }

    private LinkedHashSet<String> bookmarks() {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String x : Data.prefs(this).getString("bm", "").split(";")) if (x.length() > 0) out.add(x);
        return out;
    }

    private void pickJump() {
        String[] kinds = {"رقم الصفحة", "سورة", "جزء", "حزب"};
        new AlertDialog.Builder(this).setTitle("انتقل إلى")
                .setItems(kinds, (d, w) -> {
                    if (w == 0) { askPage(); return; }
                    List<Data.Surah> ss = Data.surahs(this);
                    int n = w == 1 ? ss.size() : w == 2 ? 30 : 60;
                    String[] names = new String[n];
                    for (int i = 0; i < n; i++)
                        names[i] = w == 1 ? C.ar(i + 1) + "  سورة " + ss.get(i).plain
                                : (w == 2 ? "الجزء " : "الحزب ") + C.ar(i + 1);
                    new AlertDialog.Builder(this).setTitle(kinds[w])
                            .setItems(names, (d2, i) -> show(w == 1 ? Data.pageOf(this, i + 1, 1)
                                    : w == 2 ? Data.juzStartPage(this, i + 1) : Data.hizbStartPage(this, i + 1)))
                            .show();
                })
                .show();
    }

    private void askPage() {
        EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setHint("من 1 إلى 604");
        et.setTextColor(C.sheetInk());
        et.setHintTextColor(C.sheetMuted());
        new AlertDialog.Builder(this).setTitle("رقم الصفحة")
                .setView(et)
                .setPositiveButton("انتقال", (d, w) -> {
                    try { show(Integer.parseInt(C.western(et.getText().toString().trim()))); }
                    catch (Exception ignored) {}
                })
                .setNegativeButton("إلغاء", null).show();
    }

    /** Draws its range in the given typeface; MushafPage uses it for the ayah number markers. */
    public static class FaceSpan extends MetricAffectingSpan {
        private final Typeface face;

        public FaceSpan(Typeface face) { this.face = face; }

        @Override public void updateDrawState(TextPaint tp) { tp.setTypeface(face); }

        @Override public void updateMeasureState(TextPaint tp) { tp.setTypeface(face); }
    }
}
