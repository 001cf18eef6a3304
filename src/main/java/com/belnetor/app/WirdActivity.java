/*
 * Shows the morning or evening remembrance list read from the bundled wird.json asset and lets the
 * user count each recitation with taps. buildContent lays out the page once, picks the period from
 * the clock or the "period" intent extra, then calls render. render rebuilds the item rows, and it
 * runs again after every switch tap or completed item. Each item's tap count is kept in Data.prefs
 * under a key built from the period, the item's n and today's date, so progress survives restarts
 * but starts fresh on a new day. load depends on the current morning and day fields, since both
 * feed that key.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * أذكار الصباح والمساء — من حصن المسلم (الباب السابع والعشرون)،
 * كما هو مطبوع على sunnah.com/hisn. النصوص من wird.json في الأصول،
 * مع الأعداد والمراجع.
 */
public class WirdActivity extends BaseActivity {

    /**
     * True selects each JSON item's "morning" part and the "m" key prefix; false selects "evening"
     * and "e".
     */
    private boolean morning = true;
    /** Set once the period is picked or restored, so a rebuild keeps the user's choice. */
    private boolean picked;
    /**
     * Date string that ends every progress key; it is set in buildContent before the first render.
     */
    private String day = "";
    private LinearLayout list;
    private TextView segMorning, segEvening, progress;

    /**
     * One row's data: n identifies the item in its key and in the reference dialog, count is the
     * required repetitions (at least 1), have is taps so far capped at count, and done means have
     * >= count.
     */
    static class Item {
        String n = "", note = "", text = "", ref = "", src = "";
        int count = 1, have = 0;
        boolean done = false;
    }

    @Override
    protected void saveState(android.os.Bundle o) { o.putBoolean("morning", morning); }

    @Override
    protected void restoreState(android.os.Bundle s) { morning = s.getBoolean("morning", true); picked = true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildContent();
    }

    @Override
    protected void buildContent() {
        LinearLayout page = page("أذكار الصباح والمساء");
        // Captured only when the page is built, so a page left open past midnight keeps writing
        // under the previous day's keys until buildContent runs again.
        day = today();

        // تعريف بالمصدر
        LinearLayout intro = card();
        TextView it = text("من حصن المسلم، الباب السابع والعشرون. لكل ذكر نصّه "
                + "كما ورد، وعدّه، ومصدره. يُحفظ ما أنجزته حتى نهاية اليوم.",
                13, C.MUTED, Typeface.NORMAL);
        it.setLineSpacing(0, 1.5f);
        it.setGravity(Gravity.RIGHT);
        intro.addView(it);
        page.addView(intro, lp(0, 0, 0, 10));

        // مبدّل الصباح/المساء
        LinearLayout seg = new LinearLayout(this);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setBackground(C.pill(this, C.SOFT));
        seg.setPadding(C.dp(this, 4), C.dp(this, 4), C.dp(this, 4), C.dp(this, 4));
        segMorning = segBtn("الصباح");
        segEvening = segBtn("المساء");
        // Both buttons get zero width and weight 1, so they split the row equally; the evening one
        // gets a small left gap.
        seg.addView(segMorning, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams se = new LinearLayout.LayoutParams(0, -2, 1);
        se.leftMargin = C.dp(this, 4);
        seg.addView(segEvening, se);
        // paintSeg runs before render so the highlight matches the period, and render must reload
        // because load reads morning.
        segMorning.setOnClickListener(v -> { morning = true; paintSeg(); render(); });
        segEvening.setOnClickListener(v -> { morning = false; paintSeg(); render(); });
        page.addView(seg, lp(0, 0, 0, 10));

        progress = text("", 13, C.heading(), Typeface.BOLD);
        progress.setGravity(Gravity.RIGHT);
        page.addView(progress, lp(0, 0, 0, 8));

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list, lp(0, 0, 0, 0));

        // يُفتح حسب الوقت: من الساعة 4 إلى ما قبل 16 صباحاً، وإلا مساءً؛ و"period" في النية يغلب ذلك.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int hr = cal.get(java.util.Calendar.HOUR_OF_DAY);
        // Hours 4 through 15 open morning, so 15 gives morning while 16 or 3 gives evening; an
        // intent extra of exactly "evening" or "morning" then overrides this, and any other value
        // is ignored. Only the first build picks; a restored or rebuilt page keeps its period.
        if (!picked) morning = hr >= 4 && hr < 16;
        String opt = picked || getIntent() == null ? null : getIntent().getStringExtra("period");
        if ("evening".equals(opt)) morning = false;
        else if ("morning".equals(opt)) morning = true;
        picked = true;
        paintSeg();
        render();
    }

