/*
 * Lists the surahs with a search box and a running count of memorised ones, and opens
 * HifzSurahActivity for the tapped surah. Memorised state is one boolean preference per surah
 * number, read and written through the static done and mark helpers, which swallow failures.
 * fill() rebuilds the list from Data.surahs on every keystroke and again in onResume.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * الحفظ — the Quran-memorisation path. Opens to a full list of all 114 surahs;
 * tap one to learn it ayah by ayah (see {@link HifzSurahActivity}). Each surah
 * you finish gets a saved flag, shown in the list with the running total.
 */
public class HifzActivity extends BaseActivity {

    /** Preference key for "I have memorised this surah". */
    public static String key(int surah) { return "hifz_" + surah; }

    /**
     * Any exception while reading preferences counts as not memorised, so the list still draws.
     */
    public static boolean done(Context c, int surah) {
        try { return Data.prefs(c).getBoolean(key(surah), false); }
        catch (Throwable t) { return false; }
    }

    public static void mark(Context c, int surah, boolean on) {
        // apply() writes in the background; a failure is dropped silently.
        try { Data.prefs(c).edit().putBoolean(key(surah), on).apply(); }
        catch (Throwable ignored) { }
    }

    private LinearLayout list;
    private TextView head;
    private EditText search;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected void buildContent() {
        LinearLayout c = page("ركن الحفظ");

        // Starts empty; fill() sets the count text.
        head = text("", 13, C.gold(), Typeface.BOLD);
        head.setGravity(Gravity.RIGHT);
        c.addView(head, lp(0, 0, 0, 8));

        TextView intro = text("١١٤ سورة. علّم على اللي حفظته، وادخل السورة تسمعها "
                + "آية آية بصوت الشيخ الحصري المعلّم وتكرّرها ٣ أو ٥ أو ١٠ مرات.",
                13, C.MUTED, Typeface.NORMAL);
        intro.setLineSpacing(0, 1.45f);
        intro.setGravity(Gravity.RIGHT);
        c.addView(intro, lp(0, 0, 0, 10));

        search = new EditText(this);
        search.setHint("ابحث باسم السورة أو رقمها...");
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setTextColor(C.INK);
        search.setHintTextColor(C.hint());
        search.setBackground(C.cardBg(this));
        search.setPadding(C.dp(this, 14), C.dp(this, 10), C.dp(this, 14), C.dp(this, 10));
        c.addView(search, lp(0, 0, 0, 10));

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        c.addView(list, lp(0, 0, 0, 0));

        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int cc, int d) { }
            public void onTextChanged(CharSequence s, int a, int b2, int cc) { }
            public void afterTextChanged(android.text.Editable s) { fill(s.toString()); }
        });
        fill("");
    }

    /**
     * Refills with the typed query on every resume, so flags set in the surah screen appear when
     * the user comes back.
     */
    @Override protected void onResume() { super.onResume(); fill(search.getText().toString()); }

    private void fill(String query) {
        // Guards calls made before buildContent has created the list.
        if (list == null) return;
        list.removeAllViews();
        List<Data.Surah> list114 = Data.surahs(this);
        int doneCount = 0;
        // Counts across all surahs regardless of the filter, so the header never changes with the
        // search.
        for (Data.Surah s : list114) if (done(this, s.n)) doneCount++;
        head.setText("حفظت " + C.ar(doneCount) + " من ١١٤ سورة");

        String q = Data.norm(query == null ? "" : query.trim());
        int shown = 0;
        for (Data.Surah s : list114) {
            String name = s.plain == null ? "" : s.plain;
            // Matches on a normalised name substring or an exact number. For example, query 2
            // matches only surah 2, not 12 or 20, while an empty query matches every surah.
            boolean match = q.length() == 0 || Data.norm(name).contains(q) || String.valueOf(s.n).equals(q);
            if (!match) continue;
            shown++;
            list.addView(rowOf(s), lp(0, 0, 0, 8));
        }
        if (shown == 0) {
            TextView e = text("مفيش سورة بالاسم ده.", 14, C.MUTED, Typeface.NORMAL);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, C.dp(this, 20), 0, 0);
            list.addView(e);
        }
    }

    private View rowOf(final Data.Surah s) {
        boolean memorised = done(this, s.n);
        // The verse count is omitted when count is not positive.
        String meta = C.ar(s.n) + " · "
                + (s.count > 0 ? C.ar(s.count) + " آية" : "")
                + (memorised ? " · محفوظة" : "");
        final LinearLayout r = row(s.plain, meta, v -> {
            Intent i = new Intent(this, HifzSurahActivity.class);
            i.putExtra("surah", s.n);
            startActivity(i);
        });
        // Memorised rows get a tinted background chosen by C.dark, in addition to the text tag in
        // meta.
        if (memorised)
            r.setBackground(C.round(C.dark ? 0xFF12261C : 0xFFEAF4EE, 14, this));
        return r;
    }

    @Override protected boolean canRebuild() { return true; }
}
