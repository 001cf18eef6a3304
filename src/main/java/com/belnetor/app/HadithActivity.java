/*
 * Shows the hadith collections as a drill-down: a tab per collection, a summary card and a search
 * bar, then the collection's books, one book's hadith, search hits, or a single hadith
 * full-screen. Navigation state lives in which, book, query, open and shown. Every tap changes
 * those fields and calls render(), which rebuilds content from them. Typing only repaints the rows
 * under the search bar through renderBelowSearch(). A collection that is not yet loaded goes
 * through renderAsync(), which loads it on a worker thread before the first render. The same
 * fields are saved to and read back from a Bundle, so a rebuilt screen reopens at the same place.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HadithActivity extends BaseActivity {
    private int which = 0;          // index into Data.HADITH_NAMES
    private int book = 0;           // selected book number, 0 = book list
    private String query = "";      // search text, trimmed
    private Data.H open = null;     // a hadith opened full-screen
    /**
     * Grows by 60 with each tap on the more card and is reset to 60 whenever the collection, book
     * or query changes, so a new list always starts short.
     */
    private int shown = 60;         // how many search/book rows to show before "more"

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    @Override
    protected void buildContent() {
        page("الأحاديث");
        renderAsync();           // loads the selected book off the UI thread if needed
    }

    @Override
    public void onBackPressed() {
        // Walk back one level — hadith opened → leave it; searching → clear it;
        // in a book list → back to the books; only then leave the screen.
        if (open != null) { open = null; render(); }
        else if (!query.isEmpty()) { query = ""; shown = 60; render(); }
        else if (book != 0) { book = 0; shown = 60; render(); }
        else super.onBackPressed();
    }

    // Load the selected book on a background thread, showing a loading card meanwhile,
    // then render. Renders straight away if the book is already loaded.
    private boolean async = false;   // true while a load thread is running

    private void renderAsync() {
        // A loaded collection skips the loading card and the worker thread and is drawn at once.
        if (Data.hadithLoaded(which)) { render(); return; }
        // Only one load at a time: a rebuild while a load is running leaves it to
        // that thread to render when it finishes.
        if (async) return;
        async = true;
        // Clears everything, the search bar included, so only the loading card shows until the
        // thread posts back.
        content.removeAllViews();
        LinearLayout c = card();
        TextView sp = text("بنجهّز الأحاديث…", 14, C.MUTED, Typeface.NORMAL);
        sp.setGravity(Gravity.CENTER);
        c.addView(sp);
        content.addView(c, lp(0, 0, 0, 8));
        // Captures the index now, so the thread loads the collection that was selected when it
        // started even if which changes meanwhile.
        final int w = which;
        new Thread(() -> {
            // The returned book is discarded; the call is made only for its loading effect, which
            // hadithLoaded reports on. Any failure is swallowed, so the UI callback below always
            // runs and clears async.
            try { Data.hadithBook(getApplicationContext(), w); } catch (Throwable ignored) { }
            // The user may have left while loading: skip rendering on a finishing
            // activity and never let a failure escape.
            runOnUiThread(() -> { async = false; try { if (!isFinishing()) render(); } catch (Throwable ignored) { } });
        }, "hadith-load").start();
    }

    // Survive rotation / background: remember what you're reading and where.
    @Override protected boolean canRebuild() { return true; }
    /**
     * Only the opened hadith's number is stored, not the object; restoreState parks it in openNum
     * for render() to look up.
     */
    @Override protected void saveState(Bundle out) {
        out.putInt("which", which);
        out.putInt("book", book);
        out.putInt("shown", shown);
        out.putString("query", query == null ? "" : query);
        if (open != null) out.putInt("open_num", open.num);
    }
    @Override protected void restoreState(Bundle in) {
        which = in.getInt("which", 0);
        book = in.getInt("book", 0);
        // Clamped to at least 60, so a missing or smaller value never shows fewer rows than a
        // fresh list.
        shown = Math.max(60, in.getInt("shown", 60));
        query = in.getString("query", "");
        // open cannot be set here because the collection may not be loaded yet; render() resolves
        // this number after the data is available.
        openNum = in.getInt("open_num", 0);
    }
    private int openNum = 0;        // restore target; resolved to `open` in render()

    private void render() {
        // Fetches the current collection on the UI thread; renderAsync is the path that loads an
        // unloaded collection first.
        Data.HadithBook hb = Data.hadithBook(this, which);
        List<Data.H> hadith = hb.list;
        Map<Integer, String> books = hb.books;

        // Resolve a pending restore (open one hadith) before anything else draws.
        if (open == null && openNum > 0) {
            // Linear scan by number. If no hadith has that number, openNum is still cleared and
            // the list view shows instead.
            for (Data.H h : hadith) if (h.num == openNum) { open = h; break; }
            openNum = 0;
        }

        // searchWrap is nulled because the full-screen view has no search bar, so a later
        // renderBelowSearch falls back to a full render instead of trimming the wrong children.
        if (open != null) { content.removeAllViews(); searchWrap = null; renderHadith(open, books, hb); return; }

        content.removeAllViews();
        content.addView(selector(), lp(0, 0, 0, 10));
        content.addView(summaryCard(hadith.size(), hb), lp(0, 0, 0, 14));
        // The field is rebuilt on every full render and seeded with query, so the typed text
        // survives render() calls.
        searchWrap = searchField();
        content.addView(searchWrap, lp(0, 0, 0, 14));
        renderBelowSearch(hadith, books);
    }

    private LinearLayout searchWrap;   // the persistent search bar

    /** Repaints only the list under the search box. If the bar isn't on screen,
     *  falls back to a full render. */
    private void renderBelowSearch(List<Data.H> hadith, Map<Integer, String> books) {
        // Every child after the search bar's index belongs to the list area; top is -1 when the
        // bar was dropped or never built.
        int top = (searchWrap == null) ? -1 : content.indexOfChild(searchWrap);
        if (top < 0) { render(); return; }
        while (content.getChildCount() > top + 1) content.removeViewAt(content.getChildCount() - 1);
        if (!query.isEmpty()) {
            List<Data.H> hits = new ArrayList<>();
            // The query and each hadith text are both normalised, so diacritics and letter
            // variants do not block a match.
            String q = normalise(query);
            // Collects one hit beyond shown and then stops, which tells whether a more card is
            // needed without scanning the whole collection. For example, with shown at 60 it stops
            // at 61 hits and the label reads 60+.
            for (Data.H h : hadith) { if (normalise(h.text).contains(q)) { hits.add(h); if (hits.size() >= shown + 1) break; } }
            content.addView(label("نتائج البحث: " + C.ar(Math.min(hits.size(), shown))
                    + (hits.size() > shown ? "+" : "")));
            // With no hits, an empty message takes the place of the rows and no more card is
            // added.
            if (hits.isEmpty()) { content.addView(empty("مفيش حديث فيه الكلمة دي")); return; }
            for (int i = 0; i < Math.min(hits.size(), shown); i++) addRow(hits.get(i), books);
            if (hits.size() > shown) content.addView(more());
        } else if (book == 0) {
            content.addView(label("الكتب"));
            // Walks books in the map's own order and counts each book's hadith with a full pass
            // over the collection; books with no hadith are left out.
            for (Map.Entry<Integer, String> e : books.entrySet()) {
                int count = 0;
                for (Data.H h : hadith) if (h.book == e.getKey()) count++;
                if (count == 0) continue;
                content.addView(bookRow(e.getKey(), e.getValue(), count), lp(0, 0, 0, 8));
            }
        } else {
            // Falls back to a generic title with the book number when the map has no name for it.
            String title = books.containsKey(book) ? books.get(book) : ("كتاب " + C.ar(book));
            content.addView(label(title));
            List<Data.H> inBook = new ArrayList<>();
            for (Data.H h : hadith) if (h.book == book) inBook.add(h);
            // Shows the first shown hadith of the book in collection order; the more card adds 60
            // more.
            for (int i = 0; i < Math.min(inBook.size(), shown); i++) addRow(inBook.get(i), books);
            if (inBook.size() > shown) content.addView(more());
        }
    }

    /** Two tabs, one per collection in Data.HADITH_NAMES. */
    private LinearLayout selector() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Fixed at two tabs, so only HADITH_NAMES[0] and [1] are read.
        for (int i = 0; i < 2; i++) {
            final boolean sel = (i == which);
            TextView t = text(Data.HADITH_NAMES[i], 14, sel ? C.onGold() : C.INK, Typeface.BOLD);
            t.setGravity(Gravity.CENTER); t.setSingleLine(true);
            t.setBackground(C.pill(this, sel ? C.ACCENT : C.SOFT));
            t.setPadding(C.dp(this, 10), C.dp(this, 11), C.dp(this, 10), C.dp(this, 11));
            // Width 0 with weight 1 splits the row equally between the tabs; -2 is WRAP_CONTENT.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) lp.leftMargin = C.dp(this, 8);
            final int idx = i;
            t.setOnClickListener(v -> {
                // Tapping the active tab does nothing, so the current book, paging and open hadith
                // stay.
                if (which == idx) return;
                // Book numbers belong to the previous collection, so book, paging and the opened
                // hadith are reset; query is kept and filters the new collection.
                which = idx; book = 0; shown = 60; open = null;
                renderAsync();     // show loading, then render
            });
            row.addView(t, lp);
        }
        return row;
    }

    /** Summary card: book name, hadith and book counts, numbering scheme and source. */
    private LinearLayout summaryCard(int count, Data.HadithBook hb) {
        LinearLayout c = card();

        TextView title = text(hb.name, 19, C.heading(), Typeface.BOLD);
        title.setGravity(Gravity.RIGHT);
        c.addView(title);

        // The book count comes from the name map, which can include books with no hadith that the
        // book list hides.
        TextView stats = text(C.ar(count) + " حديثًا · "
                + C.ar(hb.books.size()) + " كتابًا", 13, C.MUTED, Typeface.NORMAL);
        stats.setGravity(Gravity.RIGHT);
        c.addView(stats, lp(0, 6, 0, 0));

        // The numbering line is skipped when empty; the source line is always shown.
        if (!hb.numbering.isEmpty()) {
            TextView numbering = text("الترقيم: " + hb.numbering, 12, C.MUTED, Typeface.NORMAL);
            numbering.setGravity(Gravity.RIGHT);
            numbering.setLineSpacing(0, 1.35f);
            c.addView(numbering, lp(0, 8, 0, 0));
        }

        TextView source = text("المصدر: " + hb.source, 11, C.MUTED, Typeface.NORMAL);
        source.setGravity(Gravity.RIGHT);
        source.setLineSpacing(0, 1.35f);
        c.addView(source, lp(0, 6, 0, 0));
        return c;
    }

    private LinearLayout searchField() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setBackground(C.fieldBg(this));
        wrap.setPadding(C.dp(this, 12), 0, C.dp(this, 12), 0);
        search = new android.widget.EditText(this);
        search.setHint("ابحث في الحديث");
        search.setText(query);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTextColor(C.INK);
        search.setHintTextColor(C.hint());
        search.setTypeface(C.ui(this));
        search.setBackground(null);
        search.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        search.setPadding(0, C.dp(this, 10), 0, C.dp(this, 10));
        search.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                // Trimmed text equal to query returns early, so whitespace-only edits cause no
                // repaint.
                String now = s.toString().trim();
                if (now.equals(query)) return;
                // A real change leaves the selected book and restarts paging, then repaints only
                // below the bar, so the EditText itself is not rebuilt while typing.
                query = now; shown = 60; book = 0;
                Data.HadithBook hb = Data.hadithBook(HadithActivity.this, which);
                renderBelowSearch(hb.list, hb.books);
            }
        });
        wrap.addView(search, new LinearLayout.LayoutParams(-1, -2));
        return wrap;
    }
    private android.widget.EditText search;

    private TextView label(String s) {
        TextView t = text(s, 14, C.heading(), Typeface.BOLD);
        t.setGravity(Gravity.RIGHT);
        t.setPadding(0, C.dp(this, 2), 0, C.dp(this, 8));
        return t;
    }

    private TextView empty(String s) {
        TextView t = text(s, 14, C.MUTED, Typeface.NORMAL);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, C.dp(this, 24), 0, C.dp(this, 24));
        return t;
    }

    private LinearLayout bookRow(int num, String name, int count) {
        LinearLayout c = card();
        // Opening a book keeps the rest of the state and only restarts paging.
        c.setOnClickListener(v -> { book = num; shown = 60; render(); });
        TextView t1 = text(name, 16, C.INK, Typeface.BOLD);
        t1.setGravity(Gravity.RIGHT);
        c.addView(t1);
        TextView t2 = text(C.ar(count) + " حديثًا", 12, C.MUTED, Typeface.NORMAL);
        t2.setGravity(Gravity.RIGHT);
        c.addView(t2, lp(0, 4, 0, 0));
        return c;
    }

    private void addRow(Data.H h, Map<Integer, String> books) {
        LinearLayout c = card();
        // Opening records the hadith number as seen under the hadith kind before the full-screen
        // render.
        c.setOnClickListener(v -> { open = h; Track.seen(HadithActivity.this, "hadith", String.valueOf(h.num)); render(); });

        // When the book has no name, the header starts with the separator.
        TextView head = text((books.containsKey(h.book) ? books.get(h.book) : "")
                + " · حديث " + C.ar(h.num), 11, C.gold(), Typeface.BOLD);
        head.setGravity(Gravity.RIGHT);
        c.addView(head);

        // List rows show only a shortened text; the full text appears in renderHadith.
        TextView arabic = text(snippet(h.text), 15, C.INK, Typeface.NORMAL);
        arabic.setTypeface(C.quran(this));
        arabic.setLineSpacing(0, 1.5f);
        arabic.setGravity(Gravity.RIGHT);
        c.addView(arabic, lp(0, 6, 0, 0));
        content.addView(c, lp(0, 0, 0, 8));
    }

    private LinearLayout more() {
        LinearLayout c = card();
        TextView t = text("المزيد", 14, C.heading(), Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        c.addView(t);
        c.setOnClickListener(v -> { shown += 60; render(); });
        return c;
    }

    private void renderHadith(Data.H h, Map<Integer, String> books, Data.HadithBook hb) {
        LinearLayout c = card();
        String bookName = books.containsKey(h.book) ? books.get(h.book) : "";
        TextView head = text(bookName
                + " · حديث " + C.ar(h.num)
                + " · ترقيم " + C.ar(h.arabicNum),
                11, C.gold(), Typeface.BOLD);
        head.setGravity(Gravity.RIGHT);
        c.addView(head);

        TextView body = text(h.text, 19, C.INK, Typeface.NORMAL);
        body.setTypeface(C.quran(this));
        body.setLineSpacing(0, 1.7f);
        body.setGravity(Gravity.RIGHT);
        c.addView(body, lp(0, 10, 0, 0));

        TextView source = text("المصدر: " + hb.name + " · " + hb.numbering, 11,
                C.MUTED, Typeface.NORMAL);
        source.setGravity(Gravity.RIGHT);
        source.setLineSpacing(0, 1.35f);
        c.addView(source, lp(0, 12, 0, 0));

        // The save key combines the collection name, the book name when known and the plain hadith
        // number, so the same number in different books or collections is saved separately.
        String k = hb.name
                + (!bookName.isEmpty() ? " · " + bookName : "") + " · حديث " + h.num;
        // The label reflects whether the key is already saved; tapping adds it and flips the label
        // without a re-render.
        TextView sv = button(Saved.has(this, "hadith", k) ? "محفوظ ✓" : "حفظ", C.SOFT, C.PRIMARY);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = C.dp(this, 12);
        sv.setOnClickListener(v -> { Saved.add(this, "hadith", k, h.text); sv.setText("محفوظ ✓"); });
        c.addView(sv, lp);
        content.addView(c);
    }

    /** A hadith can be long — show the first 220 characters in the list, full text
     *  when opened. */
    private static String snippet(String s) {
        // For example, a 500-character hadith becomes its first 220 characters plus an ellipsis;
        // texts of 220 characters or fewer are returned unchanged.
        int limit = 220;
        return s.length() > limit ? s.substring(0, limit) + "…" : s;
    }

    /** Collapse the diacritics and the variant letter-forms Arabic search depends
     *  on, so a plain query matches a fully-vowelled hadith. */
    static String normalise(String s) {
        // Removed characters are dropped rather than replaced, so the result can only be as long
        // as the input or shorter.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0610 && c <= 0x061A) continue;          // signs
            if (c >= 0x064B && c <= 0x065F) continue;          // harakat
            if (c == 0x0670 || c == 0x0640) continue;          // superscript alef / tatweel
            // Fold the alef variants to a bare alef (أ إ آ → ا), alef maqsura to ya,
            // and ta marbuta to ha, so spelling differences never stop a search from matching.
            if (c == 'أ' || c == 'إ' || c == 'آ') c = 'ا';
            if (c == 'ى') c = 'ي';
            if (c == 'ة') c = 'ه';
            sb.append(c);
        }
        return sb.toString();
    }
}
