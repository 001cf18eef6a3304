/*
 * Shows the reciters as a searchable list with favourites first, lets the user mark favourites
 * with a heart, and stores the chosen reciter and moshaf in the shared preferences before closing.
 * Each edit of the search box calls fill, which filters and orders the reciters and hands them to
 * addChunk. addChunk draws them in batches spread over posted callbacks, and a generation counter
 * stops an older batch chain once a newer fill has begun. addReciterRow adds rows into the
 * inherited content container, so addChunk points content at the list while a batch is drawn.
 * Tapping a row goes through choose and then save.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Searchable list; saves your choice into the shared reciter preference. */
public class ReciterActivity extends BaseActivity {
    private LinearLayout list;
    /**
     * Last text passed to fill, kept so a heart toggle can rebuild the list with the same filter.
     */
    private String lastQuery = "";
    /**
     * Generation of the current fill; each fill increments it and a posted batch whose token no
     * longer matches stops, so two quick keystrokes never interleave rows from both lists.
     */
    private int fillToken = 0;
    /** Scroll offset to put back once the last batch is drawn, or -1. */
    private int restoreY = -1;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected void buildContent() {
        LinearLayout root = page("اختر القارئ");

        EditText search = new EditText(this);
        search.setHint("ابحث عن قارئ...");
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setTextColor(C.INK);
        search.setHintTextColor(C.hint());
        search.setBackground(C.cardBg(this));
        search.setPadding(C.dp(this, 14), C.dp(this, 10), C.dp(this, 14), C.dp(this, 10));
        root.addView(search, lp(0, 0, 0, 10));

        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, lp(0, 0, 0, 0));
        // Draws the full list before the listener is attached; an empty query matches every
        // reciter.
        fill("");

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int s, int n, int a) {}
            public void onTextChanged(CharSequence c, int s, int n, int a) {}
            public void afterTextChanged(Editable e) { fill(e.toString()); }
        });
    }

    private void fill(String query) {
        lastQuery = query;
        final int token = ++fillToken;
        list.removeAllViews();
        final String q = Data.norm(query.trim());
        final List<Data.Reciter> favs = new ArrayList<>();
        final List<Data.Reciter> others = new ArrayList<>();
        for (Data.Reciter r : Data.reciters(this)) {
            // Both the query and the name go through Data.norm, so matching is a substring test on
            // the normalised forms; a blank or whitespace-only query skips the filter entirely.
            if (q.length() > 0 && !Data.norm(r.name).contains(q)) continue;
            if (Data.isFavReciter(this, r.id)) favs.add(r);
            else others.add(r);
        }
        // المفضلة أولًا ثم البقية.
        final List<Data.Reciter> ordered = new ArrayList<>(favs);
        ordered.addAll(others);
        // نرسم القائمة على دفعات ونسلّم الإطار بين الدفعات.
        addChunk(token, ordered, favs.size(), 0);
    }

    private void addChunk(final int token, final List<Data.Reciter> all,
                          final int favCount, int from) {
        if (token != fillToken || list == null) return;
        // Batches hold 18 rows: with 40 reciters the chain adds rows 0 to 17, then 18 to 35 after
        // 12 ms, then 36 to 39 after another 12 ms, and stops because to equals the size.
        final int to = Math.min(all.size(), from + 18);
        // addReciterRow always adds into content, so content is swapped to the list for this batch
        // and restored afterwards, leaving the activity's own container unchanged between batches.
        LinearLayout savedContent = content;
        content = list;
        // The favourites header goes only into the first batch and only when at least one
        // favourite passed the filter; the favourites occupy the first favCount entries of all.
        if (from == 0 && favCount > 0) list.addView(section("المفضلة"));
        for (int i = from; i < to; i++) {
            addReciterRow(all.get(i));
        }
        content = savedContent;
        if (to < all.size()) {
            list.postDelayed(() -> addChunk(token, all, favCount, to), 12);
        } else if (restoreY >= 0 && scrollView != null) {
            final int y = restoreY;
            restoreY = -1;
            scrollView.post(() -> scrollView.scrollTo(0, y));
        }
    }

    private void addReciterRow(final Data.Reciter reciter) {
        // With several moshafs the subtitle shows their count, e.g. 3 followed by the label;
        // otherwise it shows the name of the single moshaf.
        String sub = reciter.moshaf.size() > 1 ? reciter.moshaf.size() + " روايات/مصاحف" : reciter.moshaf.get(0).name;
        LinearLayout row = row(reciter.name, sub, v -> choose(reciter));
        boolean fav = Data.isFavReciter(this, reciter.id);
        ImageView fb = C.icon(this, fav ? R.drawable.ic_heart_on : R.drawable.ic_heart,
                fav ? C.gold() : C.MUTED, 18);
        fb.setPadding(C.dp(this, 9), C.dp(this, 9), C.dp(this, 9), C.dp(this, 9));
        fb.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this, 36), C.dp(this, 36)));
        fb.setContentDescription(fav ? "إزالة من المفضلة" : "إضافة إلى المفضلة");
        // Any error from the toggle is swallowed so the screen stays up; the scroll offset is read
        // before the list is cleared.
        fb.setOnClickListener(no -> {
            try {
                // نثبّت مكان الشاشة قبل إعادة الرسم ثم نعيده كما كان.
                final int y = scrollView != null ? scrollView.getScrollY() : 0;
                Data.toggleFavReciter(this, reciter.id);
                // The rebuild is posted in batches, so the last batch restores the scroll
                // position once every row is drawn again.
                restoreY = y;
                fill(lastQuery); // إعادة بناء كاملة على دفعات (رؤوس القوائم تختلف)
            } catch (Throwable ignored) { /* لا يُسقط الشاشة أبدًا */ }
        });
        // زر القلب يُدرج قبل آخر عنصر في الصف
        row.addView(fb, Math.max(0, row.getChildCount() - 1));
        // The heart was inserted just before the row's last child, so it sits between the texts
        // and the trailing element.
        content.addView(row, lp(0, 0, 0, 8));
    }

    private void choose(final Data.Reciter r) {
        // A single moshaf is saved directly as index 0; otherwise the dialog lists the moshaf
        // names in order, so the picked position w is also the moshaf index.
        if (r.moshaf.size() == 1) { save(r, 0); return; }
        String[] names = new String[r.moshaf.size()];
        for (int i = 0; i < names.length; i++) names[i] = r.moshaf.get(i).name;
        new AlertDialog.Builder(this).setTitle(r.name)
                .setItems(names, (d, w) -> save(r, w)).show();
    }

    private void save(Data.Reciter r, int moshafIndex) {
        // Both keys are written in one apply before the screen closes, so leaving this screen
        // through a row always follows a saved choice.
        Data.prefs(this).edit()
                .putInt("reciter_id", r.id)
                .putInt("moshaf_idx", moshafIndex)
                .apply();
        finish();
    }

    @Override protected boolean canRebuild() { return true; }
}