    private TextView segBtn(String t) {
        TextView b = text(t, 14, C.MUTED, Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, C.dp(this, 9), 0, C.dp(this, 9));
        return b;
    }

    /**
     * Only the selected half gets the accent pill and onGold text; the other half loses its
     * background and turns muted.
     */
    private void paintSeg() {
        segMorning.setTextColor(morning ? C.onGold() : C.MUTED);
        segMorning.setBackground(morning ? C.pill(this, C.ACCENT) : null);
        segEvening.setTextColor(morning ? C.MUTED : C.onGold());
        segEvening.setBackground(morning ? null : C.pill(this, C.ACCENT));
    }

    // ====================================================================
    // البيانات: تُقرأ من wird.json في الأصول
    // ====================================================================

    private static String today() {
        // Builds year-month-day with a 1-based month and no zero padding, and the key only needs
        // this string to change when the date does.
        java.util.Calendar c = java.util.Calendar.getInstance();
        return c.get(java.util.Calendar.YEAR) + "-" + (c.get(java.util.Calendar.MONTH) + 1)
                + "-" + c.get(java.util.Calendar.DAY_OF_MONTH);
    }

    private String key(String itemId) {
        // Keys take the form wird_, then m or e, then n, then the day, so each period and each
        // date count separately; two items with the same n in one period would share one count.
        return "wird_" + (morning ? "m" : "e") + "_" + itemId + "_" + day;
    }

