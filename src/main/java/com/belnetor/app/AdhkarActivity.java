/*
 * Lists the azkar: the morning and evening wird on top, each opening WirdActivity with its
 * "period", then one row per chapter of Data.azkar that opens DhikrActivity with the chapter's
 * position as "cat". The morning and evening reminders open this screen.
 */
package com.belnetor.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.List;

/** الأذكار: ورد الصباح والمساء وأبواب حصن المسلم. */
public class AdhkarActivity extends BaseActivity {

    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void buildContent() {
        LinearLayout c = page("الأذكار");

        c.addView(section("الورد اليومي"));
        c.addView(row("أذكار الصباح", "من حصن المسلم بأعدادها", v -> wird("morning")), lp(0, 0, 0, 8));
        c.addView(row("أذكار المساء", "من حصن المسلم بأعدادها", v -> wird("evening")), lp(0, 0, 0, 8));

        List<Data.DhikrCat> cats = Data.azkar(this);
        if (cats.isEmpty()) {
            c.addView(failureCard("تعذّر تحميل الأذكار. افتح الصفحة تاني."), lp(0, 0, 0, 0));
            return;
        }
        c.addView(section("أبواب حصن المسلم"));
        for (int i = 0; i < cats.size(); i++) {
            // The row number is 1-based, while "cat" is the chapter's 0-based position.
            final int idx = i;
            Data.DhikrCat cat = cats.get(i);
            c.addView(row(C.ar(i + 1) + "  " + cat.name, C.ar(cat.items.size()) + " ذكر", v -> {
                Intent it = new Intent(this, DhikrActivity.class);
                it.putExtra("cat", idx);
                startActivity(it);
            }), lp(0, 0, 0, 8));
        }
    }

    private void wird(String period) {
        Intent it = new Intent(this, WirdActivity.class);
        it.putExtra("period", period);
        startActivity(it);
    }
}
