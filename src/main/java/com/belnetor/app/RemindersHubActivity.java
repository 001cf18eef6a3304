/*
 * Shows a hub page summarising adhan, salawat, the fast reminder and the morning/evening/ward
 * group, plus a test-alert row. Most rows only read state and open the screen that edits it:
 * AdhanActivity, SalawatActivity or RemindersActivity. The fast reminder is the exception and is
 * toggled and timed directly here through Reminder. Every change ends in rebuild, which redraws
 * the whole page from current stored state rather than patching views.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Single screen listing every reminder of the app; each row links out
 * to the screen that edits it.
 */
public class RemindersHubActivity extends BaseActivity {

    @Override protected boolean canRebuild() { return true; }
    @Override protected void buildContent() { build(); }
    @Override protected String currentTab() { return "more"; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    /**
     * Posting to the decor view runs build after the current listener returns; without a window it
     * builds immediately.
     */
    private void rebuild() {
        View root = (getWindow() == null) ? null : getWindow().getDecorView();
        if (root == null) { build(); return; }
        root.post(this::build);
    }

    private void build() {
        LinearLayout page = page("تذكيرات");

        TextView intro = C.tv(this,
                "كل تذكيرات التطبيق في مكان واحد — افتح أي واحد منها من هنا.",
                12, C.MUTED, Typeface.NORMAL);
        intro.setGravity(Gravity.RIGHT);
        intro.setLineSpacing(0, 1.4f);
        page.addView(intro, lp(2, 0, 2, 10));

        // 1) Adhan
        page.addView(row("الأذان",
                PrayerScheduler.adhanMaster(this) && anyPrayerAdhan()
                        ? ("يعمل — " + adhanCount() + " من 5 صلوات")
                        : "متوقف — لا صوت لأي صلاة",
                v -> startActivity(new Intent(this, AdhanActivity.class))), lp(0, 0, 0, 8));

        // 2) Salawat on the Prophet
        page.addView(row("تذكير الصلاة على النبي",
                (Salawat.enabled(this)
                        ? ("يعمل كل " + C.num(Salawat.minutes(this)) + " دقيقة")
                        : "متوقف")
                        + (batteryOk() ? "" : " — النظام ممكن يأخره، البطارية محسّنة"),
                v -> startActivity(new Intent(this, SalawatActivity.class))), lp(0, 0, 0, 8));

        // 3) Fast (Sun/Wed)
        final boolean denied = !Reminder.canNotify(this);
        // Both flags are read once per build, and the switch is given true only when the fast
        // reminder is enabled and notifications are allowed.
        final boolean onRow = Reminder.enabled(this, "fast");
        String fastSub = fastSubtitle(onRow, denied);
        LinearLayout frow = row("تذكير الصيام", fastSub, null);
        View sw = switchView(onRow && !denied);
        // Swaps the row's last child for the switch, which is attached only after row() returns.
        frow.removeViewAt(frow.getChildCount() - 1);
        frow.addView(sw);
        sw.setOnClickListener(v -> {
            // Unlike the per-kind switches in RemindersActivity, this blocks turning the reminder
            // off as well as on while notifications are blocked.
            if (!Reminder.canNotify(this)) { notificationsBlockedDialog(); return; }
            boolean newVal = !Reminder.enabled(this, "fast");
            Reminder.set(this, "fast", newVal);
            if (newVal) Reminder.schedule(this, "fast"); else Reminder.cancel(this, "fast");
            rebuild();
        });
        // Tapping the row body opens the time picker, or the permission dialog when notifications
        // are blocked.
        frow.setOnClickListener(v -> { if (!Reminder.canNotify(this)) notificationsBlockedDialog(); else pickFastTime(); });
        page.addView(frow, lp(0, 0, 0, 8));

        // 4) Morning / evening adhkar + ward
        int wardOn = 0;
        String wardActive = null;
        // Kinds are checked in this fixed order, and only the first enabled one is named. For
        // example, with evening and ward on, the row reads 2 of 3 plus the evening title and time.
        for (String k : new String[]{"morning", "evening", "ward"}) {
            if (Reminder.enabled(this, k)) {
                wardOn++;
                if (wardActive == null)
                    wardActive = Reminder.title(k) + " " + Reminder.timeLabel(this, k);
            }
        }
        page.addView(row("الورد والأذكار",
                wardOn == 0
                        ? "متوقفة — اضغط لإدارة الثلاثة"
                        : ("يعمل " + C.num(wardOn) + " من 3 — " + wardActive),
                v -> startActivity(new Intent(this, RemindersActivity.class))), lp(0, 0, 0, 8));

        // 5) Test notification
        page.addView(row("جرّب تنبيه بعد دقيقتين",
                "يتأكد أن التنبيهات تصل والتطبيق مغلق",
                v -> testNotification()), lp(0, 0, 0, 8));
    }

    /** Subtitle of the fast reminder row. */
    private String fastSubtitle(boolean onRow, boolean denied) {
        // Permission is checked first, so a blocked device never shows the running text even when
        // the reminder is stored as on. Users who are enabled but blocked still see their saved
        // time.
        if (denied) {
            return onRow
                    ? ("مقفول — الإشعارات متوقفة، مش هيوصلك. المحفوظ "
                    + Reminder.timeLabel(this, "fast") + " — اضغط لتفعيلها")
                    : "مقفول — الإشعارات متوقفة على الجهاز، مفيش تنبيه هيوصلك. اضغط لتفعيلها";
        }
        // When allowed, an enabled reminder shows its days, time and the next occurrence from
        // Reminder.nextLabel; a disabled one shows only the saved time.
        return onRow
                ? ("يعمل الأحد والأربعاء " + Reminder.timeLabel(this, "fast")
                + " — القادم " + Reminder.nextLabel(this, "fast"))
                : ("متوقف — الوقت المحفوظ " + Reminder.timeLabel(this, "fast"));
    }

    /** Tells the user notifications are off and offers to open the settings. */
    private void notificationsBlockedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("الإشعارات مقفولة")
                .setMessage("التذكير بيوصل كإشعار صامت، والإشعارات متوقفة على الجهاز دلوقتي. "
                        + "من غير ما تفعّلها مفيش تذكير هيوصلك، ولا الأذان. "
                        + "فعّلها وبعدين شغّل التذكير.")
                .setPositiveButton("افتح الإعدادات", (d, w) -> Reminder.openNotificationSettings(this))
                .setNegativeButton("لاحقًا", null)
                .show();
    }

