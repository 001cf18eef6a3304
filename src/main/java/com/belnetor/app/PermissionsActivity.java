/*
 * Lists each setting that affects reminder delivery as a row with its current state and an action:
 * most rows call Perms.ask with the setting's key, the fasting row opens RemindersActivity, and
 * the last schedules a test notification. build reads every state once, and onResume compares the
 * states saved at that time with a fresh reading, rebuilding only when they differ.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * مركز الأذونات — فرصة تانية لأي إذن اتخطّى.
 * كل صف بيستخدم Perms.ask اللي بيطلب الإذن أو بيفتح شاشة الضبط بتاعته.
 */
public class PermissionsActivity extends BaseActivity {
    /**
     * Starts empty but build overwrites it during onCreate, so the first onResume compares against
     * a real reading.
     */
    private String shown = "";   // حالة الصفوف وقت آخر بناء للصفحة

    @Override protected void onCreate(Bundle b) { super.onCreate(b); build(); }

    @Override protected void onResume() {
        super.onResume();
        // لو حالة أي صف اتغيرت (مثلاً رجع من الإعدادات) → نعيد بناء الصفحة.
        if (!states().equals(shown)) build();
    }

    private void build() {
        LinearLayout p = page("الأذونات");
        shown = states();

        TextView note = C.tv(this,
                "من غير الأذونات دي التنبيهات ممكن تتأجل أو متوصلش والتطبيق مقفول.", 12, C.MUTED, Typeface.NORMAL);
        note.setGravity(Gravity.RIGHT); note.setLineSpacing(0, 1.4f); p.addView(note, lp(2, 0, 2, 10));

        // Every Perms.ask call here passes request code 11 and ignores the returned boolean; this
        // class does not override onRequestPermissionsResult.
        p.addView(row("الإشعارات", Perms.notificationsOk(this)
                ? "مفعّلة — التذكير يصل"
                : "متوقفة — لن يعمل أي تذكير حتى تفعّلها",
                v -> Perms.ask(this, "notif", 11)), lp(0, 0, 0, 8));

        p.addView(row("المنبّه في وقته بالظبط", Perms.exactOk(this)
                ? "مضبوط — الأذان والتذكيرات في دقيقتها"
                : "غير مضبوط — النظام قد يؤخر التنبيه دقائق",
                v -> Perms.ask(this, "exact", 11)), lp(0, 0, 0, 8));

        // The state text checks Reminder.canNotify first, then whether the fast reminder is
        // enabled, and if so shows its next time label.
        p.addView(row("تذكير الصيام", !Reminder.canNotify(this)
                ? "الإشعارات متوقفة — مش هيوصلك تنبيه"
                : (Reminder.enabled(this, "fast")
                    ? "القادم: " + Reminder.nextLabel(this, "fast") + " — صامت، بلا صوت ولا اهتزاز"
                    : "متوقف — شغّله من التذكيرات"),
                v -> startActivity(new Intent(this, RemindersActivity.class))), lp(0, 0, 0, 8));

        p.addView(row("إيقاف تحسين البطارية", Perms.batteryOk(this)
                ? "مسموح — النظام مش هيأخر التذكير"
                : "غير مسموح — النظام ممكن يأخر التذكير أو يوقفه",
                v -> Perms.ask(this, "battery", 11)), lp(0, 0, 0, 8));

        // This row has no state check; its description is always the same fixed text.
        p.addView(row("التشغيل التلقائي والتطبيقات النائمة",
                "سامسونج وشاومي وأوبو وفيفو وهواوي: لازم التطبيق يتشغّل لوحده بعد إعادة التشغيل، وميتحطّش في «التطبيقات النائمة»",
                v -> Perms.ask(this, "oem", 11)), lp(0, 0, 0, 8));

        p.addView(row("جرّب تنبيه بعد دقيقتين", "يتأكد أن التنبيهات تصل والتطبيق مغلق",
                v -> testNotification()), lp(0, 0, 0, 8));
    }

    /** What the rows show: the missing permissions and the fast reminder's next time, if on. */
    private String states() {
        return Perms.missing(this) + " " + (Reminder.enabled(this, "fast") ? Reminder.nextLabel(this, "fast") : "");
    }

    /** ينبّه بعد دقيقتين عشان يقفل التطبيق ويتأكد إن النظام بيطلق التذكير من غير ما يفتح البرنامج. */
    private void testNotification() {
        // Reminder.testIn بيرجع 0 لو الجدولة فشلت
        long at = Reminder.testIn(this, 2);
        if (at == 0) {
            Toast.makeText(this, "تعذر جدولة التنبيه", Toast.LENGTH_SHORT).show();
            return;
        }
        // Locale.ROOT with h:mm gives a 12-hour time with Western digits and no AM/PM marker, so
        // an alarm at 15:07 shows as 3:07.
        String hm = new SimpleDateFormat("h:mm", Locale.ROOT)
                .format(new Date(at));
        Toast.makeText(this, "هيوصلك تنبيه الساعة " + hm + " — اقفل التطبيق واستنى",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Reports the more tab as the current one to BaseActivity.
     */
    @Override protected String currentTab() { return "more"; }
}
