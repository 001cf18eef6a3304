/*
 * Shows a placeholder, loads the prophets' stories on a background thread, then replaces the
 * placeholder on the UI thread with one numbered row per story. Tapping a row opens StoryActivity
 * with that story's index as the "i" extra.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class StoriesActivity extends BaseActivity {

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildContent();
    }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void buildContent() {
        page("قصص الأنبياء");
        LinearLayout cd = card();
        TextView t = text("بنجهّز القصص…", 14, C.MUTED, Typeface.NORMAL);
        t.setGravity(android.view.Gravity.CENTER);
        cd.addView(t);
        // Views go into the content field inherited from BaseActivity, because this class ignores
        // page()'s return value.
        content.addView(cd, lp(0, 0, 0, 8));
        // التحميل في خيط خلفي؛ أي استثناء يُبتلع حتى لا يُسقط التطبيق.
        new Thread(() -> {
            final List<Data.Story> list;
            // If loading fails, the thread ends here and the placeholder remains.
            try { list = Data.stories(getApplicationContext()); } catch (Throwable e) { return; }
            runOnUiThread(() -> { try {
                if (isFinishing()) return;
                content.removeAllViews();
                for (int i = 0; i < list.size(); i++) {
                    final int idx = i;
                    // Row numbers are 1-based and formatted by C.ar, while the extra passes the
                    // 0-based list index.
                    content.addView(row(C.ar(i + 1) + "  " + list.get(i).n,
                            null, v -> {
                                Intent it = new Intent(this, StoryActivity.class);
                                it.putExtra("i", idx); startActivity(it);
                            }), lp(0, 0, 0, 8));
                }
            } catch (Throwable ignored) { }
            });
        }, "stories-index").start();
    }
}
