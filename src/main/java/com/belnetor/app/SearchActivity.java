/*
 * Runs a search page with a text box and four filter chips, then lists matching Quran verses,
 * hadiths and azkar as tappable cards. Typing is debounced by 250 ms before `search` runs, while a
 * chip click searches at once. `search` runs the enabled lookups, each capped at 40, on a
 * background thread and hands the lists back to the UI thread, where `show` rebuilds `list` and
 * `count`. The `generation` counter is shared by every call, so only the newest search is ever
 * displayed. `buildContent` must run before any search, because it creates `list` and `count`.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseActivity {

    /**
     * These keys are compared against `filter` in `search`, and `ALL` turns on all three lookups.
     */
    private static final String ALL = "all";
    private static final String QURAN = "quran";
    private static final String HADITH = "hadith";
    private static final String AZKAR = "azkar";

    private LinearLayout list;
    private TextView count;
    private String filter = ALL;
    /**
     * The handler is bound to the main looper, so a debounced search runs on the UI thread, where
     * it can touch `list` and `count`.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last scheduled debounce Runnable so the next keystroke can cancel it before it
     * fires.
     */
    private Runnable pending;
    /**
     * Raised on every `search` call, including rejected short queries, so results from any earlier
     * background thread are discarded.
     */
    private int generation;

    @Override protected void onCreate(Bundle state) { super.onCreate(state); buildContent(); }
    @Override protected boolean canRebuild() { return true; }

    @Override
    protected void buildContent() {
        LinearLayout page = page("البحث");

        final EditText search = new EditText(this);
        search.setHint("ابحث في القرآن والأحاديث والأذكار... مثل: الصبر، الوالدين");
        search.setTextSize(15);
        search.setSingleLine(true);
        C.field(search);
        search.setBackground(C.cardBg(this));
        search.setPadding(C.dp(this, 14), C.dp(this, 12), C.dp(this, 14), C.dp(this, 12));
        page.addView(search, lp(0, 0, 0, 10));

        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        // `filters`, `labels` and `buttons` are parallel arrays, so index i pairs one key with one
        // label and one chip; all three must stay length 4 to match the loop bound.
        final String[] filters = {ALL, QURAN, HADITH, AZKAR};
        final String[] labels = {"الكل", "القرآن", "الأحاديث", "الأذكار"};
        final TextView[] buttons = new TextView[4];
        for (int i = 0; i < 4; i++) {
            final int index = i;
            // The starting highlight comes from the current `filter`, which defaults to `ALL`, so
            // the first chip starts active.
            boolean active = filters[index].equals(filter);
            buttons[index] = button(labels[index], active ? C.PRIMARY : C.SOFT,
                    active ? Color.WHITE : C.INK);
            buttons[index].setTextSize(13);
            buttons[index].setSingleLine(true);
            // A click stores the chip's key, restyles every chip so only this one looks active,
            // and searches the current text immediately, skipping the debounce.
            buttons[index].setOnClickListener(v -> {
                filter = filters[index];
                for (int j = 0; j < filters.length; j++) {
                    boolean isActive = j == index;
                    buttons[j].setBackground(C.pill(this, isActive ? C.PRIMARY : C.SOFT));
                    buttons[j].setTextColor(isActive ? Color.WHITE : C.INK);
                }
                search(search.getText().toString());
            });
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Every chip gets weight 1 and width 0, so they share the row equally; only chips
            // after the first get a left gap.
            if (i > 0) lp.leftMargin = C.dp(this, 6);
            chips.addView(buttons[i], lp);
        }
        page.addView(chips, lp(0, 0, 0, 10));

        count = C.tv(this, "اكتب حرفين على الأقل", 12, C.MUTED, Typeface.NORMAL);
        page.addView(count, lp(0, 0, 0, 6));

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Debounce: only search once typing pauses
                if (pending != null) handler.removeCallbacks(pending);
                // The text is captured when the edit happens, so only the last edit, followed by
                // 250 ms without typing, starts a search.
                pending = () -> search(text);
                handler.postDelayed(pending, 250);
            }
        });
    }

    private void search(String query) {
        // The filter is copied before the thread starts, so a chip change mid-search cannot alter
        // which lookups this run performs.
        final String searchText = query.trim();
        final String searchFilter = filter;
        // Raised before the length check. For example, if a search for "الصبر" is still running
        // and the box is cleared to "ا", the bump stops its results from refilling the emptied
        // list.
        final int searchId = ++generation;
        // The two-character minimum is checked on `Data.norm`'s output, not on the raw trimmed
        // text.
        if (Data.norm(searchText).length() < 2) {
            list.removeAllViews();
            count.setText("اكتب حرفين على الأقل");
            return;
        }
        count.setText("جاري البحث...");
        // Filtered-out categories get empty lists instead of null, so `show` handles every
        // category the same way.
        new Thread(() -> {
            List<int[]> quran = (searchFilter.equals(ALL) || searchFilter.equals(QURAN))
                    ? Data.search(this, searchText, 40)
                    : Collections.emptyList();
            List<Data.H> hadith = (searchFilter.equals(ALL) || searchFilter.equals(HADITH))
                    ? Data.searchHadith(this, searchText, 40)
                    : Collections.emptyList();
            List<Data.AzHit> azkar = (searchFilter.equals(ALL) || searchFilter.equals(AZKAR))
                    ? Data.searchAzkar(this, searchText, 40)
                    : Collections.emptyList();
            // Ignore results of a search that has been superseded
            runOnUiThread(() -> { if (searchId == generation) show(quran, hadith, azkar); });
        }).start();
    }

    /**
     * Always clears the list first, then adds cards in a fixed order: verses, then hadiths, then
     * azkar, for at most 120 cards.
     */
    private void show(List<int[]> quran, List<Data.H> hadith, List<Data.AzHit> azkar) {
        list.removeAllViews();
        int total = quran.size() + hadith.size() + azkar.size();
        // For example, 40 verses, 3 hadiths and 0 azkar give total 43, shown as `C.num(43)`
        // followed by "نتيجة".
        count.setText(total == 0 ? "لا نتائج مطابقة" : C.num(total) + " نتيجة");

        for (int[] result : quran) {
            // `result[0]` is a 1-based surah number, hence the -1 to index the surah list, and
            // `result[1]` is the ayah number.
            Data.Surah surah = Data.surahs(this).get(result[0] - 1);
            String text = Data.ayah(this, result[0], result[1]);
            // Previews are cut to 110 characters plus an ellipsis; hadiths allow 160 and azkar
            // 140.
            if (text.length() > 110) text = text.substring(0, 110) + "…";

            LinearLayout item = card();
            item.addView(C.tv(this, "القرآن · سورة " + surah.plain + " — الآية "
                    + C.ar(result[1]), 12, C.gold(), Typeface.BOLD));
            TextView body = C.qtv(this, text, 18, C.INK, false);
            body.setPadding(0, C.dp(this, 6), 0, 0);
            body.setLineSpacing(0, 1.35f);
            body.setGravity(Gravity.RIGHT);
            item.addView(body);
            // Tapping a verse opens `SurahActivity` with the `surah` and `ayah` extras taken from
            // the same result pair.
            item.setOnClickListener(v -> {
                Intent intent = new Intent(this, SurahActivity.class);
                intent.putExtra("surah", result[0]);
                intent.putExtra("ayah", result[1]);
                startActivity(intent);
            });
            list.addView(item, lp(0, 0, 0, 8));
        }

        for (Data.H result : hadith) {
            // When this lookup yields null, the card header and the dialog both fall back to the
            // fixed book title.
            final String bookName = Data.bukhariBooks(this).get(result.book);

            LinearLayout item = card();
            item.addView(C.tv(this, "الحديث · " + (bookName != null ? bookName : "صحيح البخاري")
                    + " — رقم " + C.ar(result.num), 12, C.gold(), Typeface.BOLD));
            String text = result.text;
            if (text.length() > 160) text = text.substring(0, 160) + "…";
            TextView body = C.qtv(this, text, 17, C.INK, false);
            body.setPadding(0, C.dp(this, 6), 0, 0);
            body.setLineSpacing(0, 1.4f);
            body.setGravity(Gravity.RIGHT);
            item.addView(body);
            // Tapping a hadith does not navigate away; it opens a dialog showing the full,
            // untruncated text.
            item.setOnClickListener(v -> {
                LinearLayout dialogView = new LinearLayout(this);
                dialogView.setOrientation(LinearLayout.VERTICAL);
                dialogView.setBackgroundColor(C.CARD);
                dialogView.setPadding(C.dp(this, 18), C.dp(this, 16), C.dp(this, 18), C.dp(this, 16));
                dialogView.addView(C.tv(this,
                        (bookName != null ? bookName : "صحيح البخاري")
                                + " — رقم " + C.ar(result.num), 13, C.gold(), Typeface.BOLD));
                TextView full = C.qtv(this, result.text, 18, C.INK, false);
                full.setLineSpacing(C.dp(this, 5), 1.5f);
                full.setGravity(Gravity.RIGHT);
                dialogView.addView(full, lp(0, 10, 0, 0));
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setView(dialogView).setPositiveButton("إغلاق", null).create();
                C.themeButtons(dialog);
                // The window background is replaced after `show`, and the null check guards
                // `getWindow`.
                dialog.show();
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawable(C.round(C.CARD, 20, this));
            });
            list.addView(item, lp(0, 0, 0, 8));
        }

        for (Data.AzHit result : azkar) {
            LinearLayout item = card();
            item.addView(C.tv(this, "الأذكار · " + result.catName, 12, C.gold(), Typeface.BOLD));
            String text = result.text.length() > 140 ? result.text.substring(0, 140) + "…" : result.text;
            TextView body = C.qtv(this, text, 17, C.INK, false);
            body.setPadding(0, C.dp(this, 6), 0, 0);
            body.setLineSpacing(0, 1.4f);
            body.setGravity(Gravity.RIGHT);
            item.addView(body);
            // The reference line is added only when `ref` is non-null and non-empty.
            if (result.ref != null && result.ref.length() > 0)
                item.addView(C.tv(this, result.ref, 11, C.MUTED, Typeface.NORMAL));
            // Tapping a dhikr opens `DhikrActivity` for the hit's category, not for the individual
            // entry.
            item.setOnClickListener(v -> {
                Intent intent = new Intent(this, DhikrActivity.class);
                intent.putExtra("cat", result.cat);
                startActivity(intent);
            });
            list.addView(item, lp(0, 0, 0, 8));
        }
    }
}
