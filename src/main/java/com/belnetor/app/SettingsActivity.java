/*
 * Builds the settings screen as one scrolling column of rows and cards, and hosts the dialogs
 * those rows open. build() draws everything from values stored through Data.prefs. Each picker
 * writes its choice back to that store. Most pickers then call rebuild() to redraw this page, and
 * the theme, font, style and reset choices post recreate() instead. Choices that move alarm times
 * also call PrayerScheduler, SalawatScheduler or Reminder to reschedule before the redraw. Only
 * two pieces of state survive between draws: shownBlocked lets onResume notice a change in
 * notification permission, and rowFor lets one reminder row's subtitle be updated in place.
 */
package com.belnetor.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Reuses the inherited page, row, section, card, button, switchView and lp helpers. Several paths
 * assume a row's last child is its trailing widget, and refreshRow assumes child 1 is its
 * subtitle.
 */
public class SettingsActivity extends BaseActivity {
    /** حالة الإشعارات التي رُسمت بها الصفحة آخر مرة */
    private boolean shownBlocked = true;
    /** صفوف التذكير حسب النوع، لتحديث وصفها مكانها */
    private final java.util.Map<String, LinearLayout> rowFor =
            new java.util.HashMap<>();

    /**
     * Draws the page once at creation, through the same buildContent path that the base class
     * calls.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    /**
     * Base-class hook that redirects to build, so both entry points produce the same layout.
     */
    @Override
    protected void buildContent() {
        build();
    }

    /** إعادة رسم الصفحة في الفريم التالي */
    private void rebuild() {
        // Posting to the decor view defers the redraw until the current click or dialog callback
        // has returned, so the views being replaced are not torn down in the middle of their own
        // handler.
        View deco = getWindow() == null ? null : getWindow().getDecorView();
        // Without a window there is nothing to post to, so the page is drawn immediately instead.
        if (deco == null) { build(); return; }
        deco.post(this::build);
    }

