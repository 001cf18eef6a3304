/*
 * Runs the first-launch flow: a welcome header, then a card listing each permission Perms reports
 * missing, with one button that requests them one after another and a skip button. While the card
 * shows, a background thread writes first-run defaults and reschedules alarms, then posts a
 * re-render that drops the preparing hint. Returns from system permission screens arrive through
 * onResume or onRequestPermissionsResult, and both go to afterSystemScreen, which decides whether
 * to request the next permission. When nothing is missing or the user skips, the onboard_done flag
 * is saved and MainActivity opens.
 */
package com.belnetor.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * أول مرة المستخدم يفتح التطبيق: رسالة ترحيب + زر واحد يطلب الأذونات الناقصة
 * من النظام واحد ورا التاني.
 */
public class OnboardActivity extends BaseActivity {
    /**
     * Request code passed to Perms.ask for every request from this screen, not only notifications;
     * the result callback does not read it.
     */
    private static final int REQ_PERMISSION = 11;

    /**
     * Stays null until onCreate builds the page, including when onCreate redirects early for a
     * finished onboarding, which is why render and afterSystemScreen return at once when it is
     * null.
     */
    private LinearLayout body;
    // null = ما فيش إذن مطلوب حالياً؛ غير كده = مفتاح الإذن اللي طلبناه وبننتظر رد المستخدم عليه
    private String pending = null;
    /**
     * Set only by the main button and cleared on any refusal or failed request, so a denial stops
     * the chain instead of opening the next system screen.
     */
    private boolean auto = false;       // من دوسة الزر الرئيسي → ماشين واحد ورا التاني
    /**
     * Set when advance asks and cleared when the screen pauses for the request, so the onResume
     * that ends a result callback does not judge the request that callback just made.
     */
    private boolean asking;
    /**
     * Read and written only on the main thread; the background thread clears it through a post to
     * ui.
     */
    private boolean prep = true;        // لسه بنجهّز الإعدادات الافتراضية في الخلفية
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        CrashLog.install(getApplicationContext());
        // لو خلص قبل كده — رجعه للرئيسية مباشرة من غير شاشة ترحيب تانية
        if (Data.prefs(this).getBoolean("onboard_done", false)) {
            startActivity(new Intent(this, MainActivity.class)); finish(); return;
        }
        LinearLayout p = page("سَكِينَة");

        // رأس الصفحة: خلفية متدرّجة + اسم التطبيق ووصف قصير
        LinearLayout hd = new LinearLayout(this);
        hd.setOrientation(LinearLayout.VERTICAL);
        hd.setGravity(Gravity.CENTER_HORIZONTAL);
        hd.setBackground(C.gradient(this));
        hd.setPadding(C.dp(this, 18), C.dp(this, 22), C.dp(this, 18), C.dp(this, 22));
        TextView brand = C.tv(this, "سَكِينَة", 26, C.gold(), Typeface.BOLD);
        brand.setGravity(Gravity.CENTER); hd.addView(brand);
        TextView by = C.tv(this, "مصحف كامل، وأذكار، ومواقيت صلاة — كل شيء على جهازك، بلا إعلانات.",
                13, 0xE6FFFFFF, Typeface.NORMAL);
        by.setGravity(Gravity.CENTER); by.setLineSpacing(0, 1.4f); by.setPadding(0, C.dp(this, 8), 0, 0);
        hd.addView(by);
        p.addView(hd, lp(0, 0, 0, 12));

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        p.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // The first render runs before the defaults are written, so it includes the preparing
        // hint.
        render();

