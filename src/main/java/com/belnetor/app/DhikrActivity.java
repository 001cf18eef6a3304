/*
 * Builds the page for one azkar chapter, chosen by the "cat" intent index, and fills it one frame
 * later with a card for each item. Each card keeps a tap count and a done flag in preferences,
 * under keys made from the chapter index and the item position, so progress survives rebuilds and
 * restarts. Reaching the required count marks the item done, reports it to Track.seen and shows a
 * toast. Tapping a finished card starts it over. After the items, the chapter's distinct
 * references are collected into a sources card. Lookup or render failures show Arabic failure
 * cards instead of a blank page.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;

/** Azkar of one chapter: each card shows the text, virtue and note, a counter and a save button. */
public class DhikrActivity extends BaseActivity {

    private LinearLayout list;
    /** Bumped per build so deferred item adds from a previous pass self-cancel. */
    private int build;

    @Override protected boolean canRebuild() { return true; }
    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected void buildContent() {
        // Defaults to 0 when the extra is missing, so a bare launch opens the first chapter.
        int idx = getIntent().getIntExtra("cat", 0);
        Data.DhikrCat cat;
        // Any exception from loading or indexing the chapters leaves cat null, which takes the
        // failure path below.
        try {
            cat = Data.azkar(this).get(idx);
        } catch (Throwable t) {
            cat = null;
        }
        if (cat == null) {
            page("الأذكار").addView(failureCard("مش لاقي هذا الباب. ارجع للأذكار وافتحه تاني."),
                    lp(0, 0, 0, 0));
            return;
        }
        LinearLayout wrap = page(cat.name);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(list, lp(0, 0, 0, 0));
        // The cards are added one frame later so the page shell shows first. Each card is
        // guarded on its own: a row that fails is skipped and the rest of the chapter still shows.
        int token = ++build;
        // cat is assigned in both the try and the catch, so it is not effectively final; the
        // lambda captures this copy instead.
        Data.DhikrCat target = cat;
        list.post(() -> {
            // The lambda reads the field list, which a later build will have replaced with its own
            // container. Without the token check, a stale task would add a second set of cards to
            // the new page.
            if (token != build || list == null || isFinishing()) return;
            int shown = 0;
            for (int i = 0; i < target.items.size(); i++) {
                try { addCard(target, idx, i); shown++; } catch (Throwable ignored) { }
            }
            try { addSources(target); } catch (Throwable ignored) { }
            // The fallback card appears only when every item failed; if some items failed and
            // others showed, nothing is reported.
            if (shown == 0) {
                list.addView(failureCard("تعذّر عرض أذكار هذا الباب. ارجع للأذكار وافتحه تاني."),
                        lp(0, 0, 0, 10));
            }
        });
    }

    /**
     * Progress keys depend on item position: chapter 2, item 5 uses dhikr_count_2_5 and
     * dhikr_done_2_5. Reordering items in the data would therefore attach saved progress to
     * different azkar.
     */
    private void addCard(final Data.DhikrCat cat, final int idx, final int i) {
        Data.Dhikr d = cat.items.get(i);
        LinearLayout card = card();

        // d.t has no null check, so a null text throws here and the caller's per-card guard skips
        // the card.
        TextView txt = C.qtv(this, d.t.trim(), 22, C.INK, false);
        txt.setLineSpacing(0, 1.45f);
        txt.setGravity(Gravity.RIGHT);
        card.addView(txt);

        if (d.d != null && d.d.trim().length() > 0) {
            TextView vir = text("الفضل: " + d.d.trim(), 13, C.INK, Typeface.NORMAL);
            vir.setPadding(0, C.dp(this, 8), 0, 0);
            card.addView(vir);
        }
        if (d.n != null && d.n.trim().length() > 0) {
            TextView note = text(d.n.trim(), 13, C.MUTED, Typeface.NORMAL);
            note.setGravity(Gravity.RIGHT);
            note.setPadding(0, C.dp(this, 8), 0, 0);
            card.addView(note);
        }

        // A repeat count of zero or less is treated as one, so c=0 needs one tap and c=33 needs
        // 33.
        final int need = Math.max(1, d.c);
        // One-element arrays let the click lambda change the count and the flag, which captured
        // locals cannot allow.
        final int[] count = {Data.prefs(this).getInt("dhikr_count_" + idx + "_" + i, 0)};
        final boolean[] done = {Data.flag(this, "dhikr_done_" + idx + "_" + i)};

        final TextView counter = button(counterLabel(count[0], need, done[0]),
                done[0] ? C.SOFT : C.ACCENT, done[0] ? C.INK : C.onGold());
        LinearLayout.LayoutParams lpCounter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -2);
        lpCounter.topMargin = C.dp(this, 10);
        card.addView(counter, lpCounter);
        counter.setOnClickListener(v -> {
            // A tap on a finished item clears both stored values and repaints the counter at 0 for
            // a new round.
            if (done[0]) {
                done[0] = false;
                count[0] = 0;
                Data.prefs(this).edit().putInt("dhikr_count_" + idx + "_" + i, 0)
                        .putBoolean("dhikr_done_" + idx + "_" + i, false).apply();
                paintCounter(counter, count[0], need, false);
                return;
            }
            count[0]++;
            // Every tap is written at once, so a partial count survives leaving the screen.
            Data.prefs(this).edit().putInt("dhikr_count_" + idx + "_" + i, count[0]).apply();
            if (count[0] >= need) {
                done[0] = true;
                // The saved count is pinned to need. A stale stored count above need, such as 5
                // for need 3, is written back as 3.
                Data.prefs(this).edit().putBoolean("dhikr_done_" + idx + "_" + i, true)
                        .putInt("dhikr_count_" + idx + "_" + i, need).apply();
                // The seen key is the chapter name plus the item position, e.g. "<name>#4" for the
                // fifth item.
                Track.seen(this, "adhkar", cat.name + "#" + i);
                paintCounter(counter, need, need, true);
                Toast.makeText(this, "تم بحمد الله", Toast.LENGTH_SHORT).show();
            } else {
                paintCounter(counter, count[0], need, false);
            }
        });

