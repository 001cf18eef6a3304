/*
 * Builds a static "about" page in code, stacking cards into the container returned by page(): a
 * hero banner, a description, a note, a share button, and cards for the developer, contributors,
 * content sources and audio. Text comes from constants, with two exceptions: verses are read line
 * by line from bundled surah text files, and the version and package size are read from the
 * package manager. Outgoing actions go through intents: a share chooser, plain URL views, and a
 * messaging link that falls back through three launch attempts. An optional "focus" intent extra
 * scrolls the finished page to either the sources card or the developer card.
 */
package com.belnetor.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/** حول التطبيق. */
public class AboutActivity extends BaseActivity {
    /**
     * Shown in developerCard through naskh() with bold set, so it is drawn in the bold Amiri face
     * when that asset loads.
     */
    private static final String HADITH = "إِذَا مَاتَ ابْنُ آدَمَ انْقَطَعَ عَمَلُهُ إِلَّا مِنْ ثَلَاثٍ: "
            + "صَدَقَةٍ جَارِيَةٍ، أَوْ عِلْمٍ يُنْتَفَعُ بِهِ، أَوْ وَلَدٍ صَالِحٍ يَدْعُو لَهُ";

    /**
     * Builds the page after the base setup in super.onCreate has run.
     */
    @Override protected void onCreate(Bundle s) { super.onCreate(s); buildContent(); }