    private void pickFastTime() {
        // The stored value is minutes after midnight; e.g. 1230 opens at 20:30 (1230/60 = 20,
        // 1230%60 = 30), in a 12-hour picker because of the false flag.
        int total = Reminder.minutes(this, "fast");
        TimePickerDialog dlg = new TimePickerDialog(this, (view, hour, minute) -> {
            Reminder.setTime(this, "fast", hour * 60 + minute);
            // The picked time is always saved, but it is rescheduled only when the reminder is
            // enabled.
            if (Reminder.enabled(this, "fast")) Reminder.schedule(this, "fast");
            rebuild();
        }, total / 60, total % 60, false);
        dlg.show();
    }

    /**
     * Returns true when the app is exempt from battery optimizations. A missing PowerManager or
     * any thrown error also counts as true, and the salawat row then omits its delay warning.
     */
    private boolean batteryOk() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Throwable t) {
            return true;
        }
    }

    private boolean anyPrayerAdhan() {
        // Checks prayer indices 0 to 4 and stops at the first one with adhan on.
        for (int i = 0; i < 5; i++) if (PrayerCalc.adhanFor(this, i)) return true;
        return false;
    }

    private String adhanCount() {
        int n = 0;
        // Counts the same five indices and returns the string C.num gives for the count, ready to
        // concatenate into the subtitle.
        for (int i = 0; i < 5; i++) if (PrayerCalc.adhanFor(this, i)) n++;
        return C.num(n);
    }

    /** Schedules a test notification two minutes out and tells the user
     *  when it should arrive. */
    private void testNotification() {
        // 0 signals a failed schedule and gets a short error toast; any other value is the fire
        // time in epoch milliseconds.
        long fireAt = Reminder.testIn(this, 2);
        if (fireAt == 0) {
            Toast.makeText(this, "تعذر جدولة التنبيه", Toast.LENGTH_SHORT).show();
            return;
        }
        // Locale.ROOT keeps Western digits, and "h:mm" is 12-hour without AM/PM, so 14:05 prints
        // as 2:05.
        String when = new SimpleDateFormat("h:mm", Locale.ROOT)
                .format(new Date(fireAt));
        Toast.makeText(this,
                "هيوصلك تنبيه الساعة " + when + " — اقفل التطبيق واستنى",
                Toast.LENGTH_LONG).show();
    }
}
