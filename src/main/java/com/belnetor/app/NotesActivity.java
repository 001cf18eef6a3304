/*
 * A private notebook kept on the device: notes are one JSON array string under "notes" in
 * preferences, each entry {"t": text, "at": last-edit millis}, newest first like Saved. Every
 * change reads the whole array, edits it and writes it back, then render() rebuilds the page;
 * positions in the array identify a note. Adding and editing share one dialog with a text field.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** ملاحظاتي: دفتر خاص على الجهاز. */
public class NotesActivity extends BaseActivity {

    /** A corrupt string reads as an empty notebook. */
    static JSONArray all(Context c) {
        try { return new JSONArray(Data.prefs(c).getString("notes", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static void write(Context c, JSONArray notes) {
        Data.prefs(c).edit().putString("notes", notes.toString()).apply();
    }

    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected void buildContent() { render(); }

    @Override protected boolean canRebuild() { return true; }

    private void render() {
        LinearLayout page = page("ملاحظاتي");

        TextView add = button("+ ملاحظة جديدة", C.ACCENT, C.onGold());
        add.setOnClickListener(v -> edit(-1, ""));
        page.addView(add, lp(0, 0, 0, 12));

        JSONArray notes = all(this);
        if (notes.length() == 0) {
            LinearLayout c = card();
            TextView t = text("مفيش ملاحظات لسه.\nاكتب اللي عايزه وهيفضل محفوظ على جهازك بس.",
                    14, C.MUTED, Typeface.NORMAL);
            t.setGravity(Gravity.CENTER);
            t.setLineSpacing(0, 1.5f);
            c.addView(t);
            page.addView(c);
            return;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT);
        for (int i = 0; i < notes.length(); i++) {
            JSONObject o = notes.optJSONObject(i);
            if (o == null) continue;
            final int index = i;
            final String txt = o.optString("t", "");
            LinearLayout card = card();

            TextView when = text(fmt.format(new Date(o.optLong("at", 0))), 11, C.gold(), Typeface.BOLD);
            when.setGravity(Gravity.RIGHT);
            card.addView(when);

            TextView body = text(txt, 15, C.INK, Typeface.NORMAL);
            body.setLineSpacing(0, 1.5f);
            body.setGravity(Gravity.RIGHT);
            card.addView(body, lp(0, 6, 0, 0));

            LinearLayout btns = new LinearLayout(this);
            btns.setOrientation(LinearLayout.HORIZONTAL);
            TextView ed = button("تعديل", C.SOFT, C.INK);
            ed.setOnClickListener(v -> edit(index, txt));
            btns.addView(ed, new LinearLayout.LayoutParams(-2, -2));
            TextView rm = button("حذف", C.SOFT, C.PRIMARY);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
            rp.leftMargin = C.dp(this, 8);
            rm.setOnClickListener(v -> confirmDelete(index));
            btns.addView(rm, rp);
            card.addView(btns, lp(0, 10, 0, 0));

            page.addView(card, lp(0, 0, 0, 10));
        }
    }

    /**
     * index -1 adds a new note at the top; otherwise the note at index gets the new text and
     * moves to the top. Empty text saves nothing.
     */
    private void edit(int index, String old) {
        EditText e = new EditText(this);
        e.setText(old);
        e.setHint("اكتب ملاحظتك…");
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        e.setMinLines(4);
        e.setGravity(Gravity.TOP | Gravity.RIGHT);
        // Dialogs keep the light theme, so the field uses the day colours.
        e.setTextColor(C.DAY_INK);
        e.setHintTextColor(C.DAY_MUTED);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(C.dp(this, 18), C.dp(this, 12), C.dp(this, 18), 0);
        wrap.addView(e, new LinearLayout.LayoutParams(-1, -2));

        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(index < 0 ? "ملاحظة جديدة" : "تعديل الملاحظة")
                .setView(wrap)
                .setPositiveButton("حفظ", (dd, w) -> {
                    String t = e.getText().toString().trim();
                    if (t.length() == 0) return;
                    JSONArray notes = all(this), out = new JSONArray();
                    try { out.put(new JSONObject().put("t", t).put("at", System.currentTimeMillis())); }
                    catch (Exception ignored) { }
                    for (int i = 0; i < notes.length(); i++) if (i != index) out.put(notes.opt(i));
                    write(this, out);
                    render();
                })
                .setNegativeButton("إلغاء", null).create();
        C.sheetDialog(d);
        d.show();
    }

    private void confirmDelete(int index) {
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("حذف الملاحظة؟")
                .setMessage("مش هتقدر ترجعها بعد الحذف.")
                .setPositiveButton("احذف", (dd, w) -> {
                    JSONArray notes = all(this);
                    notes.remove(index);
                    write(this, notes);
                    render();
                })
                .setNegativeButton("إلغاء", null).create();
        C.sheetDialog(d);
        d.show();
    }
}