    private List<Item> load() {
        List<Item> out = new ArrayList<>();
        try {
            String json = new String(readAsset("wird.json"), "UTF-8");
            JSONArray arr = new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Items with no object for the current period are skipped, so the morning and
                // evening lists can differ.
                JSONObject part = o.optJSONObject(morning ? "morning" : "evening");
                if (part == null) continue;
                Item it = new Item();
                it.n = o.optString("n");
                it.text = part.optString("t");
                it.note = part.optString("note");
                // A missing, zero or negative count becomes 1.
                it.count = Math.max(1, o.optInt("count", 1));
                it.ref = o.optString("ref");
                it.src = o.optString("src");
                // Stored values above count are clamped; for example, count 3 with 5 stored gives
                // have 3 and done true.
                it.have = Math.min(it.count, Data.prefs(this).getInt(key(it.n), 0));
                it.done = it.have >= it.count;
                out.add(it);
            }
        } catch (Exception e) {
            android.util.Log.w("wird", "wird.json: " + e.toString());
        }
        return out;
    }

    private byte[] readAsset(String name) {
        try (java.io.InputStream in = getAssets().open(name);
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            // Copies the asset in 8 KB chunks until end of stream; any failure, including a
            // missing asset, returns an empty array instead of throwing.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) { return new byte[0]; }
    }

    private void render() {
        // Rows are rebuilt from storage each time, so the previous pass's Item objects are
        // discarded.
        list.removeAllViews();
        List<Item> items = load();
        int done = 0;
        for (Item it : items) if (it.done) done++;
        // The completion suffix appears only when every item is done and the list is non-empty; an
        // empty list shows 0 of 0.
        progress.setText("أنجزت " + C.num(done) + " من " + C.num(items.size())
                + (done == items.size() && !items.isEmpty()
                ? " · تمّ ورد " + (morning ? "الصباح" : "المساء") + " بحمد الله" : ""));

        for (Item it : items) list.addView(rowOf(it), lp(0, 0, 0, 10));

        LinearLayout cite = card();
        TextView ct = text("المصدر: حصن المسلم — أذكار الصباح والمساء، كما هو مطبوع "
                + "على sunnah.com/hisn (75أ إلى 98). النصوص والأعداد منقولة كما وردت، "
                + "ولم يُزَد فيها.", 12, C.MUTED, Typeface.NORMAL);
        ct.setLineSpacing(0, 1.5f);
        ct.setGravity(Gravity.RIGHT);
        cite.addView(ct);
        // The citation card sits inside list, so removeAllViews clears it along with the rows and
        // each render adds it again.
        list.addView(cite, lp(0, 6, 0, 20));
    }

    private View rowOf(Item it) {
        LinearLayout row = card();
        TextView t = C.qtv(this, it.text.trim(), 19,
                it.done ? C.MUTED : C.INK, false);
        t.setLineSpacing(0, 1.6f);
        t.setGravity(Gravity.RIGHT);
        row.addView(t);

        // صف المرجع ملاصِق للنص مباشرة (لا في أعلى الإطار).
        LinearLayout refRow = new LinearLayout(this);
        refRow.setOrientation(LinearLayout.HORIZONTAL);
        refRow.setGravity(Gravity.CENTER_VERTICAL);
        refRow.setPadding(0, C.dp(this, 8), 0, 0);
        // The note pill appears only when the part has a non-empty note.
        if (it.note.length() > 0) {
            TextView pill = text("(" + it.note + ")", 12, C.gold(), Typeface.BOLD);
            pill.setBackground(C.pill(this, C.SOFT));
            pill.setPadding(C.dp(this, 10), C.dp(this, 4), C.dp(this, 10), C.dp(this, 4));
            refRow.addView(pill);
        }
        TextView tip = text("المرجع", 12, C.MUTED, Typeface.NORMAL);
        tip.setPadding(C.dp(this, 10), C.dp(this, 4), C.dp(this, 4), C.dp(this, 4));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
        tl.leftMargin = C.dp(this, 6);
        refRow.addView(tip, tl);
        tip.setOnClickListener(v -> showRef(it));
        // This zero-width weighted spacer takes the leftover width, keeping the pill and the label
        // together at one end.
        refRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        row.addView(refRow);

        TextView add = button(label(it), C.ACCENT, C.onGold());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, -2);
        ap.topMargin = C.dp(this, 10);
        row.addView(add, ap);

        add.setOnClickListener(v -> {
            // Taps on a finished item are ignored; every other tap is written to storage at once
            // so partial progress survives.
            if (it.done) return;
            it.have += 1;
            Data.prefs(this).edit().putInt(key(it.n), it.have).apply();
            // On reaching count, the row updates in place, the item is recorded through Track.seen
            // and a toast is shown, then render rebuilds every row so the progress line is
            // updated.
            if (it.have >= it.count) {
                it.done = true;
                add.setText(label(it));
                add.setBackground(C.pill(this, C.ACCENT));
                add.setTextColor(C.onGold());
                t.setTextColor(C.MUTED);
                Track.seen(this, "adhkar", "wird#" + it.n);
                Toast.makeText(this, "تم بحمد الله", Toast.LENGTH_SHORT).show();
                render();
            } else add.setText(label(it));
        });
        // A long press resets this item to zero in storage and rebuilds the list; returning true
        // consumes the press so no click follows.
        add.setOnLongClickListener(v -> {
            it.have = 0;
            it.done = false;
            Data.prefs(this).edit().putInt(key(it.n), 0).apply();
            render();
            return true;
        });
        return row;
    }

    private static String label(Item it) {
        if (it.done) return "تم ✓";
        // A single-count item shows only the tap prompt, while others show have of count; for
        // example, 2 taps on a count of 3 show 2 of 3.
        if (it.count == 1) return "اضغط للعدّ";
        return C.num(it.have) + " من " + C.num(it.count) + " · اضغط للعدّ";
    }

    private void showRef(Item it) {
        // A null, empty or whitespace-only ref falls back to the general chapter citation, and src
        // is appended after a blank line.
        String ref = (it.ref != null && !it.ref.trim().isEmpty()) ? it.ref.trim()
                : "حصن المسلم، الباب السابع والعشرون.";
        new AlertDialog.Builder(this)
                .setTitle("مرجع الذكر — حصن المسلم " + it.n)
                .setMessage(ref + "\n\n" + it.src)
                .setPositiveButton("حسناً", null)
                .show();
    }

    @Override protected boolean canRebuild() { return true; }
}