        TextView save = button("حفظ", C.SOFT, C.INK);
        LinearLayout.LayoutParams lpSave = new LinearLayout.LayoutParams(-2, -2);
        lpSave.topMargin = C.dp(this, 8);
        save.setOnClickListener(v -> {
            // The card is saved under the shortened dhikrRef label with the full trimmed text.
            // Only the button label changes, and a later tap calls Saved.add again.
            Saved.add(this, "dhikr", dhikrRef(d.t), d.t.trim());
            save.setText("محفوظ ✓");
        });
        card.addView(save, lpSave);

        list.addView(card, lp(0, 0, 0, 10));
    }

    /** Adds the chapter's distinct references below the cards. */
    private void addSources(Data.DhikrCat cat) {
        try {
            String refs = chapterSources(cat);
            // An empty string means no item carries a reference, so no section header or card is
            // added.
            if (refs.length() == 0) return;
            content.addView(section("مصادر هذا الباب"), lp(0, 6, 0, 8));
            content.addView(sourcesCard(refs), lp(0, 0, 0, 14));
        } catch (Throwable ignored) { }
    }

    /**
     * Label a dhikr is saved under: its first words with trailing punctuation stripped,
     * and an ellipsis when the text is longer.
     */
    private static final int REF_WORDS = 6;

    /**
     * Splits on runs of whitespace and keeps at most REF_WORDS words, then strips any trailing
     * Arabic comma, period, colon or semicolon. A nine-word text keeps six words and gets an
     * ellipsis; a four-word text comes back whole with none.
     */
    private static String dhikrRef(String text) {
        String[] w = text.trim().split("\\s+");
        int n = Math.min(REF_WORDS, w.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "" : " ").append(w[i]);
        String ref = sb.toString().replaceAll("[،.:؛]+$", "");
        return w.length > n ? ref + "…" : ref;
    }

    /**
     * While counting, the label shows progress as C.num(done) of C.num(need). Once complete, it
     * shows a fixed label that invites a restart.
     */
    private static String counterLabel(int done, int need, boolean complete) {
        return complete ? "تم ✓ · اضغط للبدء من جديد"
                : C.num(done) + " من " + C.num(need) + " · اضغط للعدّ";
    }

    /**
     * Uses the same colour choices as the counter's creation in addCard, so a repainted counter
     * looks like a freshly built one.
     */
    private void paintCounter(TextView counter, int done, int need, boolean complete) {
        counter.setText(counterLabel(done, need, complete));
        counter.setBackground(C.pill(this, complete ? C.SOFT : C.ACCENT));
        counter.setTextColor(complete ? C.INK : C.onGold());
    }

    /**
     * LinkedHashSet drops repeated references and keeps first-seen order, so a source cited by
     * several items appears once. Entries are joined with blank lines.
     */
    private static String chapterSources(Data.DhikrCat cat) {
        LinkedHashSet<String> refs = new LinkedHashSet<>();
        for (Data.Dhikr d : cat.items) {
            if (d.r != null && d.r.trim().length() > 0) refs.add(spaceOut(d.r.trim()));
        }
        StringBuilder sb = new StringBuilder();
        for (String r : refs) sb.append(sb.length() == 0 ? "" : "\n\n").append(r);
        return sb.toString();
    }

    private static String spaceOut(String ref) {
        String s = ref;
        String[] cuts = {"سورة","البخاري","مسلم","الترمذي","أبو داود","أبي داود","ابن ماجه","النسائي","صحيح الجامع","صحيح ابن ماجه","صحيح الترمذي","وانظر","واللفظ","رواه","أحمد","مالك","الدارمي"};
        // A match needs a space on both sides, so a word at the very start or end is not moved.
        // Because cuts run in array order, a word whose leading space an earlier cut already
        // turned into a newline is also left in place.
        for (String c : cuts) s = s.replace(" " + c + " ", "\n" + c + " ");
        // Collapses newline runs and trims, so a reference that now begins with a break shows no
        // empty first line.
        return s.replaceAll("\n+", "\n").trim();
    }

    private LinearLayout sourcesCard(String refs) {
        LinearLayout card = card();
        TextView t = text("مصادر هذا الباب", 12, C.gold(), Typeface.BOLD);
        t.setGravity(Gravity.RIGHT);
        card.addView(t);
        TextView body = text(refs, 12, C.MUTED, Typeface.NORMAL);
        body.setLineSpacing(0, 1.5f);
        body.setGravity(Gravity.RIGHT);
        card.addView(body, lp(0, 6, 0, 0));
        return card;
    }
}