    @Override
    protected void buildContent() {
        // The scroll step at the end of this method uses the scrollView field, not this container.
        LinearLayout p = page("عن التطبيق");

        p.addView(heroCard(), lp(0, 0, 0, 12));
        p.addView(descriptionCard(), lp(0, 0, 0, 12));
        p.addView(noteCard(), lp(0, 0, 0, 12));

        // Sends text from Data.shareText() through a system chooser, so the user picks the target
        // app and nothing is tied to one app.
        TextView share = button("ساهم في الأجر", C.ACCENT, C.onGold());
        share.setGravity(Gravity.CENTER);
        share.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, shareText());
            startActivity(Intent.createChooser(i, "شارك التطبيق"));
        });
        p.addView(share, lp(0, 0, 0, 14));

        // These three cards are kept in locals, not built inline like the others, because the
        // focus step below needs their positions.
        View devCard = developerCard();
        LinearLayout contributors = contributorsCard();
        View sourcesCard = sourcesCard();
        p.addView(devCard, lp(0, 0, 0, 12));
        p.addView(contributors, lp(0, 0, 0, 12));
        p.addView(sourcesCard, lp(0, 0, 0, 12));
        // Added with default layout params and no bottom margin, since it is the last card.
        p.addView(audioCard());

        // Guarded because getIntent() is checked for null before the extra is read; when there is
        // no intent or no extra, no scrolling happens.
        String fid = getIntent() == null ? null : getIntent().getStringExtra("focus");
        // عند تمرير "focus" تُمرَّر الصفحة إلى بطاقة المصادر أو بطاقة المطور
        if (fid != null) {
            // Only the exact value "sources" picks the sources card; every other non-null value,
            // including an unknown one, scrolls to the developer card.
            final View focus = "sources".equals(fid) ? sourcesCard : devCard;
            // post() delays the scroll until after layout, since getTop() is still 0 before the
            // views are measured. The 12dp offset leaves a small gap above the card, and Math.max
            // stops a negative target: a card at top 8dp would give 8-12 = -4, which is clamped to
            // 0.
            if (scrollView != null)
                scrollView.post(() -> scrollView.smoothScrollTo(0, Math.max(0, focus.getTop() - C.dp(this, 12))));
        }
    }

    // شعار الهلال + عنوان «سَكِينة» وإهداء
    private LinearLayout heroCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(C.gradient(this));
        card.setElevation(C.dp(this, 3));
        card.setPadding(C.dp(this, 20), C.dp(this, 20), C.dp(this, 20), C.dp(this, 22));

        card.addView(new MainActivity.Crescent(this),
                new LinearLayout.LayoutParams(C.dp(this, 48), C.dp(this, 48)));

        // Colours are ARGB literals; the 0xFF alpha makes the title fully opaque, while the lines
        // below use 0xF2 and 0xB3 so they appear progressively fainter on the gradient.
        TextView title = C.qtv(this, "سَكِينَة", 40, 0xFFE3BC63, true);
        title.setTypeface(C.display(this));
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        title.setPadding(0, C.dp(this, 6), 0, 0);
        card.addView(title);

        TextView tag = C.qtv(this, "صدقة جارية عني وعن أبي وأمي وأخواتي، وجميع المسلمين أحياءً وأمواتًا.",
                14, 0xF2FFFFFF, false);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(0, C.dp(this, 10), 0, 0);
        card.addView(tag);

        TextView blessing = C.qtv(this, "يارب أدخلنا الجنة", 13, 0xB3FFFFFF, false);
        blessing.setGravity(Gravity.CENTER);
        blessing.setPadding(0, C.dp(this, 8), 0, 0);
        card.addView(blessing);
        return card;
    }

    // وصف التطبيق + المزايا + الإصدار والحجم
    private LinearLayout descriptionCard() {
        LinearLayout c = card();
        TextView desc = text("تطبيق «سَكِينَة» يجمع المصحف كاملًا بالرسم العثماني، والتفسير الميسر، والتلاوة، "
                + "والأذكار، والأحاديث، ومواقيت الصلاة والأذان، والقبلة، والسبحة، ووردًا يوميًا، وقصص الأنبياء، "
                + "وأدعية للمتوفين.", 15, C.INK, Typeface.NORMAL);
        desc.setGravity(Gravity.RIGHT); desc.setLineSpacing(0, 1.55f); c.addView(desc);
        TextView none = text("بدون إعلانات، وبدون جمع بيانات، وكل ما تحفظه يبقى على جهازك.", 13, C.MUTED, Typeface.NORMAL);
        none.setGravity(Gravity.RIGHT); none.setLineSpacing(0, 1.5f); none.setPadding(0, C.dp(this, 10), 0, 0); c.addView(none);
        // versionName() never returns null, so the label always has text after the prefix.
        TextView v = text("الإصدار " + versionName(), 12, C.MUTED, Typeface.NORMAL);
        v.setGravity(Gravity.RIGHT); v.setPadding(0, C.dp(this, 10), 0, 0); c.addView(v);
        // sizeMb() returns an empty string on failure, in which case this line shows the prefix
        // and unit with no number between them.
        TextView sz = text("الحجم " + sizeMb() + " ميجابايت", 12, C.MUTED, Typeface.NORMAL);
        sz.setGravity(Gravity.RIGHT); sz.setPadding(0, C.dp(this, 2), 0, 0); c.addView(sz);
        return c;
    }

    // ملاحظة: الأجر لله وحده
    private LinearLayout noteCard() {
        LinearLayout c = card();
        TextView t = text("ملاحظة", 14, C.heading(), Typeface.BOLD); t.setGravity(Gravity.RIGHT); c.addView(t);
        TextView body = text("الأجر والثواب إلى الله وحده، ولا يضمن التطبيق ثوابًا معينًا لأحد. نسأل الله أن ينفع به.",
                13, C.MUTED, Typeface.NORMAL);
        body.setGravity(Gravity.RIGHT); body.setLineSpacing(0, 1.5f); c.addView(body, lp(0, 8, 0, 0));
        return c;
    }

    private LinearLayout developerCard() {
        LinearLayout c = card();

        TextView label = text("المطور", 13, C.gold(), Typeface.BOLD); label.setGravity(Gravity.CENTER); c.addView(label);
        TextView name = text("سامر فؤاد القاضي (سامر)", 18, C.INK, Typeface.BOLD);
        name.setGravity(Gravity.CENTER); name.setPadding(0, C.dp(this, 2), 0, 0); c.addView(name);
        TextView honor = naskh("غَفَرَ اللَّهُ لَهُ وَلِوَالِدَيْهِ", 16, C.MUTED, false);
        honor.setGravity(Gravity.CENTER); honor.setPadding(0, C.dp(this, 4), 0, 0); c.addView(honor);

        // The U+200E left-to-right marks keep the Latin handle and its "@" in order inside
        // right-to-left Arabic text.
        TextView who = text("\u200e@dev_example\u200e", 14, C.MUTED, Typeface.NORMAL);
        who.setGravity(Gravity.CENTER);
        who.setPadding(0, C.dp(this, 4), 0, C.dp(this, 12)); c.addView(who);
        LinearLayout wa = iconButton(R.drawable.ic_chat, "تواصل على واتساب — \u200e@dev_example\u200e", C.SOFT, C.INK);
        // Goes through openWhatsApp rather than open() so that, when the first launch fails, the
        // app package and then a generic view are tried.
        wa.setOnClickListener(v -> openWhatsApp("https://wa.me/dev_example"));
        c.addView(wa, new LinearLayout.LayoutParams(-1, -2));

        TextView dedication = text("صدقة جارية عني وعن أبي وأمي وأخواتي، وجميع المسلمين أحياءً وأمواتًا.",
                14, C.INK, Typeface.BOLD);
        dedication.setGravity(Gravity.CENTER); dedication.setLineSpacing(0, 1.35f);
        dedication.setPadding(C.dp(this, 4), C.dp(this, 14), C.dp(this, 4), C.dp(this, 4)); c.addView(dedication);
        // Reads verse 24 of the bundled file "017"; the label passed alongside it is display text
        // only and is not used in the lookup.
        c.addView(ayah("017", 24, "الإسراء 24"), lp(0, 6, 0, 0));
        c.addView(ayah("014", 41, "إبراهيم 41"), lp(0, 10, 0, 0));
        TextView hadith = naskh(HADITH, 14, C.INK, true);
        hadith.setGravity(Gravity.CENTER); hadith.setLineSpacing(0, 1.5f);
        hadith.setPadding(C.dp(this, 2), C.dp(this, 12), C.dp(this, 2), 0);
        c.addView(hadith);
        TextView ref = text("رواه مسلم", 12, C.gold(), Typeface.BOLD); ref.setGravity(Gravity.CENTER);
        ref.setPadding(0, C.dp(this, 5), 0, 0); c.addView(ref);
        return c;
    }

    // المساهمون، كل شكر في سطر واحد
    private LinearLayout contributorsCard() {
        LinearLayout c = card();
        TextView label = text("المساهمون", 13, C.gold(), Typeface.BOLD); label.setGravity(Gravity.CENTER); c.addView(label);

        // setSingleLine keeps each thanks on one line, as the card's comment requires; text wider
        // than the card is cut off instead of wrapping.
        TextView o1 = text("شكرًا خالد منصور، ونسأل الله لوالده الرحمة والمغفرة", 12, C.INK, Typeface.BOLD);
        o1.setGravity(Gravity.CENTER); o1.setSingleLine(true); o1.setPadding(C.dp(this, 4), C.dp(this, 10), C.dp(this, 4), 0); c.addView(o1);

        TextView o2 = text("شكرًا طارق الحداد على صوت الأذان، غفر الله له ولوالديه", 12, C.INK, Typeface.BOLD);
        o2.setGravity(Gravity.CENTER); o2.setSingleLine(true); o2.setPadding(C.dp(this, 4), C.dp(this, 10), C.dp(this, 4), 0); c.addView(o2);

        return c;
    }

    // مصادر المحتوى الإسلامي
    private LinearLayout sourcesCard() {
        LinearLayout c = card();
        TextView label = text("مصادر المحتوى", 13, C.gold(), Typeface.BOLD); label.setGravity(Gravity.RIGHT); c.addView(label);
        // One TextView holds all entries, separated by "\n" and bullets, so adding a source means
        // editing this string only.
        TextView t = text(
                "• القرآن: الرسم العثماني كما يوزّعه AlQuran Cloud (api.alquran.cloud). يُعرض النص بدون "
                + "علامتَي الصفر المستدير والمستطيل، وهما علامتا ضبط لا حروف؛ أما الحروف والرسم فكما هما.\n"
                + "• التفسير: التفسير الميسر، من نفس الواجهة.\n"
                + "• الترجمة الإنجليزية: ترجمة محمد مارماديوك پيكثال (Mohammed Marmaduke William Pickthall)، "
                + "نصّها كما توزّعه Tanzil.net عبر واجهة api.alquran.cloud. تُعرض بجوار الآية العربية عند "
                + "تشغيلها من الإعدادات، ولا تُعرض إلزاميًا.\n"
                + "• التلاوات: خوادم mp3quran.net. التلاوة تحتاج إنترنت إلا السور المحمّلة.\n"
                + "• الأذكار: حصن المسلم، من مجموعة rn0x/hisn_almuslim_json، وكل ذكر معه تخريجه كما في الكتاب.\n"
                + "• الحديث: صحيح البخاري، من fawazahmed0/hadith-api (رخصة Unlicense)، وأسماء الكتب من AhmedBaset/hadith-json.\n"
                + "• قصص الأنبياء: قصص الأنبياء لابن كثير، نص من ويكي مصدر (ar.wikisource.org) برخصة CC BY-SA.\n"
                + "• مواقيت الصلاة: تُحسب على الجهاز بالمعادلات الفلكية، وهي المصدر المعروض ولها الأذان؛ ومعها "
                + "نسخة احتياطية لأسبوع من خدمة ألاذان أونلاين (api.aladhan.com) تُستخدم فقط لو تعذّر الحساب.\n"
                + "• الأصوات: أربعة أصوات أذان من تطبيق نور، وتذكير الصلاة على النبي تسجيل خاص.",
                12, C.MUTED, Typeface.NORMAL);
        t.setGravity(Gravity.RIGHT); t.setLineSpacing(0, 1.5f); c.addView(t, lp(0, 8, 0, 0));
        return c;
    }

    // آية من ملف السورة في الأصول مع مرجعها
    private LinearLayout ayah(String surahFile, int verse, String ref) {
        // Starts as an empty string, so any failure leaves a blank verse line with its reference
        // still shown. Verse numbers are 1-based: verse 24 reads index 23 and needs at least 24
        // lines. A verse of 0 gives index -1, which throws; that exception is swallowed by the
        // catch below, as is a missing asset.
        String txt = "";
        try { String[] l = Data.readAsset(this, "quran/" + surahFile + ".txt").split("\n"); if (verse - 1 < l.length) txt = l[verse - 1].trim(); }
        catch (Exception ignored) {}
        LinearLayout w = new LinearLayout(this); w.setOrientation(LinearLayout.VERTICAL);
        TextView t = text(txt, 15, C.INK, Typeface.NORMAL); t.setTypeface(C.mushaf(this)); t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 1.6f); w.addView(t);
        TextView r = text(ref, 11.5f, C.gold(), Typeface.BOLD); r.setGravity(Gravity.CENTER); r.setPadding(0, C.dp(this, 5), 0, 0); w.addView(r);
        return w;
    }

    private TextView naskh(String s, float sp, int color, boolean bold) {
        // The style is set first through text(), so if the Amiri asset fails to load the view
        // keeps that bold or normal style in the default face.
        TextView t = text(s, sp, color, bold ? Typeface.BOLD : Typeface.NORMAL);
        try { t.setTypeface(Typeface.createFromAsset(getAssets(), bold ? "fonts/Amiri-Bold.ttf" : "fonts/Amiri-Regular.ttf")); } catch (Exception ignored) {}
        return t;
    }

    /**
     * If no activity can handle the URL, a long toast shows the URL itself so the user can still
     * copy or read it.
     */
    private void open(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { Toast.makeText(this, url, Toast.LENGTH_LONG).show(); } }

    /** يفتح رابط واتساب بثلاث محاولات متدرّجة: الرابط مباشرة ← تطبيق واتساب ← أي متصفّح،
     *  وإن فشلت كلها تظهر رسالة بدل الإغلاق. */
    private void openWhatsApp(String directUrl) {
        // Each attempt is nested in the previous one's catch, so a later attempt runs only when
        // the one before it threw. Throwable is caught rather than just ActivityNotFoundException,
        // so any failure moves on to the next step.
        try {                                                      // أولاً: الرابط مباشرة
            Intent direct = new Intent(Intent.ACTION_VIEW, Uri.parse(directUrl));
            direct.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(direct);
        } catch (Throwable t1) {                                   // ثانياً: واتساب الرسمي مباشرة
            try {
                Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(directUrl));
                // Pins the same URL to the com.whatsapp package; if that package is not installed,
                // startActivity throws and control falls to the last attempt.
                app.setPackage("com.whatsapp");
                startActivity(app);
            } catch (Throwable t) {                               // أخيراً: المتصفّح
                // A plain VIEW intent with no category or package; if this also throws, the user
                // sees a short toast instead of a crash.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(directUrl))); }
                catch (Throwable t3) { Toast.makeText(this, "لا يوجد متصفح لفتح الرابط", Toast.LENGTH_SHORT).show(); }
            }
        }
    }

    /**
     * A direct pass-through, so the shared text is defined in Data and not on this page.
     */
    private String shareText() { return Data.shareText(); }

    private String versionName() {
        // Falls back to the hardcoded string both when versionName is null and when the package
        // lookup throws.
        try { String n = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
              return n != null ? n : "3.0"; } catch (Exception e) { return "3.0"; }
    }

    private String sizeMb() {
        try { PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
              // Measures the installed APK file at sourceDir and divides by 1048576 (2^20) to get
              // mebibytes: 5,242,880 bytes gives "5.0". Locale.ROOT keeps a dot and Western digits
              // whatever the device locale is.
              long b = new File(pi.applicationInfo.sourceDir).length();
              return String.format(Locale.ROOT, "%.1f", b / 1048576.0); }
        catch (Exception e) { return ""; }
    }

    /**
     * Always true; every view on this page is recreated from constants, assets and the intent
     * inside buildContent.
     */
    @Override
    protected boolean canRebuild() { return true; }

    // بطاقة مصادر الأصوات مع ذكر «تطبيق نور» مصدرًا
    private LinearLayout audioCard() {
        LinearLayout c = card();
        TextView label = text("الأصوات", 13, C.gold(), Typeface.BOLD); label.setGravity(Gravity.RIGHT); c.addView(label);
        // Each row is {label, body, url}; an empty url means the row gets no link line.
        String[][] rows = {
            {"أصوات الأذان",
             "أربعة من تطبيق نور (ويكيميديا كومنز): «أذان هادئ» لـ ExampleUser1 برخصة CC0، "
             + "وأذان المسجد النبوي لـ ExampleUser2 برخصة CC BY 3.0، و«أذان قصير» لـ ExampleUser3 برخصة CC0، "
             + "وأذان صباح فخري في الملك العام. وأذان الحرم المكي وأذان الشيخ عبد الباسط عبد الصمد "
             + "من مجموعة أذان المساجد على archive.org المعلنة في الملك العام",
             "https://commons.wikimedia.org"},
            {"تذكير الصلاة على النبي", "تسجيل صوتي خاص بصاحب التطبيق", ""},
        };
        for (String[] r : rows) {
            TextView t = text(r[0] + ": " + r[1], 12, C.MUTED, Typeface.NORMAL); t.setGravity(Gravity.RIGHT);
            t.setLineSpacing(C.dp(this, 2), 1.35f); c.addView(t);
            // The URL is copied into the local u so the click lambda captures a plain local
            // variable rather than an element of the loop array.
            if (r[2].length() > 0) { String u = r[2]; TextView l = text(u, 11, C.gold(), Typeface.NORMAL);
                                     l.setOnClickListener(v -> open(u)); c.addView(l); }
        }
        // التأكيد الصريح: ملفات الصوت مضمّنة داخل التطبيق، تعمل بلا إنترنت
        TextView offline = text("كل ملفات الصوت مضمّنة داخل التطبيق وتعمل بلا إنترنت.", 11, C.MUTED, Typeface.NORMAL);
        offline.setGravity(Gravity.RIGHT); offline.setPadding(0, C.dp(this, 8), 0, 0); c.addView(offline);
        return c;
    }
}