        // بنكتب الإعدادات الافتراضية في الخلفية، وبعدها نعيد رسم الصفحة من غير مؤشر التجهيز
        new Thread(() -> {
            // Any failure while writing defaults is swallowed so the posted re-render below still
            // runs and the hint disappears.
            try { freshDefaults(); } catch (Throwable ignored) { }
            ui.post(() -> { prep = false; render(); });
        }, "onboard-defaults").start();
        // لو التجهيز لسه ما خلصش بعد 400ms، نعيد الرسم مرة
        ui.postDelayed(() -> { if (prep) render(); }, 400);
    }

    /**
     * Also runs right after onCreate; with no pending key this is just a second render.
     */
    @Override protected void onResume() { super.onResume(); if (asking) render(); else afterSystemScreen(); }

    @Override protected void onPause() { super.onPause(); asking = false; }

    /**
     * Both this callback and onResume can follow one request; afterSystemScreen clears pending on
     * the first call, so the second call only re-renders.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] g) { afterSystemScreen(); }

    /**
     * بعد ما المستخدم يرجع من شاشة النظام (أو يقفل الحوار):
     *  - لو ده وضع "كبسة واحدة" والإذن اللي كان مطلوب بقى شغّال → يكمّل اللي بعده تلقائياً.
     *  - غير كده (فتح شاشة النظام من غير ما يمنح) → يوقف هنا ويقف عند العنصر ده، مايجربش
     *    يفتح الثاني أوتوماتيك وهو سايب الأول ضايع.
     */
    private void afterSystemScreen() {
        if (body == null) return;  // لسه الصفحة ما اتبنتش
        if (pending != null) {
            // Checked before pending is cleared so the result refers to the permission actually
            // requested.
            boolean ok = Perms.ok(this, pending);
            pending = null;
            if (auto && ok) { advance(); return; }   // الإذن اتمنح فعلاً → كمّل اللي بعده
            auto = false;                           // الإذن لسه ناقص/اترفض → وقف هنا وخلّيه يقرر
        }
        render();
    }

    private void render() {
        // Once finished() has opened home, a late re-render (the defaults thread's post) must not
        // open it again.
        if (body == null || isFinishing()) return;
        body.removeAllViews();
        List<String> miss = Perms.missing(this);
        if (miss.isEmpty()) { finished(); return; }  // كل إذن ممنوح → مافيش داعي يفضل واقف هنا، ادخل للبرنامج

        LinearLayout card = card();
        // Three missing keys give the plural heading with the count formatted by C.num; exactly
        // one gives the singular heading.
        TextView head = C.tv(this,
                miss.size() == 1 ? "محتاج إذن واحد" : "محتاج " + C.num(miss.size()) + " أذونات", 16, C.INK, Typeface.BOLD);
        head.setGravity(Gravity.RIGHT); card.addView(head);
        for (String k : miss) card.addView(check(k));
        body.addView(card, lp(0, 0, 0, 12));

        // In dark mode the button is gold with near-black text, otherwise PRIMARY with white text.
        TextView go = button(miss.size() == 1 ? "اسمح بالإذن" : "اسمح بكل اللي ناقص",
                C.dark ? C.gold() : C.PRIMARY, C.dark ? 0xFF1C1C1C : 0xFFFFFFFF);
        go.setOnClickListener(v -> { auto = true; advance(); });
        body.addView(go, lp(0, 0, 0, 8));

        TextView skip = outline("بعدين");
        // Skipping still goes through finished, so onboarding is marked done even with permissions
        // missing.
        skip.setOnClickListener(v -> finished());
        body.addView(skip, lp(0, 0, 0, 10));

        // مؤشر إن الإعدادات الافتراضية لسه بتتجهّز
        if (prep) {
            TextView pr = C.tv(this, "بنجهّز التطبيق…", 12, C.MUTED, Typeface.NORMAL);
            pr.setGravity(Gravity.CENTER); body.addView(pr, lp(0, 0, 0, 8));
        }
        // ملاحظة عن تذكير الصلاة على النبي اللي بيشتغل من أول تشغيل
        TextView pacerHint = C.tv(this,
            "تذكير الصلاة على النبي شغال تلقائيًا كل ١٠ دقايق — توقفه من الجرس في الرئيسية.",
            11, C.MUTED, Typeface.NORMAL);
        pacerHint.setGravity(Gravity.CENTER); pacerHint.setLineSpacing(0, 1.35f);
        body.addView(pacerHint, lp(0, 0, 0, 6));
        TextView note = C.tv(this,
                "تقدر ترجع لكل ده من الإعدادات › الأذونات، وهنقولك دايماً إيه اللي لسه ناقص.", 11, C.MUTED, Typeface.NORMAL);
        note.setGravity(Gravity.CENTER); note.setLineSpacing(0, 1.35f); body.addView(note);
    }

    /** يطلب أول إذن ناقص ويسجّله في انتظار رد المستخدم. */
    private void advance() {
        List<String> miss = Perms.missing(this);
        if (miss.isEmpty()) { finished(); return; }
        // Always the first missing key, so after each grant the list shrinks and the next call
        // picks the following one.
        pending = miss.get(0);
        asking = true;
        // A false return means nothing was launched; the chain is dropped and the card redrawn so
        // no key is left pending.
        if (!Perms.ask(this, pending, REQ_PERMISSION)) { pending = null; auto = false; render(); }
        // لو نجح طلبه (إشعارات/فتح شاشة) ما بنكملش لواحد تاني — بنستنى أول ما يرجع أو يرد
    }

    /** سطر توضيحي (عنوان + سبب) لكل إذن ناقص — بيستخدم عناوين Perms. */
    private LinearLayout check(String key) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, C.dp(this, 10), 0, 0);
        TextView t = C.tv(this, Perms.title(this, key), 14, C.INK, Typeface.BOLD);
        t.setGravity(Gravity.RIGHT); row.addView(t);
        TextView s = C.tv(this, Perms.why(this, key), 12, C.MUTED, Typeface.NORMAL);
        s.setGravity(Gravity.RIGHT); s.setLineSpacing(0, 1.35f); row.addView(s);
        return row;
    }

    /**
     * الإعدادات الافتراضية لأول تشغيل: الصلاة على النبي شغالة كل ١٠ دقايق، والأذان
     * لكل صلاة والتذكيرات مقفولة، وبعدين تتعاد الجدولة.
     */
    private void freshDefaults() {
        SharedPreferences sp = Data.prefs(this);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("salawat_on", true);
        e.putInt("salawat_min", 10);
        // Indices 0 to 4 give five adhan_prayer_ keys, all switched off.
        for (int i = 0; i < 5; i++) e.putBoolean("adhan_prayer_" + i, false);
        String[] keys = {"morning", "evening", "ward", "fast"};
        for (String k : keys) e.putBoolean("rem_on_" + k, false);
        // apply updates the in-memory preferences at once, so the cancel and schedule calls below
        // already see the new values.
        e.apply();
        for (String k : keys) Reminder.cancel(this, k);  // يلغي أي تذكير متجدول قبل كده
        PrayerScheduler.schedule(this);
        SalawatScheduler.schedule(this);
    }

    /** زر بإطار وخلفية شفافة — للإجراء الثانوي. */
    private TextView outline(String text) {
        TextView b = C.tv(this, text, 14, C.INK, Typeface.BOLD);
        b.setGravity(Gravity.CENTER); b.setMinHeight(C.dp(this, 40));
        GradientDrawable bg =
                C.round(android.graphics.Color.TRANSPARENT, 100, this);
        // The stroke is at least one pixel even when one dp rounds down to zero.
        bg.setStroke(Math.max(1, C.dp(this, 1)), C.LINE); b.setBackground(bg);
        b.setPadding(C.dp(this, 18), C.dp(this, 10), C.dp(this, 18), C.dp(this, 10));
        return b;
    }

    /**
     * يسجّل إن الترحيب خلص ويروح للرئيسية فوراً — جدولة الأذان والصلاة على النبي
     * بتتشغّل على thread خلفي.
     */
    private void finished() {
        // لو اتسجل قبل كده → بس روح للرئيسية
        if (Data.prefs(this).getBoolean("onboard_done", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish(); return;
        }
        // Written before leaving so later launches skip straight to MainActivity from onCreate.
        Data.prefs(this).edit().putBoolean("onboard_done", true).apply();
        new Thread(() -> {
            // The application context is used because this activity finishes right after starting
            // the thread; each scheduler call has its own guard so one failure does not skip the
            // other.
            try { PrayerScheduler.schedule(getApplicationContext()); } catch (Throwable ignored) { }
            try { SalawatScheduler.ensure(getApplicationContext()); } catch (Throwable ignored) { }
        }, "onboard-schedule").start();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
