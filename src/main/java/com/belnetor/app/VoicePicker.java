/*
 * The voice list used by the adhan settings: row builds one line of the list (name, and a check
 * mark on the chosen voice, or a plus on the add line) in the fixed light sheet colours, and show
 * opens a dialog of such rows that hands the picked position back through Pick.
 */
package com.belnetor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * قايمة اختيار صوت الأذان: صف لكل صوت وعلامة على المختار.
 */
public class VoicePicker {

    /** بيستقبل رقم الصوت اللي اتختار. */
    public interface Pick { void picked(int which); }

    /** صف صوت: الاسم، وبعده علامة المختار (أو + لصف الإضافة). */
    public static LinearLayout row(Context c, String label, boolean selected, boolean add) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r.setPadding(C.dp(c, 22), C.dp(c, 14), C.dp(c, 22), C.dp(c, 14));
        TextView t = C.tv(c, label, 15, add ? C.sheetGold() : C.sheetInk(),
                selected || add ? Typeface.BOLD : Typeface.NORMAL);
        r.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView mark = C.icon(c, add ? R.drawable.ic_plus : R.drawable.ic_check, C.sheetGold(), 18);
        if (!selected && !add) mark.setVisibility(View.INVISIBLE);
        r.addView(mark);
        return r;
    }

    /** حوار الاختيار؛ الضغط على صوت بيقفله ويبعت رقمه. */
    public static void show(Activity a, String title, String[] names, int cur, Pick pick) {
        BaseAdapter list = new BaseAdapter() {
            @Override public int getCount() { return names.length; }
            @Override public Object getItem(int i) { return names[i]; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup parent) {
                return row(a, names[i], i == cur, false);
            }
        };
        AlertDialog d = new AlertDialog.Builder(a)
                .setTitle(title)
                .setAdapter(list, (dlg, w) -> pick.picked(w))
                .setNegativeButton("إلغاء", null)
                .create();
        C.sheetDialog(d);
        d.show();
    }
}