    /**
     * shownBlocked holds the negation of canNotify from the last draw, so equality means the
     * permission flipped while the user was away. Example: the page was drawn blocked (true), the
     * user enables notifications, canNotify now returns true, true equals true, and the page is
     * redrawn.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // لو حالة الإشعارات اتغيّرت من آخر رسم — نعيد رسم الصفحة
        if (Reminder.canNotify(this) == shownBlocked) rebuild();
    }

    /**
     * Every section reads its current value from preferences at draw time, so calling build again
     * always shows fresh values in a newly supplied page container.
     */
    private void build() {
        LinearLayout body = page("الإعدادات");
        // Records which permission state this draw reflects, for the comparison in onResume.
        shownBlocked = !Reminder.canNotify(this);

        // ملخص حيّ للأذونات الناقصة، والصف يفتح شاشة الأذونات
        body.addView(row("الأذونات", permsLabel(),
                        v -> startActivity(
                                new android.content.Intent(this, PermissionsActivity.class))),
                lp(0, 0, 0, 8));

        body.addView(section("المظهر"));
        // مفتاح الوضع الليلي — بيقرا ويبدّل مفتاح Data.prefs("dark")
        boolean dark = Data.prefs(this).getBoolean("dark", false);
        // The row gets a null listener because the switch added below supplies the click
        // behaviour.
        LinearLayout nightRow = row("الوضع الليلي",
                dark ? "مفعّل — خلفية داكنة مريحة للعين" : "متوقف — الوضع الفاتح",
                null);
        // آخر عنصر في الصف بيتبدّل بالمفتاح نفسه
        View t = switchView(dark);
        ((LinearLayout) nightRow.getChildAt(0)).setPadding(0, 0, 0, 0);
        // Drops the row's trailing widget so that the switch takes its place at the end.
        nightRow.removeViewAt(nightRow.getChildCount() - 1);
        nightRow.addView(t);
        // الضغط على الصف كله بيضغط المفتاح
        t.setOnClickListener(v -> {
            // Flips the stored flag rather than the dark value captured at draw time, so the store
            // stays the single source of truth.
            boolean now = !Data.prefs(this).getBoolean("dark", false);
            Data.prefs(this).edit().putBoolean("dark", now).apply();
            // C.theme runs after the new flag is saved, and recreate is posted so this click
            // handler finishes before the activity is torn down.
            C.theme(this);
            getWindow().getDecorView().post(this::recreate);
        });
        // Forwarding to performClick keeps a single toggle path for both the row and the switch.
        nightRow.setOnClickListener(v -> t.performClick());
        body.addView(nightRow, lp(0, 0, 0, 8));

        body.addView(section("المصحف"));
        // font_page is a float defaulting to 22 and the subtitle truncates it, so 24.0 shows as
        // 24.
        body.addView(row("حجم خط المصحف",
                "الحجم الحالي: " + (int) Data.prefs(this).getFloat("font_page", 22f),
                v -> fontSheet()), lp(0, 0, 0, 8));
        body.addView(row("نوع خط المصحف", fontLabel(), v -> pickFont()), lp(0, 0, 0, 8));
        body.addView(row("نمط صفحة المصحف", styleLabel(),
                v -> pickStyle()), lp(0, 0, 0, 8));
        // معاينة خط المصحف المختار
        TextView fontPreview = new TextView(this);
        // Fixed sample text rendered below in the mushaf typeface so the current font choice can
        // be judged on this page.
        fontPreview.setText("\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u0651\u064e\u0647\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650");
        // Uses the same typeface helper as the reading pages; a font pick recreates the activity,
        // so this preview is redrawn after every change.
        fontPreview.setTypeface(C.mushaf(this));
        fontPreview.setTextSize(22);
        fontPreview.setTextColor(C.INK);
        fontPreview.setGravity(Gravity.CENTER);
        fontPreview.setPadding(0, C.dp(this, 10), 0, C.dp(this, 10));
        fontPreview.setBackground(C.round(C.SOFT, 14, this));
        body.addView(fontPreview, lp(0, 0, 0, 8));

        body.addView(section("الصلاة"));
        // The city name is only displayed here. The suffix after it comes from auto_location,
        // which reads as manual when the key is missing.
        String city = Data.prefs(this).getString("city", "الزقازيق");
        LinearLayout locCard = card();
        locCard.addView(C.tv(this, "الموقع", 13, C.gold(), Typeface.BOLD));
        locCard.addView(C.tv(this, city
                + (Data.prefs(this).getBoolean("auto_location", false) ? " — تلقائي" : " — يدوي"),
                16, C.INK, Typeface.BOLD));
        TextView locMe = button("استخدم موقعي تلقائياً", C.ACCENT, C.onGold());
        // Only the auto_location flag is set here: no location is read and no alarms are
        // rescheduled, and rebuild just shows the new suffix.
        locMe.setOnClickListener(v -> {
            // هنا بنفعّل الموقع التلقائي بس
            Data.prefs(this).edit().putBoolean("auto_location", true).apply();
            android.widget.Toast.makeText(this, "سيُستخدم موقعك في حساب المواقيت", android.widget.Toast.LENGTH_SHORT).show();
            rebuild();
        });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the button spans the card width at its
        // natural height.
        LinearLayout.LayoutParams loc = new LinearLayout.LayoutParams(-1, -2);
        loc.topMargin = C.dp(this, 10);
        locCard.addView(locMe, loc);
        TextView locPick = outlineButton("أو اختر المدينة يدوياً");
        locPick.setOnClickListener(v -> pickCity());
        LinearLayout.LayoutParams loc2 = new LinearLayout.LayoutParams(-1, -2);
        loc2.topMargin = C.dp(this, 8);
        locCard.addView(locPick, loc2);
        body.addView(locCard, lp(0, 0, 0, 8));

        // طريقة حساب المواقيت — كارت قابل للضغط يفتح قائمة الطرق
        LinearLayout methodCard = new LinearLayout(this);
        methodCard.setOrientation(LinearLayout.VERTICAL);
        methodCard.setBackground(C.round(C.SOFT, 14, this));
        methodCard.setPadding(C.dp(this, 14), C.dp(this, 12), C.dp(this, 14), C.dp(this, 12));
        methodCard.addView(C.tv(this, "طريقة حساب المواقيت", 12, C.MUTED, Typeface.NORMAL));
        LinearLayout methodRow = new LinearLayout(this);
        methodRow.setOrientation(LinearLayout.HORIZONTAL);
        methodRow.setGravity(Gravity.CENTER_VERTICAL);
        // Shows the name for the current method setting, which is the same index that pickMethod
        // stores under method; weight 1 lets the label take the free width.
        methodRow.addView(C.tv(this, PrayerCalc.methodName(PrayerCalc.method(Data.prefs(this))), 15, C.INK, Typeface.BOLD),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Because the label absorbs the spare width, the chevron always sits at the far end of the
        // row.
        methodRow.addView(C.icon(this, R.drawable.ic_chevron, C.MUTED, 16));
        methodCard.addView(methodRow);
        methodCard.setOnClickListener(v -> pickMethod());
        body.addView(methodCard, lp(0, 0, 0, 8));
        // dstLabel describes the mode that pickDst stores through setDstMode.
        body.addView(row("التوقيت الصيفي", PrayerCalc.dstLabel(this), v -> pickDst()), lp(0, 0, 0, 8));

        body.addView(section("البيانات"));
        body.addView(row("تصدير نسخة",
                "المحفوظات وأعداد الأذكار والإعدادات — ملف نصي",
                v -> exportData()), lp(0, 0, 0, 8));
        // مسح كل البيانات — بيرجع كل حاجة زي أول ما نزّلت التطبيق
        body.addView(row("مسح كل البيانات",
                "العلامات وأعداد السبحة والإعدادات",
                v -> new android.app.AlertDialog.Builder(this)
                        .setTitle("مسح كل البيانات؟")
                        .setMessage("سيتم حذف العلامات وأعداد السبحة وكل الإعدادات. لا يمكن التراجع.")
                        .setPositiveButton("امسح", (d, w) -> {
                            // clear removes every key in the Data.prefs store, including theme,
                            // city, fonts and reminder flags, so defaults apply on the next read.
                            Data.prefs(this).edit().clear().apply();
                            // نوقف كل التذكيرات المجدولة
                            SalawatScheduler.cancel(this);
                            // Scheduled alarms live outside the preference store, so they are
                            // cancelled explicitly; clearing the store alone would not stop them.
                            PrayerScheduler.cancel(this);
                            for (String k : new String[]{Reminder.MORNING, Reminder.EVENING, Reminder.WARD, Reminder.FAST})
                                Reminder.cancel(this, k);
                            android.widget.Toast.makeText(this, "تم المسح",
                                    android.widget.Toast.LENGTH_SHORT).show();
                            // Recreating rebuilds the whole activity from the now empty store,
                            // which restores the default theme and fonts.
                            getWindow().getDecorView().post(this::recreate);
                        })
                        .setNegativeButton("إلغاء", null).show()), lp(0, 0, 0, 8));

        body.addView(section("عن التطبيق"));

        body.addView(row("عن التطبيق والمصادر",
                "الإصدار " + versionName(),
                v -> startActivity(
                        new android.content.Intent(this, AboutActivity.class))), lp(0, 0, 0, 8));
        // versionName may return an empty string, and the footer then shows the app name and
        // tagline with no version.
        TextView foot = C.tv(this, "سَكِينَة " + versionName() + " • مجاني بلا إعلانات ولا تتبع", 11, C.MUTED, Typeface.NORMAL);
        foot.setGravity(Gravity.CENTER);
        body.addView(foot, lp(0, 14, 0, 0));
    }

    /** يصدّر المحفوظات وأعداد الأذكار وبعض الإعدادات كـ JSON: يحفظه في مجلد التطبيق الخارجي
     * لو موجود، ويشاركه كنص. */
    private void exportData() {
        // Any failure, whether from JSON building, file writing or launching the chooser, lands in
        // the catch below, which reports only the exception class name.
        try {
            org.json.JSONObject root = new org.json.JSONObject();
            root.put("app", "سَكِينَة");
            root.put("version", versionName());
            // Locale.US keeps the digits ASCII whatever the device locale is.
            root.put("exported_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm",
                    java.util.Locale.US).format(new java.util.Date()));
            org.json.JSONArray saved = new org.json.JSONArray();
            // Each saved item becomes one object holding its type, ref, text and at fields, in the
            // order Saved.all returns them.
            for (Saved.Item it : Saved.all(this)) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("type", it.type);
                o.put("ref", it.ref);
                o.put("text", it.text);
                o.put("at", it.at);
                saved.put(o);
            }
            root.put("saved", saved);
            org.json.JSONObject dhikr = new org.json.JSONObject();
            org.json.JSONObject settings = new org.json.JSONObject();
            // Walks every stored preference once and sorts the keys by prefix into dhikr counters
            // or a fixed allowlist of settings; every other key is left out of the export.
            for (java.util.Map.Entry<String, ?> e
                    : Data.prefs(this).getAll().entrySet()) {
                String k = e.getKey();
                if (k.startsWith("dhikr_count_") || k.startsWith("dhikr_done_")) {
                    // Values are stringified, so an int 3 and a boolean true become the strings 3
                    // and true; the export does not keep the original types.
                    dhikr.put(k, String.valueOf(e.getValue()));
                } else if (k.startsWith("adhan_") || k.startsWith("rem_")
                        || k.equals("city") || k.equals("font_page")
                        || k.equals("dark") || k.equals("reciter_id")) {
                    settings.put(k, String.valueOf(e.getValue()));
                }
            }
            root.put("dhikr", dhikr);
            root.put("settings", settings);
            // toString(2) indents nested objects by two spaces, which keeps the shared text
            // readable.
            String json = root.toString(2);
            // The stamp names both the file and the share subject. With Locale.US it is always
            // eight date digits, a hyphen and four time digits.
            String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmm",
                    java.util.Locale.US).format(new java.util.Date());
            // Stays empty when there is no external files directory, which later selects the
            // share-only toast.
            String savedPath = "";
            java.io.File dir = getExternalFilesDir(null);
            // getExternalFilesDir can return null when shared storage is unavailable; the JSON is
            // then only shared as text.
            if (dir != null) {
                java.io.File out = new java.io.File(dir, "sakina-" + stamp + ".json");
                // Two exports within the same minute get the same name, and the later one
                // overwrites the earlier file.
                // UTF-8 is required because the JSON carries Arabic text. The stream closes even
                // when the write fails.
                try (java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                    os.write(json.getBytes("UTF-8"));
                }
                savedPath = out.getAbsolutePath();
            }
            android.content.Intent send = new android.content.Intent(
                    android.content.Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(android.content.Intent.EXTRA_SUBJECT, "نسخة سَكِينَة " + stamp);
            // The full JSON travels in EXTRA_TEXT, so the receiving app gets the content itself
            // rather than the saved file.
            send.putExtra(android.content.Intent.EXTRA_TEXT, json);
            startActivity(android.content.Intent.createChooser(send, "صدّر نسخة"));
            android.widget.Toast.makeText(this,
                    savedPath.isEmpty() ? "جاهزة للمشاركة" : "حُفظت أيضًا في " + savedPath,
                    android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            android.widget.Toast.makeText(this,
                    "تعذّر التصدير: " + e.getClass().getSimpleName(),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** عنوان خط المصحف الحالي (مفتاح font_quran) */
    private String fontLabel() {
        // Unknown or missing values fall through to the hafs label, matching the default index 0
        // in pickFont.
        String f = Data.prefs(this).getString("font_quran", "hafs");
        if ("system".equals(f)) return "خط الجهاز — نوتو نسخ";
        if ("amiri".equals(f)) return "أميري — نسخ";
        return "عثماني حفص — مجمع الملك فهد";
    }

    /** اسم نمط صفحة المصحف الحالي */
    private String styleLabel() {
        // Any value other than classic, including a missing key, counts as the printed style.
        return "classic".equals(Data.prefs(this).getString("page_style", "printed"))
                ? "كلاسيكي — الشكل السابق"
                : "كالمصحف المطبوع — ورق وحبر وعلامة ذهبية";
    }

    private void pickStyle() {
        String[] names = {"كالمصحف المطبوع — ورق وحبر وعلامة ذهبية (الحالي)",
                "كلاسيكي — الشكل السابق كما هو"};
        String[] keys = {"printed", "classic"};
        String cur = Data.prefs(this).getString("page_style", "printed");
        // Index into names: 1 for classic, otherwise 0.
        int sel = "classic".equals(cur) ? 1 : 0;
        new android.app.AlertDialog.Builder(this)
                .setTitle("نمط صفحة المصحف")
                .setSingleChoiceItems(names, sel, (d, w) -> {
                    // الحفظ ثم إعادة إنشاء الشاشة بعد إغلاق النافذة
                    Data.prefs(this).edit().putString("page_style", keys[w]).apply();
                    d.dismiss();
                    // recreate is posted so the dismissal completes first, and the whole activity
                    // then restarts with the new style.
                    getWindow().getDecorView().post(this::recreate);
                })
                .show();
    }

    /** اختيار خط المصحف: عثماني حفص أو أميري أو خط الجهاز، ثم إعادة إنشاء الشاشة */
    private void pickFont() {
        String[] names = {"عثماني حفص — مجمع الملك فهد (افتراضي)",
                "أميري — نسخ (مضمّن في التطبيق)", "خط الجهاز — نوتو نسخ"};
        String[] keys = {"hafs", "amiri", "system"};
        String cur = Data.prefs(this).getString("font_quran", "hafs");
        // Maps the stored key to its list index: system gives 2, amiri gives 1, and anything else
        // gives 0.
        int sel = "system".equals(cur) ? 2 : "amiri".equals(cur) ? 1 : 0;
        new android.app.AlertDialog.Builder(this).setTitle("نوع خط المصحف")
                .setSingleChoiceItems(names, sel, (d, w) -> {
                    Data.prefs(this).edit().putString("font_quran", keys[w]).apply();
                    d.dismiss();
                    getWindow().getDecorView().post(this::recreate);
                }).show();
    }

    /** اختيار المدينة يدويًا وحفظ إحداثياتها */
    private void pickCity() {
        // Copies the key set into a list so that the index w passed by the dialog addresses the
        // same order used for the labels.
        java.util.List<String> names = new java.util.ArrayList<>(PrayerCalc.CITIES.keySet());
        new android.app.AlertDialog.Builder(this)
                .setTitle("اختر مدينتك")
                .setItems(names.toArray(new String[0]), (d, w) -> {
                    // Each CITIES value is a two-element array holding latitude, then longitude.
                    double[] ll = PrayerCalc.CITIES.get(names.get(w));
                    // Coordinates are stored as raw double bits in long prefs, so anything reading
                    // them must decode with Double.longBitsToDouble to get degrees back.
                    Data.prefs(this).edit().putString("city", names.get(w))
                            .putLong("lat", Double.doubleToRawLongBits(ll[0]))
                            .putLong("lng", Double.doubleToRawLongBits(ll[1]))
                            .putBoolean("auto_location", false)
                            .apply();
                    // Prayer alarms depend on location, so they are rescheduled before the page
                    // redraws.
                    PrayerScheduler.schedule(this);
                    rebuild();
                }).show();
    }

    /** اختيار وضع التوقيت الصيفي: تلقائي أو تشغيل أو إيقاف */
    private void pickDst() {
        String[] names = {"تلقائي — يتبع إعدادات الجهاز", "تشغيل — ساعة صيفية دائمًا (+1)",
                "إيقاف — بدون ساعة صيفية"};
        String[] keys = {"auto", "on", "off"};
        String cur = PrayerCalc.dstMode(this);
        // on gives 1, off gives 2, and anything else, including auto, gives 0.
        int sel = "on".equals(cur) ? 1 : "off".equals(cur) ? 2 : 0;
        new android.app.AlertDialog.Builder(this)
                .setTitle("التوقيت الصيفي")
                .setSingleChoiceItems(names, sel, (d, w) -> {
                    // setDstMode receives the key string, not the list index.
                    PrayerCalc.setDstMode(this, keys[w]);
                    // المواقيت اتغيّرت — نعيد جدولة تنبيهات الصلاة
                    PrayerScheduler.schedule(this);
                    d.dismiss();
                    getWindow().getDecorView().post(this::recreate);
                })
                .setNegativeButton("إلغاء", null).show();
    }

    private void pickMethod() {
        String[] names = new String[PrayerCalc.METHODS.length];
        // Column 0 of each METHODS entry is its display name. The stored method value is the row
        // index w, so choosing the third entry stores 2.
        for (int i = 0; i < names.length; i++) names[i] = PrayerCalc.METHODS[i][0];
        new android.app.AlertDialog.Builder(this)
                .setTitle("طريقة حساب المواقيت")
                .setItems(names, (d, w) -> {
                    Data.prefs(this).edit().putInt("method", w).apply();
                    // Prayer times change with the method, so prayer alarms are rescheduled before
                    // the redraw.
                    PrayerScheduler.schedule(this);
                    rebuild();
                })
                .show();
    }

    /** اختيار صوت الأذان العام */
    private void pickVoice() {
        String[] names = PrayerCalc.voiceNames(this);
        // Clamps the stored index, default 2, into the list bounds: with five names a stored 9
        // becomes 4, and an empty list yields 0.
        int cur = Math.max(0, Math.min(Data.prefs(this).getInt("adhan_voice", PrayerCalc.DEFAULT_VOICE), names.length - 1));
        VoicePicker.show(this, "صوت الأذان", names, cur, w -> {
            // adhan_voice_chosen marks that a voice was picked explicitly rather than left at its
            // default.
            Data.prefs(this).edit().putBoolean("adhan_voice_chosen", true).putInt("adhan_voice", w).apply();
            // Reschedules salawat only when it is enabled, so a disabled schedule stays off.
            if (Salawat.enabled(this)) SalawatScheduler.schedule(this);
            rebuild();
        });
    }

    private void fontSheet() {
        // The default of 22 matches the one build() displays.
        float cur = Data.prefs(this).getFloat("font_page", 22f);
        // شيت بمعاينة حيّة لحجم خط المصحف
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(C.BG);
        body.setPadding(C.dp(this, 16), C.dp(this, 14), C.dp(this, 16), C.dp(this, 12));

        body.addView(C.qtv(this, "حجم خط المصحف", 20, C.heading(), true),
                lp(2, 0, 2, 10));

        LinearLayout previewCard = new LinearLayout(this);
        previewCard.setBackground(C.cardBg(this));
        previewCard.setPadding(C.dp(this, 14), C.dp(this, 14), C.dp(this, 14), C.dp(this, 14));
        TextView preview = C.qtv(this,
                "\u0630\u064e\u0670\u0644\u0650\u0643\u064e \u0671\u0644\u0652\u0643\u0650\u062a\u064e\u0670\u0628\u064f \u0644\u064e\u0627 \u0631\u064e\u064a\u0652\u0628\u064e \u06db \u0641\u0650\u064a\u0647\u0650 \u06db \u0647\u064f\u062f\u064b\u0649 \u0644\u0651\u0650\u0644\u0652\u0645\u064f\u062a\u0651\u064e\u0642\u0650\u064a\u0646\u064e",
                cur, C.INK, false);
        // Adds 6dp of extra spacing plus a 1.6 line multiplier around the preview's vowel marks.
        preview.setLineSpacing(C.dp(this, 6), 1.6f);
        previewCard.addView(preview);
        body.addView(previewCard, lp(0, 0, 0, 12));

        TextView lbl = C.tv(this, "الحجم: " + (int) cur, 12, C.MUTED, Typeface.NORMAL);
        body.addView(lbl, lp(2, 0, 2, 2));
        SeekBar bar = new SeekBar(this);
        // The bar covers sizes 16 to 38 as progress 0 to 22 plus an offset of 16, so a stored 22
        // starts at progress 6.
        bar.setMax(22); bar.setProgress((int) cur - 16);
        body.addView(bar, lp(0, 0, 0, 8));
        // الرقم والمعاينة بيتحدّثوا مع السحب
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Reverses the offset, so progress 10 previews size 26. Only the preview and the
                // label change while dragging; nothing is saved yet.
                float v = p + 16;
                preview.setTextSize(v);
                lbl.setText("الحجم: " + (int) v);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });

        android.app.AlertDialog d = new android.app.AlertDialog.Builder(this)
                .setView(body)
                .setPositiveButton("حفظ", (dd, w) -> {
                    // Saves progress plus 16 as a float. Cancel leaves font_page untouched even
                    // after dragging.
                    Data.prefs(this).edit().putFloat("font_page", bar.getProgress() + 16f).apply();
                    rebuild();
                })
                .setNegativeButton("إلغاء", null).create();
        C.themeButtons(d);
        d.show();
        // The window background is set after show, and only when getWindow returns a window.
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawable(new ColorDrawable(C.BG));
    }

    /** هل الإشعارات مقفولة للتطبيق على الجهاز */
    private boolean notificationsBlocked() {
        try {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) getSystemService(
                            android.content.Context.NOTIFICATION_SERVICE);
            // Reports blocked only when the manager exists and says notifications are off. A
            // missing service or any error counts as not blocked.
            return nm != null && !nm.areNotificationsEnabled();
        } catch (Throwable t) { return false; }
    }

