/*
 * Shows every saved item as a card holding a type label, its reference, its text and a remove
 * button. When nothing is saved, a single hint card appears instead. Removing deletes the item by
 * its list position and then calls render again, so the cards match the new list.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * صفحة المحفوظات؛ الإزالة تعيد بناء الصفحة في الحال.
 */
public class SavedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildContent();
    }

    /**
     * render builds the page both on first creation and whenever BaseActivity calls buildContent.
     */
    @Override
    protected void buildContent() { render(); }

    @Override
    protected boolean canRebuild() { return true; }

    private void render() {
        LinearLayout page = page("المحفوظات");

        List<Saved.Item> items = Saved.all(this);
        if (items.isEmpty()) {
            LinearLayout c = card();
            TextView t = text("مفيش حاجة محفوظة لسه.\n"
                    + "من أي آية أو حديث أو ذكر اضغط «حفظ» وهتلاقيه هنا.",
                    14, C.MUTED, Typeface.NORMAL);
            t.setGravity(Gravity.CENTER);
            t.setLineSpacing(0, 1.5f);
            c.addView(t);
            page.addView(c);
            return;
        }

        for (int idx = 0; idx < items.size(); idx++) {
            Saved.Item it = items.get(idx);
            LinearLayout card = card();

            String label;
            // Any type other than ayah or hadith, including an empty one, falls back to the dhikr
            // label.
            if ("ayah".equals(it.type)) label = "آية";
            else if ("hadith".equals(it.type)) label = "حديث";
            else label = "ذكر";
            TextView h = text(label + " · " + it.ref, 11, C.gold(),
                    Typeface.BOLD);
            h.setGravity(Gravity.RIGHT);
            card.addView(h);

            TextView body = text(it.text, 16, C.INK, Typeface.NORMAL);
            body.setTypeface(C.quran(this));
            body.setLineSpacing(0, 1.5f);
            body.setGravity(Gravity.RIGHT);
            card.addView(body, lp(0, 6, 0, 0));

            TextView rm = button("إزالة", C.SOFT, C.PRIMARY);
            // -2 is WRAP_CONTENT for both width and height, so the button keeps its natural size.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = C.dp(this, 10);
            // The copy gives the lambda an effectively final value. It holds the item's position
            // at render time, which stays correct only because render runs again after every
            // removal.
            final int index = idx;
            rm.setOnClickListener(v -> {
                Saved.remove(SavedActivity.this, index);
                render();
            });
            card.addView(rm, lp);

            page.addView(card, lp(0, 0, 0, 10));
        }
    }
}
