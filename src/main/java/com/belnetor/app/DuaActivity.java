/*
 * Lists the azkar chapters about the deceased: those whose names mention the dead, the grave,
 * condolence or a child who died young. Each row opens DhikrActivity with the chapter's position
 * in Data.azkar as "cat".
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** الدعاء للمتوفى: أبواب حصن المسلم الخاصة بالميت والقبر والتعزية. */
public class DuaActivity extends BaseActivity {

    /** A chapter is listed when its name contains any of these words. */
    private static final String[] WORDS = {"الميت", "القبر", "التعزية", "الفرط"};

    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void buildContent() {
        LinearLayout c = page("الدعاء للمتوفى");

        LinearLayout intro = card();
        TextView t = text("أدعية الميت والقبر والتعزية من حصن المسلم، كل دعاء بمصدره.",
                13, C.MUTED, Typeface.NORMAL);
        t.setLineSpacing(0, 1.5f);
        t.setGravity(Gravity.RIGHT);
        intro.addView(t);
        c.addView(intro, lp(0, 0, 0, 10));

        List<Data.DhikrCat> cats = Data.azkar(this);
        int shown = 0;
        for (int i = 0; i < cats.size(); i++) {
            String name = cats.get(i).name;
            boolean match = false;
            for (String w : WORDS) if (name.contains(w)) match = true;
            if (!match) continue;
            final int idx = i;
            shown++;
            c.addView(row(name, C.ar(cats.get(i).items.size()) + " دعاء", v -> {
                Intent it = new Intent(this, DhikrActivity.class);
                it.putExtra("cat", idx);
                startActivity(it);
            }), lp(0, 0, 0, 8));
        }
        if (shown == 0) c.addView(failureCard("تعذّر تحميل الأدعية. افتح الصفحة تاني."), lp(0, 0, 0, 0));
    }
}