    /** اسم إصدار التطبيق من الحزمة، أو نص فارغ */
    private String versionName() {
        try {
            android.content.pm.PackageInfo pi = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            // versionName can be null in PackageInfo, so it is normalised to an empty string; a
            // lookup failure also yields an empty string.
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) { return ""; }
    }

    private void openNotificationSettings() {
        try {
            android.content.Intent it = new android.content.Intent(
                    android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            it.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(it);
        } catch (Throwable t) {
            openAppDetails();
        }
    }

    /** يفتح شاشة تفاصيل التطبيق في إعدادات النظام */
    private void openAppDetails() {
        try {
            startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + getPackageName())));
        } catch (Throwable ignored) {}
    }

    /** زر بإطار رفيع وخلفية شفافة */
    private TextView outlineButton(String label) {
        // Uses a transparent fill with a thin LINE stroke; the 100dp radius exceeds half the
        // button height, which gives fully rounded ends.
        TextView b = C.tv(this, label, 14, C.INK, Typeface.BOLD);
        android.graphics.drawable.GradientDrawable d =
                new android.graphics.drawable.GradientDrawable();
        d.setColor(Color.TRANSPARENT);
        d.setCornerRadius(C.dp(this, 100));
        // If dp(1) rounds down to 0, the stroke is still kept at least 1 pixel wide.
        d.setStroke(Math.max(1, C.dp(this, 1)), C.LINE);
        b.setBackground(d);
        b.setGravity(Gravity.CENTER);
        b.setPadding(C.dp(this, 14), C.dp(this, 11), C.dp(this, 14), C.dp(this, 11));
        return b;
    }

    /** عنوان فرعي صغير هادي داخل البطاقة */
    private TextView sectionLabel(String text) {
        // Uses a bold muted 12sp style with 6dp above and below to separate groups inside a card.
        TextView t = C.tv(this, text, 12, C.MUTED, Typeface.BOLD);
        t.setPadding(0, C.dp(this, 6), 0, C.dp(this, 6));
        return t;
    }

    /** أنواع التذكير التابعة لنفس المفتاح الرئيسي: الورد وحده، أو الصباح والمساء */
    private String[] kindsFor(String kind) {
        // Any kind other than ward, such as morning, evening or fast, maps to the morning and
        // evening pair.
        return "ward".equals(kind) ? new String[] {"ward"} : new String[] {"morning", "evening"};
    }

    private String masterKeyFor(String kind) {
        // ward has its own master key, and every other kind shares rem_master_adkar.
        return "ward".equals(kind) ? "rem_master_ward" : "rem_master_adkar";
    }

    /** حالة المفتاح الرئيسي المحفوظة (افتراضيًا مفعّل) */
    private boolean masterOn(String key) {
        // A missing key reads as on.
        return Data.prefs(this).getBoolean(key, true);
    }

    /** صف بمفتاح رئيسي بيشغّل أو يوقف كل التذكيرات التابعة له مرة واحدة */
    private LinearLayout masterSwitch(String title, String key, String[] kinds,
            String onSub, String offSub) {
        // Derives the shown state from the child reminders and writes it back, so the stored
        // master value matches what is drawn.
        boolean on = anyChildOn(kinds);
        Data.prefs(this).edit().putBoolean(key, on).apply();
        LinearLayout card = row(title, on ? onSub : offSub, null);
        View sw = switchView(on);
        card.removeViewAt(card.getChildCount() - 1);
        card.addView(sw);
        sw.setOnClickListener(v -> {
            // The next state is the opposite of whether any child is on: with morning on and
            // evening off, a press turns both off.
            boolean next = !anyChildOn(kinds);
            Data.prefs(this).edit().putBoolean(key, next).apply();
            for (String k : kinds) {
                // Each child is switched, then scheduled or cancelled so its alarm matches its
                // flag.
                Reminder.set(this, k, next);
                if (next) Reminder.schedule(this, k); else Reminder.cancel(this, k);
            }
            rebuild();
        });
        // الضغط على الصف كله بيضغط المفتاح
        card.setOnClickListener(v -> sw.performClick());
        return card;
    }

    /** وصف تذكير الصيام حسب تفعيله وحالة الإشعارات */
    private String fastSubtitle(boolean on, boolean blocked) {
        // Four cases. Blocked and on mentions the saved time. Blocked and off only asks for
        // notifications to be enabled. Unblocked and on shows the weekly days, the time and the
        // next occurrence. Unblocked and off shows the saved time.
        if (blocked) return on
                ? "مقفول — الإشعارات متوقفة، مش هيوصلك. المحفوظ "
                        + Reminder.timeLabel(this, "fast") + " — اضغط لتفعيلها"
                : "مقفول — الإشعارات متوقفة على الجهاز، مفيش تنبيه هيوصلك. اضغط لتفعيلها";
        return on
                ? "يعمل الأحد والأربعاء " + Reminder.timeLabel(this, "fast") + " — القادم "
                        + Reminder.nextLabel(this, "fast")
                : "متوقف — الوقت المحفوظ " + Reminder.timeLabel(this, "fast");
    }

    /** تنبيه إن الإشعارات مقفولة، مع زر يفتح إعداداتها */
    private void notificationsBlockedDialog() {
        // The positive button hands off to Reminder's settings opener, and the negative button
        // just dismisses.
        new android.app.AlertDialog.Builder(this)
                .setTitle("الإشعارات مقفولة")
                .setMessage("التذكير بيوصل كإشعار صامت، والإشعارات متوقفة على الجهاز دلوقتي. "
                        + "من غير ما تفعّلها مفيش تذكير هيوصلك، ولا الأذان. فعّلها وبعدين شغّل التذكير.")
                .setPositiveButton("افتح الإعدادات",
                        (d, w) -> Reminder.openNotificationSettings(this))
                .setNegativeButton("لاحقًا", null).show();
    }

    /** اختيار وقت تذكير الصيام وإعادة جدولته لو مفعّل */
    private void pickFastTime() {
        // The time is stored as minutes after midnight: 450 opens the picker at 7:30, and picking
        // 7:30 stores 7*60+30 = 450.
        int m = Reminder.minutes(this, "fast");
        new android.app.TimePickerDialog(this, (v, h, min) -> {
            Reminder.setTime(this, "fast", h * 60 + min);
            // Only an enabled reminder is rescheduled; a disabled one just keeps the new time for
            // later.
            if (Reminder.enabled(this, "fast")) Reminder.schedule(this, "fast");
            rebuild();
        }, m / 60, m % 60, false).show();
    }

    /** هل التطبيق مستثنى من توفير البطارية؟ */
    private boolean batteryOk() {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            // A missing PowerManager or any error counts as exempt, so permsLabel does not list
            // background work in that case.
            return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Throwable t) { return true; }
    }

    /** سطر الأذونات في الإعدادات: ملخص بالأذونات الناقصة بكلام واضح */
    private String permsLabel() {
        // Collects the missing items in a fixed order: notifications, exact alarms, background
        // work. They are joined into one line, or a single all-set message is shown when none are
        // missing.
        java.util.List<String> missing = new java.util.ArrayList<>();
        if (notificationsBlocked()) missing.add("الإشعارات");
        if (!SalawatScheduler.exactAllowed(this)) missing.add("المنبه الدقيق");
        if (!batteryOk()) missing.add("العمل في الخلفية");
        return missing.isEmpty() ? "كل حاجة مضبوطة — التذكير يصل في وقته"
                : "لسه محتاج: " + TextUtils.join("، ", missing);
    }

    /** هل في صلاة واحدة على الأقل مفعّل لها الأذان؟ */
    private boolean anyPrayerAdhan() {
        // Checks prayer indices 0 to 4 and stops at the first one with adhan enabled.
        for (int i = 0; i < 5; i++) if (PrayerCalc.adhanFor(this, i)) return true;
        return false;
    }

    /** عدد الصلوات المفعّل لها الأذان */
    private String adhanCount() {
        int n = 0;
        for (int i = 0; i < 5; i++) if (PrayerCalc.adhanFor(this, i)) n++;
        // C.num formats the count for display.
        return C.num(n);
    }

    /** ترتيب الصلاة → اسمها في NAMES: الترتيب 0 هو أول عنصر، والباقي بيتخطّى عنصرًا واحدًا */
    private String prayerName(int index) {
        // Worked example: index 0 reads NAMES[0], index 1 reads NAMES[2] and index 4 reads
        // NAMES[5], so NAMES needs at least six entries.
        return PrayerCalc.NAMES[index == 0 ? 0 : index + 1];
    }
    /**
     * Keeps the text before the first space followed by a parenthesis, so X (Y) gives X. A name
     * without that marker, or one starting with it, is kept whole.
     */
    private String shortVoice(int index) {
        String full = PrayerCalc.voiceName(this, index);
        int n = full.indexOf(" (");
        return n > 0 ? full.substring(0, n) : full;
    }

    /** اسم الصوت المختار لصلاة معينة — الصوت العام لو مفيش اختيار خاص بيها */
    private String voiceForLabel(int i) {
        // The per-prayer key adhan_voice_ plus the index falls back to the global adhan_voice,
        // which itself defaults to 2.
        int v = Data.prefs(this).getInt("adhan_voice_" + i,
                Data.prefs(this).getInt("adhan_voice", PrayerCalc.DEFAULT_VOICE));
        String full = PrayerCalc.voiceName(this, v);
        int n = full.indexOf(" (");
        return n > 0 ? full.substring(0, n) : full;
    }

    /** اختيار صوت أذان لصلاة معينة */
    private void pickPrayerVoice(int i) {
        String[] names = PrayerCalc.voiceNames(this);
        // Applies the same fallback as voiceForLabel, clamped into the list bounds before it
        // preselects an entry.
        int cur = Math.max(0, Math.min(Data.prefs(this).getInt("adhan_voice_" + i,
                Data.prefs(this).getInt("adhan_voice", PrayerCalc.DEFAULT_VOICE)), names.length - 1));
        VoicePicker.show(this, "صوت أذان " + prayerName(i), names, cur, w -> {
            // Only this prayer's key is written; the global voice and the other prayers stay
            // unchanged.
            Data.prefs(this).edit().putBoolean("adhan_voice_chosen", true)
                    .putInt("adhan_voice_" + i, w).apply();
            rebuild();
        });
    }

    private boolean anyChildOn(String[] keys) {
        // Returns true as soon as one key is enabled; an empty array gives false.
        for (String k : keys) if (Reminder.enabled(this, k)) return true;
        return false;
    }

    /** صف التذكير: مفتاح للتشغيل والإيقاف، والضغط على الصف نفسه بيفتح اختيار الوقت */
    private LinearLayout reminderRow(String key, String title) {
        // master affects only how the switch is drawn, while the click below acts on the
        // reminder's own flag.
        boolean master = masterOn(masterKeyFor(key));
        boolean on = Reminder.enabled(this, key);
        LinearLayout card = row(title,
                on ? "التنبيه الساعة " + Reminder.timeLabel(this, key) + " — اضغط لتغيير الوقت"
                        : "متوقف — الوقت المحفوظ " + Reminder.timeLabel(this, key),
                null);
        // المفتاح بيبان مفعّل بس لو التذكير والمفتاح الرئيسي الاتنين مفعّلين
        View sw = switchView(on && master);
        card.removeViewAt(card.getChildCount() - 1);
        card.addView(sw);
        // لما يتفعّل التذكير بيتجدول ويتفتح اختيار الوقت على طول
        sw.setOnClickListener(v -> {
            // Toggles the reminder's own flag, then recomputes the master from all sibling kinds
            // so the group switch stays consistent.
            boolean next = !Reminder.enabled(this, key);
            Reminder.set(this, key, next);
            Data.prefs(this).edit().putBoolean(masterKeyFor(key), anyChildOn(kindsFor(key))).apply();
            if (next) {
                Reminder.schedule(this, key);
                // build runs immediately rather than posted, and the time picker then opens over
                // the redrawn page.
                build();
                openTimePicker(key);
            } else {
                Reminder.cancel(this, key);
                build();
            }
        });
        // Tapping the row body only changes the time; the switch alone turns the reminder on or
        // off.
        card.setOnClickListener(v -> openTimePicker(key));
        // Registers the card so refreshRow can later rewrite its subtitle in place. A later row
        // with the same key replaces the entry.
        rowFor.put(key, card);
        return card;
    }

    /** اختيار وقت التذكير وإعادة جدولته لو مفعّل */
    private void openTimePicker(String key) {
        // Splits the stored minutes into hour and minute for the picker; false selects a 12-hour
        // clock.
        int m = Reminder.minutes(this, key);
        new android.app.TimePickerDialog(this, (v, h, min) -> {
            Reminder.setTime(this, key, h * 60 + min);
            // The new time takes effect at once only when the reminder is enabled; otherwise it is
            // kept for later.
            if (Reminder.enabled(this, key)) Reminder.schedule(this, key);
            rebuild();
        }, m / 60, m % 60, false).show();
    }

    /** يحدّث وصف صف التذكير مكانه من غير إعادة رسم الصفحة */
    private void refreshRow(android.content.DialogInterface dlg, String key, String title) {
        try {
            // Returns quietly if the row was never registered or has no subtitle. Child 1 is taken
            // as the subtitle TextView, and a failed cast is swallowed.
            LinearLayout row = rowFor.get(key);
            if (row == null || row.getChildCount() <= 1) return;
            ((TextView) row.getChildAt(1)).setText(Reminder.enabled(this, key)
                    ? "\u064a\u0639\u0645\u0644 \u064a\u0648\u0645\u064a\u064b\u0627 \u0627\u0644\u0633\u0627\u0639\u0629 " + Reminder.timeLabel(this, key)
                    : "متوقف — اضغط للتشغيل");
        } catch (Exception ignored) {
        }
    }

    /** ضبط تذكير واحد: تشغيل أو إيقاف، أو اختيار الوقت */
    private void pickReminder(String key, String title) {
        // on is captured when the dialog opens, so the first item toggles relative to that state.
        boolean on = Reminder.enabled(this, key);
        String[] items = {on ? "إيقاف التذكير" : "تشغيل التذكير", "اختيار الوقت"};
        new android.app.AlertDialog.Builder(this).setTitle(title)
                .setItems(items, (d, w) -> {
                    if (w == 0) {
                        Reminder.set(this, key, !on);
                        // Updates only this row's subtitle instead of redrawing the page.
                        refreshRow(d, key, title);
                        return;
                    }
                    int m = Reminder.minutes(this, key);
                    new android.app.TimePickerDialog(this, (v, h, min) -> {
                        Reminder.setTime(this, key, h * 60 + min);
                        // Picking a time also turns the reminder on if it was off.
                        if (!Reminder.enabled(this, key)) {
                            Reminder.set(this, key, true);
                        }
                    }, m / 60, m % 60, false).show();
                })
                .show();
    }

    /** زر اختبار التذكير — بيجدول تنبيه تجريبي ويوريك ساعته */
    private void testNotification() {
        // A return of 0 means scheduling failed; any other value is used as epoch milliseconds for
        // the message.
        long when = Reminder.testIn(this, 2);
        if (when == 0) {
            android.widget.Toast.makeText(this,
                    "تعذر جدولة التنبيه", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // The h:mm pattern with Locale.ROOT gives a 12-hour time with ASCII digits and no AM/PM
        // marker, such as 3:05.
        String at = new java.text.SimpleDateFormat("h:mm", java.util.Locale.ROOT)
                .format(new java.util.Date(when));
        android.widget.Toast.makeText(this,
                "هيوصلك تنبيه الساعة " + at + " — اقفل التطبيق واستنى",
                android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Answers true unconditionally to the base class's rebuild query.
     */
    @Override
    protected boolean canRebuild() {
        return true;
    }
}
