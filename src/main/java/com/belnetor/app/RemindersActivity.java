/*
 * Builds a settings page for three daily reminder kinds (morning, evening, ward), each with its
 * own switch and stored time, plus a master switch and a test-alert row. Every change is written
 * through Reminder first, and then the whole page is rebuilt. Labels and switch states are
 * therefore always re-read from Reminder, never kept in fields. Turning a kind on is gated by
 * Reminder.canNotify, and enabling a single kind immediately opens a time picker for it.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RemindersActivity extends BaseActivity {

    /**
     * The order here sets the order of the per-kind rows. It is also the set that both the master
     * switch and the "n of 3" count act on.
     */
    private static final String[] KINDS = {"morning", "evening", "ward"};

    @Override protected boolean canRebuild() { return true; }
    @Override protected void buildContent() { build(); }
    @Override protected String currentTab() { return "more"; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    /**
     * Posting build to the decor view defers the redraw until the current click or dialog callback
     * returns, rather than replacing views from inside their own listener. With no window yet, it
     * builds at once.
     */
    private void rebuild() {
        View root = (getWindow() == null) ? null : getWindow().getDecorView();
        if (root == null) { build(); return; }
        root.post(this::build);
    }

    private boolean anyOn() {
        for (String k : KINDS) if (Reminder.enabled(this, k)) return true;
        return false;
    }

    /**
     * Counts the same kinds that anyOn checks; e.g. morning and ward enabled gives 2, shown as 2
     * of 3 in the master row.
     */
    private int onCount() {
        int n = 0;
        for (String k : KINDS) if (Reminder.enabled(this, k)) n++;
        return n;
    }

    private void build() {
        LinearLayout page = page("تذكيرات صامتة");

        TextView intro = C.tv(this,
                "تنبيهات بلا صوت: أذكار الصباح والمساء وورد اليوم. لكل واحد مفتاحه ووقته.",
                12, C.MUTED, Typeface.NORMAL);
        intro.setGravity(Gravity.RIGHT);
        intro.setLineSpacing(0, 1.4f);
        page.addView(intro, lp(2, 0, 2, 10));

        // Only a warning row is added here; the switches below are still drawn whatever the
        // permission state.
        if (!Reminder.canNotify(this)) {
            page.addView(row("الإشعارات متوقفة", "مفيش تذكير هيوصلك على الجهاز ده — اضغط لتفعيل الإشعارات",
                    v -> Reminder.openNotificationSettings(this)), lp(0, 0, 0, 8));
        }

        boolean any = anyOn();
        LinearLayout master = row("التذكيرات",
                any ? ("يعمل " + C.num(onCount()) + " من " + C.num(KINDS.length)) : "متوقف — لا تنبيه", null);
        View swAll = switchView(any);
        // Replaces the row's last child with the switch, so the switch is attached only after
        // row() has built the row.
        master.removeViewAt(master.getChildCount() - 1);
        master.addView(swAll);
        swAll.setOnClickListener(v -> {
            // The new value is the inverse of "any on", so a partial state collapses. With 1 of 3
            // on, a tap turns all three off; only when none are on does it turn all on. This path
            // does not check notification permission.
            boolean newVal = !anyOn();
            for (String k : KINDS) {
                Reminder.set(this, k, newVal);
                if (newVal) Reminder.schedule(this, k); else Reminder.cancel(this, k);
            }
            // Both master keys always get the same value, whatever the individual kinds were
            // before.
            Data.prefs(this).edit().putBoolean("rem_master_adkar", newVal).putBoolean("rem_master_ward", newVal).apply();
            rebuild();
        });
        master.setOnClickListener(v -> swAll.performClick());
        page.addView(master, lp(0, 0, 0, 10));

        for (String kind : KINDS) {
            // When notifications are blocked, the switch is given false even if the kind is stored
            // as enabled, and the subtitle shows the blocked text instead of the time.
            final boolean deniedK = !Reminder.canNotify(this);
            final boolean onK = Reminder.enabled(this, kind);
            String sub = deniedK ? ("مقفول — الإشعارات متوقفة، مش هيوصلك")
                    : (onK ? ("يعمل يوميًا الساعة " + Reminder.timeLabel(this, kind) + " — اضغط لتغيير الوقت")
                    : ("متوقف — الوقت المحفوظ " + Reminder.timeLabel(this, kind)));
            LinearLayout row = row(Reminder.title(kind), sub,
                    v -> { if (!Reminder.canNotify(this)) Reminder.openNotificationSettings(this); else openTimePicker(kind); });
            View sw = switchView(onK && !deniedK);
            row.removeViewAt(row.getChildCount() - 1);
            row.addView(sw);
            sw.setOnClickListener(v -> {
                // Flips what the switch shows, which is off while notifications are blocked.
                boolean newVal = !(Reminder.enabled(this, kind) && Reminder.canNotify(this));
                // Enabling while notifications are blocked only shows the dialog and stores
                // nothing; disabling is always allowed.
                if (newVal && !Reminder.canNotify(this)) { askNotifications(); return; }
                Reminder.set(this, kind, newVal);
                // The kind is scheduled with its saved time first, then the picker offers a
                // change. Cancelling the picker leaves that saved time in place.
                if (newVal) { Reminder.schedule(this, kind); rebuild(); openTimePicker(kind); }
                else { Reminder.cancel(this, kind); rebuild(); }
            });
            page.addView(row, lp(0, 0, 0, 8));
        }

        page.addView(row("جرّب تنبيه بعد دقيقتين", "يتأكد أن التنبيهات تصل والتطبيق مغلق",
                v -> {
                    // A result of 0 means scheduling failed; any other value is the fire time in
                    // epoch milliseconds.
                    long ms = Reminder.testIn(this, 2);
                    if (ms == 0) { Toast.makeText(this, "تعذر جدولة التنبيه", Toast.LENGTH_SHORT).show(); return; }
                    // Locale.ROOT keeps Western digits, and "h:mm" is a 12-hour time without
                    // AM/PM, so 14:05 prints as 2:05.
                    String when = new SimpleDateFormat("h:mm", Locale.ROOT).format(new Date(ms));
                    Toast.makeText(this, "هيوصلك تنبيه الساعة " + when + " — اقفل التطبيق واستنى", Toast.LENGTH_LONG).show();
                }), lp(0, 0, 0, 8));
    }

    private void askNotifications() {
        new AlertDialog.Builder(this)
                .setTitle("الإشعارات مقفولة")
                .setMessage("من غير إذن التنبيهات مفيش أي تذكير هيوصلك، ولا حتى الأذان. افتح إعدادات التطبيق وفعّل التنبيهات، وبعدها شغّل التذكير.")
                .setPositiveButton("افتح الإعدادات", (d, w) -> Reminder.openNotificationSettings(this))
                .setNegativeButton("لاحقًا", null)
                .show();
    }

    private void openTimePicker(String kind) {
        // Times are stored as minutes after midnight; e.g. 450 opens the picker at 7:30 (450/60 =
        // 7, 450%60 = 30). The false flag selects the 12-hour picker.
        int total = Reminder.minutes(this, kind);
        TimePickerDialog dlg = new TimePickerDialog(this, (view, hour, minute) -> {
            Reminder.setTime(this, kind, hour * 60 + minute);
            // A new time is always saved, but it is rescheduled only when the kind is enabled.
            if (Reminder.enabled(this, kind)) Reminder.schedule(this, kind);
            rebuild();
        }, total / 60, total % 60, false);
        dlg.show();
    }
}
