/*
 * Builds the app's home screen and keeps its live parts current. The screen holds a hero card, a
 * next-prayer card with a countdown and six time cells, a five-prayer check-off card, a note box
 * and a grid of tiles that each open another screen. buildContent creates the views and stores the
 * prayer-related TextViews and rows in fields; refreshPrayer0 then computes today's times into
 * todayTimes and fills them. On every resume a one-second tick redraws the countdown and rebuilds
 * the day-dependent cards when Track.day() changes. The screen also shows update dialogs and a
 * timed confetti overlay when all five prayers are marked.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class MainActivity extends BaseActivity {

    /**
     * Created on the activity's thread, so the tick Runnable posted here runs on the UI thread and
     * may touch views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced with a new Runnable on each onResume and removed in onPause, so only one tick loop
     * runs while the screen is visible.
     */
    private Runnable tick;

    /**
     * Assigned inside prayerCard(); they point at the card currently attached, and are reassigned
     * when dayRolled rebuilds that card.
     */
    private TextView placeLine, bigTime, bigName, bigLeft, bigLeftUnit;
    /**
     * prayerCardView and salahCardView are kept so dayRolled can find their index in homeContent
     * and swap in fresh copies at the same position.
     */
    private LinearLayout prayerRow, homeContent, prayerCardView, salahCardView;
    private TextView prayerHint;
    private double[] todayTimes; // الأوقات الفعلية بعد التعديل
    private String builtDay;     // يوم بناء هذه البطاقات (لإعادة البناء عند تغيّره)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the whole view tree once at creation; the stored view fields are only non-null
        // after this call returns.
        buildContent();
    }

    @Override
    protected void buildContent() {
        // Runs before any card is built, so cards that read stored preferences see whatever
        // FastingDefault writes.
        FastingDefault.apply(this);

        LinearLayout root = page("سَكِينَة");

        homeContent = root;
        // Records the day the cards were built; the tick compares Track.day() against this to
        // detect midnight.
        builtDay = Track.day();
        root.addView(heroCard(), lp(0, 0, 0, 14));
        // prayerCard() must run before refreshPrayer(), because it creates prayerRow and the big
        // countdown TextViews that refreshPrayer0 fills.
        root.addView(prayerCardView = prayerCard(), lp(0, 0, 0, 14));
        root.addView(salahCardView = salahCard(), lp(0, 0, 0, 14));
        root.addView(noteBox(), lp(0, 0, 0, 14));

        root.addView(section("الأقسام"));

        GridLayout grid = new GridLayout(this);
        // Three columns on wide screens, two otherwise; each cell gets equal width through its
        // column weight in addCell.
        grid.setColumnCount(wide() ? 3 : 2);
        root.addView(grid);

        addCell(grid, R.drawable.ic_book, "المصحف", "604 صفحات وتفسير", MushafActivity.class);
        addCell(grid, R.drawable.ic_mosque, "الصلاة", "المواقيت والأذان", PrayerActivity.class);
        addCell(grid, R.drawable.ic_headphones, "إذاعة القرآن", "بث مباشر على مدار اليوم",
                RadioActivity.class);
        addCell(grid, R.drawable.ic_kaaba, "القبلة", "بوصلة نحو الكعبة", QiblaActivity.class);
        addCell(grid, R.drawable.ic_dua, "الأذكار", "حصن المسلم كامل", AdhkarActivity.class);
        addCell(grid, R.drawable.ic_book, "ركن الحفظ",
                "١١٤ سورة · تسميع وتكرار", HifzActivity.class);

        // The subtitle is built from Data.count, so the tile shows the current number of reciter
        // entries rather than a fixed figure.
        addCell(grid, R.drawable.ic_headphones, "السماع",
                Data.count(this, "reciters") + " قارئ", RecitersActivity.class);
        addCell(grid, R.drawable.ic_play, "المشغل", "اللي شغال دلوقتي", PlayerActivity.class);
        addCell(grid, R.drawable.ic_sun, "ورد اليوم", "آية ودعاء كل يوم", DailyActivity.class);
        addCell(grid, R.drawable.ic_beads, "السبحة", "عداد إلكتروني", TasbeehActivity.class);
        addCell(grid, R.drawable.ic_sun, "أسماء الله الحسنى", "مع بحث في الأسماء", AsmaaActivity.class);
        addCell(grid, R.drawable.ic_layers, "حاسبة الزكاة", "احسب زكاتك بنفسك", ZakatActivity.class);
        // فهرس الصدقة الجارية
        addCell(grid, R.drawable.ic_dua, "صدقة جارية", "عني وعن أبي وأمي وأخواتي", SadaqahActivity.class);
        // أقرب مسجد
        addCell(grid, R.drawable.ic_mosque, "أقرب مسجد", "في نطاق ٢٫٥ كم من مكانك", MosqueActivity.class);
        addCell(grid, R.drawable.ic_chat, "أحاديث", "صحيح البخاري", HadithActivity.class);
        addCell(grid, R.drawable.ic_book, "السيرة النبوية",
                Data.count(this, "seerah") + " بابًا بالترتيب", SeerahActivity.class);
        addCell(grid, R.drawable.ic_layers, "قصص الأنبياء",
                Data.count(this, "stories") + " قصة بالترتيب", StoriesActivity.class);
        addCell(grid, R.drawable.ic_dua, "الدعاء للمتوفى", "أدعية بأسانيدها", DuaActivity.class);
        addCell(grid, R.drawable.crescent_tile, "مواسم العبادة", "رمضان والجمعة", SeasonsActivity.class);

        addCell(grid, R.drawable.ic_book, "السور", "فهرس كل سور القرآن", QuranActivity.class);
        addCell(grid, R.drawable.ic_search, "البحث", "ابحث في الآيات", SearchActivity.class);
        addCell(grid, R.drawable.ic_bookmark, "المحفوظات",
                "ما حفظته للرجوع", SavedActivity.class);
        addCell(grid, R.drawable.ic_note, "ملاحظاتي", "دفتر خاص على جهازك", NotesActivity.class);
        addCell(grid, R.drawable.ic_beads, "إنجازاتي", "متابعة أعمالك", FollowActivity.class);
        addCell(grid, R.drawable.ic_check, "صلواتي", "إحصائيات صلاتك", SalahStatsActivity.class);
        addCell(grid, R.drawable.ic_bell, "تذكيرات", "الأذان والصلاة على النبي", RemindersHubActivity.class);
        addCell(grid, R.drawable.ic_download, "السور المنزّلة", "اللي سمعته على جهازك", DownloadsActivity.class);
        addCell(grid, R.drawable.ic_check, "الأذونات", "اللي التطبيق محتاجه", PermissionsActivity.class);

        // An empty subtitle makes addCell skip the subtitle TextView entirely, so this tile shows
        // only its icon and title.
        addCell(grid, R.drawable.ic_settings, "الإعدادات", "", SettingsActivity.class);
        // صفحة المطوّر
        addCell(grid, R.drawable.ic_launcher, "المُطوِّر", "من صنع التطبيق",
                () -> startActivity(new Intent(this, AboutActivity.class)
                        .putExtra("focus", "dev")));

        TextView tagline = C.tv(this, "مجاني تماماً • بدون إعلانات • بدون تتبع", 11, C.MUTED, Typeface.NORMAL);
        tagline.setGravity(Gravity.CENTER);
        root.addView(tagline, lp(0, 16, 0, 0));

        // Fills the prayer card right after construction; any exception is swallowed inside
        // refreshPrayer, so a failed calculation leaves the placeholder "--:--".
        refreshPrayer();
    }

    /** صورة الهلال متمركزة داخل مساحة العرض. */
    public static class Crescent extends View {
        /**
         * FILTER_BITMAP_FLAG smooths the bitmap when it is scaled into the square drawn in onDraw.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF dst = new RectF();
        /**
         * Decoded lazily on the first draw and then reused for every later frame.
         */
        private Bitmap bmp;
        public Crescent(Context c) { super(c); }
        public Crescent(Context c, float size) { super(c); }
        @Override protected void onDraw(Canvas canvas) {
            // Decoding happens at most once per view while it succeeds; if the resource fails to
            // decode, the second check skips drawing for that frame.
            if (bmp == null) bmp = BitmapFactory.decodeResource(getResources(), R.drawable.crescent_lit);
            if (bmp == null) return;
            // Uses 96% of the shorter side and centres the square; in the 33×33 dp box from
            // heroCard the bitmap covers about 31.7 dp with roughly 0.66 dp on each side.
            float side = Math.min(getWidth(), getHeight()) * 0.96f;
            float left = (getWidth() - side) * 0.5f;
            float top = (getHeight() - side) * 0.5f;
            dst.set(left, top, left + side, top + side);
            // Passing null as the source rect draws the whole bitmap scaled into dst.
            canvas.drawBitmap(bmp, null, dst, p);
        }
    }

    /**
     * Stacks the crescent, the title, the dedication and the closing line vertically in one
     * centred card, with a background that depends on C.dark.
     */
    private LinearLayout heroCard() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // كله في النص — الهلال فوق ثم الاسم ثم الإهداء ثم الدعاء.
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // الليلي: تدرّج. الفاتح: أبيض + إطار ناعم.
        if (C.dark) {
            box.setBackground(C.gradient(this));
        } else {
            GradientDrawable g = C.round(C.DAY_CARD, 22, this);
            // A 1 dp stroke gives the white light-mode card a visible edge on a light page, which
            // the dark-mode gradient does not need.
            g.setStroke(C.dp(this, 1), C.DAY_LINE);
            box.setBackground(g);
        }
        box.setElevation(C.dp(this, 2));
        box.setPadding(C.dp(this, 20), C.dp(this, 10), C.dp(this, 20), C.dp(this, 10));

        box.addView(new Crescent(this), new LinearLayout.LayoutParams(
                C.dp(this, 33), C.dp(this, 33)));

        // الاسم
        TextView en = C.qtv(this, "سَكِينَة", 26, C.heading(), true);
        en.setPadding(0, C.dp(this, 6), 0, 0);
        en.setGravity(Gravity.CENTER);
        box.addView(en);

        // الإهداء تحت الاسم
        TextView tag = C.qtv(this,
                "صدقة جارية عني وعن أبي وأمي وأخواتي، وجميع المسلمين أحياءً وأمواتًا.",
                13, C.INK, false);
        tag.setGravity(Gravity.CENTER);
        tag.setLineSpacing(0, 1.4f);
        tag.setPadding(0, C.dp(this, 4), 0, 0);
        box.addView(tag);

        // الدعاء عريض في الآخر
        TextView dua = C.qtv(this, "يارب أدخلنا الجنة", 17, C.heading(), true);
        dua.setGravity(Gravity.CENTER);
        dua.setPadding(0, C.dp(this, 6), 0, 0);
        box.addView(dua);

        return box;
    }

    /**
     * Builds an empty prayer card and stores its dynamic TextViews and prayerRow in fields;
     * nothing here computes times, which refreshPrayer0 and refreshCountdown fill in later.
     */
    private LinearLayout prayerCard() {
        LinearLayout card = card();

        // ── 1) الصلاة القادمة: الكارت كله يفتح صفحة الصلاة ──
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);

        // كولم المعلومة (يمين)
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.RIGHT);

        // Reads the saved city with a built-in default; refreshPrayer0 rewrites this same text on
        // each refresh so a changed city appears after resume.
        placeLine = C.tv(this, "الصلاة القادمة · " + Data.prefs(this).getString("city", "الزقازيق"), 12, C.MUTED, Typeface.NORMAL);
        placeLine.setGravity(Gravity.RIGHT);
        bigTime = C.tv(this, "--:--", 30, C.gold(), Typeface.BOLD);
        bigTime.setGravity(Gravity.RIGHT);
        bigName = C.tv(this, "", 13, C.MUTED, Typeface.NORMAL);
        bigName.setGravity(Gravity.RIGHT);

        left.addView(placeLine);
        left.addView(bigTime);
        left.addView(bigName);
        // Weights 2 and 1 split the hero row so the info column takes two thirds of the width and
        // the remaining-time column one third.
        hero.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));

        // كولم المدة الباقية (يسار)
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.CENTER);

        bigLeft = C.tv(this, "باقي", 12, C.MUTED, Typeface.NORMAL);
        bigLeft.setGravity(Gravity.CENTER);
        bigLeftUnit = C.tv(this, "", 18, C.gold(), Typeface.BOLD);
        bigLeftUnit.setGravity(Gravity.CENTER);

        right.addView(bigLeft);
        right.addView(bigLeftUnit);
        hero.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        card.addView(hero);
        // The click listener is on the whole card; cells inside prayerRow set their own listeners,
        // so tapping a cell edits that time instead of opening the prayer screen.
        card.setOnClickListener(view -> startActivity(new Intent(this, PrayerActivity.class)));

        // ── 2) شريط أوقات الصلوات الأفقي ──
        prayerRow = new LinearLayout(this);
        prayerRow.setOrientation(LinearLayout.HORIZONTAL);
        card.addView(prayerRow, lp(0, 14, 0, 0));

        prayerHint = C.tv(this, "اضغط على وقت أي صلاة تعدّله بنفسك", 10, C.MUTED, Typeface.NORMAL);
        prayerHint.setGravity(Gravity.CENTER);
        card.addView(prayerHint, lp(0, 8, 0, 0));

        return card;
    }

    /** كارت «صلوات اليوم» — الخمس مربّعات على صف واحد، والضغط على المربّع
     *  يعلّم/يلغي الصلاة فوراً. */
    private static final String[] SALAH_IDS = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
    private Celebration celebrating; // الاحتفال الحالي على الشاشة (لإزالته قبل بدء غيره)

    /**
     * Builds the five check-off cells for today from Track's stored state; each cell updates
     * itself and the score line in place when tapped, without rebuilding the card.
     */
    private LinearLayout salahCard() {
        LinearLayout card = card();
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(C.tv(this, "صلوات اليوم", 14, C.heading(), Typeface.BOLD),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Captured by every cell's click lambda so a toggle can refresh the "x of 5" line without
        // rebuilding the card.
        TextView score = C.tv(this, salahLine(), 12, C.MUTED, Typeface.NORMAL);
        head.addView(score);
        // الضغط على الرأس يفتح إحصائيات الصلاة
        head.setOnClickListener(v -> startActivity(new Intent(this, SalahStatsActivity.class)));
        card.addView(head);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 5; i++) {
            final String id = SALAH_IDS[i];
            // Maps cell positions to NAMES while skipping index 1: i=0→0, 1→2, 2→3, 3→4, 4→5,
            // matching the five obligatory-prayer indices used in nextIndex.
            final String label = PrayerCalc.NAMES[i == 0 ? 0 : i + 1]; // fajr,dhuhr,asr,maghrib,isha
            // Read once to pick the initial colours; the click handler reads the state again after
            // toggling rather than trusting this value.
            final boolean isDone = Track.hasSalah(this, id);

            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(C.round(isDone ? C.GREEN
                    : (C.dark ? 0xFF16283A : 0xFFF3F0E9), 14, this));
            cell.setPadding(0, C.dp(this, 10), 0, C.dp(this, 10));

            TextView name = C.tv(this, label, 11,
                    isDone ? 0xFFFFFFFF : C.INK, isDone ? Typeface.BOLD : Typeface.NORMAL);
            name.setGravity(Gravity.CENTER);
            TextView mark = C.tv(this, isDone ? "✓" : "—", 12,
                    isDone ? 0xFFFFFFFF : C.MUTED, Typeface.NORMAL);
            mark.setGravity(Gravity.CENTER);

            cell.addView(name);
            cell.addView(mark);
            cell.setOnClickListener(v -> {
                // Toggles first, then reads hasSalah back, so the UI always reflects what Track
                // actually stored.
                Track.toggleSalah(this, id);
                boolean now = Track.hasSalah(this, id);
                cell.setBackground(C.round(now ? C.GREEN
                        : (C.dark ? 0xFF16283A : 0xFFF3F0E9), 14, this));
                name.setTextColor(now ? 0xFFFFFFFF : C.INK);
                name.setTypeface(now ? C.uiBold(this) : C.ui(this));
                mark.setText(now ? "✓" : "—");
                mark.setTextColor(now ? 0xFFFFFFFF : C.MUTED);
                score.setText(salahLine());
                // لو اكتملت الخمس بهذه الضغطة (تعليم مش إلغاء) شغّل الاحتفال.
                boolean allDone = true;
                // Checks all five ids after every toggle; the result only triggers celebrate()
                // when this tap marked a prayer, so unmarking one and re-marking it celebrates
                // again.
                for (String s : SALAH_IDS) if (!Track.hasSalah(this, s)) allDone = false;
                if (allDone && now) celebrate();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(C.dp(this, 2), 0, C.dp(this, 2), 0);
            cell.setLayoutParams(lp);
            row.addView(cell);
        }
        card.addView(row, lp(0, 12, 0, 0));
        return card;
    }

    /** يشغّل الاحتفال فوق المحتوى: لو فيه واحد شغال بنشيله الأول، والجديد
     *  بيشيل نفسه لما يخلص. */
    private void celebrate() {
        // Guards against adding an overlay to an activity that is closing, for example when a
        // delayed tap lands during teardown.
        if (isFinishing() || isDestroyed()) return;
        // The overlay goes into the window's content frame rather than homeContent, so it covers
        // the whole screen regardless of scroll position.
        ViewGroup root = findViewById(android.R.id.content);
        // Only one celebration is kept on screen: the field is cleared before removal so the old
        // view's own done callback cannot clear the new one.
        if (celebrating != null) {
            Celebration stale = celebrating;
            celebrating = null;
            if (stale.getParent() instanceof ViewGroup) ((ViewGroup) stale.getParent()).removeView(stale);
        }
        Celebration c = new Celebration(this);
        celebrating = c;
        // Making the overlay non-clickable and non-focusable lets taps pass through to the cards
        // underneath while it plays.
        c.setClickable(false);
        c.setFocusable(false);
        // -1 is MATCH_PARENT for both dimensions, so the view fills the content frame and its
        // onDraw gets the full screen size.
        root.addView(c, new ViewGroup.LayoutParams(-1, -1));
        c.start(() -> {
            // Removes itself when finished; the identity check keeps the field intact if a newer
            // celebration has already replaced this one.
            if (c.getParent() instanceof ViewGroup) ((ViewGroup) c.getParent()).removeView(c);
            if (celebrating == c) celebrating = null;
        });
    }

    /**
     * Counts stored completions across SALAH_IDS; for example three marked prayers produce the
     * count 3 against the fixed total 5.
     */
    private String salahLine() {
        int done = 0;
        for (String id : SALAH_IDS) if (Track.hasSalah(this, id)) done++;
        return "صليت " + C.num(done) + " من " + C.ar(5);
    }

    /** ملاحظة عن مكان إعدادات التذكيرات + حديث فضل الصلاة على النبي. */
    private View noteBox() {
        // Reuses the common card background but overrides its padding with tighter 14/10 dp insets
        // for two short lines of text.
        LinearLayout box = card();
        box.setPadding(C.dp(this, 14), C.dp(this, 10), C.dp(this, 14), C.dp(this, 10));

        TextView note = C.tv(this,
                "تغيّر مدة تكرار ذكر الصلاة على النبي، وإعدادات التنبيهات والأذان، "
                + "من زر الجرس فوق على الشمال.", 11, C.MUTED, Typeface.NORMAL);
        note.setGravity(Gravity.RIGHT);
        note.setLineSpacing(0, 1.3f);
        box.addView(note, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView dhkr = C.tv(this,
                "متتعبش من الصلاة على النبي: «مَنْ صَلَّى عَلَيَّ وَاحِدَةً صَلَّى "
                + "اللَّهُ عَلَيْهِ عَشْرًا» — رواه مسلم",
                11, C.INK, Typeface.NORMAL);
        dhkr.setGravity(Gravity.RIGHT);
        dhkr.setLineSpacing(0, 1.3f);
        dhkr.setPadding(0, C.dp(this, 5), 0, 0);
        box.addView(dhkr, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /** كارت «متابعة القراءة» — بيظهر بس لو في قراءة مسجّلة.
     *  ضغطة «أكمل» بترجعه للصفحة/السورة اللي وقف عندها. */
    private View continueCard() {
        // Reads the last reading position; a page number takes priority over a surah number when
        // both are stored.
        SharedPreferences p = Data.prefs(this);
        int page = p.getInt("last_page", 0), surah = p.getInt("last_surah", 0);
        // Both keys default to 0, so a user who never opened a reader gets no card and the caller
        // receives null.
        if (page <= 0 && surah <= 0) return null; // لسه ما فتحش مصحف

        LinearLayout card = card();
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);

        // النصوص على اليمين + زر الإكمال على الشمال
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.RIGHT);
        text.addView(C.tv(this, "متابعة القراءة", 12, C.MUTED, Typeface.NORMAL));
        // With page > 0 the text names the page; otherwise surah is at least 1 here, and surah - 1
        // turns it into a zero-based list index.
        String where = page > 0 ? "المصحف — صفحة " + C.ar(page)
                : "سورة " + Data.surahs(this).get(surah - 1).plain;
        TextView t = C.tv(this, where, 16, C.INK, Typeface.BOLD);
        t.setPadding(0, C.dp(this, 4), 0, 0);
        text.addView(t);
        card.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView go = C.tv(this, "أكمل ‹", 14, C.gold(), Typeface.BOLD);
        go.setGravity(Gravity.CENTER);
        // A corner radius of 100 dp exceeds half the button height, which rounds the ends fully
        // into a pill shape.
        GradientDrawable pill = C.round(0, 100, this);
        pill.setStroke(C.dp(this, 1.2f), C.dark ? C.NIGHT_LINE : C.LINE);
        go.setBackground(pill);
        go.setPadding(C.dp(this, 18), C.dp(this, 9), C.dp(this, 18), C.dp(this, 9));
        // The lambda captures the page and surah values read when the card was built, so later
        // reading progress is not reflected until the card is rebuilt.
        go.setOnClickListener(v -> {
            if (page > 0) {
                Intent in = new Intent(this, MushafActivity.class);
                in.putExtra("page", page);
                startActivity(in);
            } else {
                Intent in = new Intent(this, SurahActivity.class);
                in.putExtra("surah", surah);
                startActivity(in);
            }
        });
        card.addView(go, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /** يفحص وجود تحديث: يضبط الجدولة، يعرض النتيجة المخزّنة فوراً، ثم يفحص
     *  في خيط خلفي ويعرض النتيجة الجديدة على خيط الواجهة. */
    private void checkUpdate() {
        // The background thread uses the application context rather than the activity itself.
        final Context app = getApplicationContext();
        // Each scheduling call sits in its own try so a failure in one still lets the other run
        // and the cached check proceed.
        try { UpdateCheck.schedule(this); } catch (Throwable ignored) {}
        try { UpdateCheck.scheduleJob(this); } catch (Throwable ignored) {}
        try {
            // Shows any stored result immediately, before the network check finishes; showUpdate's
            // code guard keeps the same version from appearing twice.
            UpdateCheck.Info cached = UpdateCheck.cached(this);
            if (cached != null) showUpdate(cached);
        } catch (Throwable ignored) {}
        new Thread(() -> {
            // newer() is called only for its effect; the result shown comes from cached() read
            // afterwards, so a failed check still shows whatever was stored before.
            try { UpdateCheck.newer(app); } catch (Throwable ignored) {}
            UpdateCheck.Info fresh;
            try {
                fresh = UpdateCheck.cached(app);
                if (fresh == null) return;
            } catch (Throwable ignored) {
                return;
            }
            // Dialogs must be shown on the UI thread; showUpdate also rechecks isFinishing, since
            // the activity may have closed while the thread ran.
            runOnUiThread(() -> { try { showUpdate(fresh); } catch (Throwable ignored) {} });
        }).start();
    }

    /**
     * Holds the last version code shown by this activity instance; it starts at 0 and is not
     * persisted, so a new instance can show the same version again.
     */
    private int shownUpdateCode = 0;
    /** يظهر الـ dialog فقط لو التحديث أجدد من المثبّت ولم يُعرض نفس الإصدار قبل كده. */
    private void showUpdate(UpdateCheck.Info info) {
        if (isFinishing() || isDestroyed()) return;
        // Compares integer version codes only; names are just for display.
        int mine = UpdateCheck.installedCode(this);
        // Example: installed code 12 and info.code 12 returns here; info.code 13 continues to the
        // dialog.
        if (info.code <= mine) return;            // مفيش جديد
        if (shownUpdateCode == info.code) return; // اتعرض قبل كده
        shownUpdateCode = info.code;
        // Optional parts are added only when non-empty: the name with a trailing space, and the
        // notes after a blank line.
        String msg = "النسخة اللي عندك: " + UpdateCheck.installedName(this)
                + " (" + mine + ")\n"
                + "النسخة الجديدة: " + (info.name.length() > 0 ? info.name + " " : "")
                + "(" + info.code + ")"
                + (info.notes.length() > 0 ? "\n\n" + info.notes : "");
        // The negative button has an empty handler; the builder's default button behaviour still
        // dismisses the dialog.
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("فيه تحديث جديد لسكينة")
                .setMessage(msg)
                .setNegativeButton("ليس الآن", (dd, w) -> {})
                .setPositiveButton("تحديث", (dd, w) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(UpdateCheck.target(info))));
                    } catch (Throwable ignored) {}
                })
                .create();
        // Styling is optional: if C.sheetDialog throws, the plain dialog is still shown.
        try { C.sheetDialog(d); } catch (Throwable ignored) {}
        d.show();
    }

    /**
     * Convenience overload that turns a target activity class into a Runnable starting it with a
     * plain Intent.
     */
    private void addCell(GridLayout grid, int iconRes, String title, String sub, Class<?> target) {
        addCell(grid, iconRes, title, sub, () -> startActivity(new Intent(this, target)));
    }

    /**
     * All tiles go through this method, so style and layout changes here apply to every grid cell
     * at once.
     */
    private void addCell(GridLayout grid, int iconRes, String title, String sub, Runnable action) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(C.dp(this, 8), C.dp(this, 16), C.dp(this, 8), C.dp(this, 14));
        // C.cardBg is read when the cell is created, so a theme change only shows after the grid
        // is rebuilt.
        cell.setBackground(C.cardBg(this));
        cell.setElevation(C.dp(this, 1));

        // شعار التطبيق وبلاطة الهلال صور جاهزة؛ الباقي أيقونة ملوّنة على مربّع.
        cell.addView(iconRes == R.drawable.ic_launcher || iconRes == R.drawable.crescent_tile
                ? C.tileArt(this, iconRes, C.SOFT)
                : C.tile(this, iconRes, C.gold(), C.SOFT));

        TextView name = C.tv(this, title, 15, C.INK, Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, C.dp(this, 8), 0, 0);
        cell.addView(name);

        if (sub != null && sub.length() > 0) {
            TextView subText = C.tv(this, sub, 11, C.MUTED, Typeface.NORMAL);
            subText.setGravity(Gravity.CENTER);
            subText.setPadding(0, C.dp(this, 2), 0, 0);
            cell.addView(subText);
        }

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Width 0 plus the column weight of 1f below makes GridLayout divide the free width
        // equally among the columns.
        params.width = 0;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // UNDEFINED lets GridLayout place cells automatically, left to right and row by row, in
        // the order addCell is called.
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(C.dp(this, 4), C.dp(this, 4), C.dp(this, 4), C.dp(this, 4));
        cell.setLayoutParams(params);
        // Every tile's action is a Runnable, so class targets and custom intents with extras share
        // the same click path.
        cell.setOnClickListener(v -> action.run());
        grid.addView(cell);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Theme is reapplied before refreshing, so cells rebuilt in refreshPrayer0 read the
        // current C.dark and colour values.
        C.theme(this);
        // Recomputes prayer times on each return, picking up changed location, method or manual
        // edits made on other screens.
        try { refreshPrayer(); } catch (Throwable ignore) {}
        // الجدولة في try مستقل: أي استثناء فيها لا يمنع checkUpdate().
        try { PrayerScheduler.schedule(this); } catch (Throwable ignore) {}
        // إعادة جدولة التذكيرات.
        Reminder.rescheduleAll(this);
        // Runs on every resume; repeated results for the same version are filtered by
        // shownUpdateCode.
        checkUpdate();

        // A fresh Runnable is created each resume; onPause removes it by reference, which stops
        // the loop because run() reposts itself.
        tick = new Runnable() {
            @Override
            public void run() {
                // لو تغيّر اليوم والتطبيق مفتوح (منتصف الليل)،
                // نبني البطاقات من جديد بالبيانات المتجدّدة.
                try {
                    // builtDay is compared as a string; any difference, not only a later day,
                    // triggers a rebuild of the day-dependent cards.
                    if (builtDay != null && !Track.day().equals(builtDay)) dayRolled();
                } catch (Throwable ignore) {}
                refreshCountdown();
                // Reposting at the end of each run keeps about a one-second cadence while the
                // screen is resumed; the countdown shows minutes, so small drift is invisible.
                handler.postDelayed(this, 1000);
            }
        };
        // Posted immediately so the countdown updates as soon as the screen appears rather than
        // one second later.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the tick would keep running and touching views while the activity is in the
        // background.
        handler.removeCallbacks(tick);
    }

    // ── الصلاة ──

    private void refreshPrayer() { try { refreshPrayer0(); } catch (Throwable ignore) {} }

    /**
     * Computes today's times and rebuilds the six-cell row; callers go through refreshPrayer,
     * which swallows any exception thrown here.
     */
    private void refreshPrayer0() {
        SharedPreferences prefs = Data.prefs(this);

        // الأوقات الأساسية + تعديل المستخدم، بترتيبها الزمني (resolve, adjusted, ordered).
        // todayTimes holds hours of the day as doubles (as compared with hour+minute/60 in
        // nextIndex), and its indices line up with PrayerCalc.NAMES.
        todayTimes = PrayerScheduler.times(this, Calendar.getInstance());
        if (placeLine != null) placeLine.setText("الصلاة القادمة · " + prefs.getString("city", "الزقازيق"));

        // الشريط الأفقي: الأوقات الست، والقادمة منها مميّزة بلونها.
        prayerRow.removeAllViews();
        // Computed once before the loop so exactly one cell is highlighted even if the clock
        // crosses a prayer time while the row is being built.
        int next = nextIndex();
        // Six cells, including index 1, which nextIndex never selects, so that cell is never
        // highlighted.
        for (int i = 0; i < 6; i++) {
            final int idx = i;
            boolean isNext = (i == next);

            // الحاوية
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            // الخلفية: الصلاة القادمة بلون مختلف عن الباقي
            cell.setBackground(C.round(isNext
                    ? (C.dark ? C.NIGHT_SOFT : C.SOFT)
                    : (C.dark ? 0xFF16283A : 0xFFF3F0E9), 14, this));
            cell.setPadding(0, C.dp(this, 10), 0, C.dp(this, 10));

            // الاسم (سطر منفصل)
            TextView name = C.tv(this, PrayerCalc.NAMES[i], 10,
                    isNext ? C.gold() : C.MUTED,
                    isNext ? Typeface.BOLD : Typeface.NORMAL);
            name.setGravity(Gravity.CENTER);
            // الوقت تحت
            String[] tt = PrayerCalc.fmt(todayTimes[i]).split(" ");
            TextView tv = C.tv(this, tt[0], 13,
                    isNext ? C.gold() : C.INK, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            // ص/م صغيرة
            TextView ap = C.tv(this, tt.length > 1 ? tt[1] : "", 10,
                    isNext ? C.gold() : C.MUTED, Typeface.NORMAL);
            ap.setGravity(Gravity.CENTER);

            cell.addView(name);
            cell.addView(tv);
            cell.addView(ap);
            // كل الـ 6 متساوية العرض + مسافة بينها.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(C.dp(this, 2), 0, C.dp(this, 2), 0);
            cell.setLayoutParams(lp);
            // ضغط على وقت أي صلاة → تعديل يدوي
            cell.setOnClickListener(v -> PrayerEdit.show(this, idx, this::refreshPrayer));
            prayerRow.addView(cell);
        }

        // Updates the big card at once instead of waiting up to a second for the next tick.
        refreshCountdown();
    }

    /** تغيّر اليوم: نعيد بناء البطاقات المعتمدة على بيانات اليوم
     *  (أوقات الصلاة + حالة الإنجاز). */
    private void dayRolled() {
        // Updated first, so the tick does not trigger a second rebuild while this one runs.
        builtDay = Track.day();
        // homeContent is null until buildContent has run.
        if (homeContent == null) return; // الصفحة لم تُبنَ بعد
        if (prayerCardView != null) {
            // Reinserts at the same index, so card order stays the same; if the card is no longer
            // a child, nothing is replaced.
            int i = homeContent.indexOfChild(prayerCardView);
            if (i >= 0) {
                homeContent.removeViewAt(i);
                // prayerCard() reassigns placeLine, bigTime and prayerRow, so refreshPrayer below
                // fills the new card, not the detached one.
                homeContent.addView(prayerCardView = prayerCard(), i, lp(0, 0, 0, 14));
            }
        }
        if (salahCardView != null) {
            int i = homeContent.indexOfChild(salahCardView);
            if (i >= 0) {
                homeContent.removeViewAt(i);
                homeContent.addView(salahCardView = salahCard(), i, lp(0, 0, 0, 14));
            }
        }
        // Must come after the swap, since refreshPrayer0 writes into whatever prayerRow currently
        // refers to.
        refreshPrayer(); // تعيد حساب الأوقات والكارت الكبير والشريط
    }

    /**
     * Returns the index of the first of the five prayers whose time is still ahead today, skipping
     * index 1 and NaN entries; 0 means Fajr even when it has already passed.
     */
    private int nextIndex() {
        if (todayTimes == null) return 0;
        Calendar now = Calendar.getInstance();
        // Current time as fractional hours; for example 13:30:36 gives 13 + 0.5 + 0.01 = 13.51.
        double t = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0 + now.get(Calendar.SECOND) / 3600.0;
        // الفجر، الظهر، العصر، المغرب، العشاء (بدون الشروق)
        for (int i : PrayerScheduler.TIME_INDEX) {
            // A NaN time, for instance when a time cannot be computed, is skipped instead of
            // blocking the search.
            if (!Double.isNaN(todayTimes[i]) && todayTimes[i] > t) {
                return i;
            }
        }
        // Returning 0 here is why refreshCountdown must check whether the target has already
        // passed and add a day.
        return 0; // بعد العشاء — بكرة الفجر
    }

    /**
     * Fills the big time, name and remaining-time labels from todayTimes and nextIndex; called
     * from refreshPrayer0 and from each tick.
     */
    private void refreshCountdown() {
        if (todayTimes == null) return;
        Calendar now = Calendar.getInstance();
        double t = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0 + now.get(Calendar.SECOND) / 3600.0;
        int next = nextIndex();
        // Today's value is reused for tomorrow's prayer; the next day's slightly different time is
        // not computed.
        double target = todayTimes[next];
        // لو وقت الصلاة الجاية فات النهارده، فهي بكرة: نضيف ٢٤ ساعة.
        boolean tomorrow = (target <= t);
        // Example: at 21.5 h with Fajr at 4.25 h, tomorrow is true, end = 28.25 and diff = 6.75.
        double end = tomorrow ? 24.0 + target : target;
        double diff = end - t;
        // Both parts are truncated, so 6.75 gives h = 6 and m = 45, while 0.999 h shows as 59
        // minutes rather than rounding up to an hour.
        int h = (int) diff;
        int m = (int) ((diff - h) * 60);

        // الكارت الكبير: وقت الصلاة واسمها.
        if (bigTime != null) bigTime.setText(PrayerCalc.fmt(target));
        // The "tomorrow" suffix appears only after the last prayer, when nextIndex has wrapped
        // back to index 0.
        if (bigName != null) bigName.setText(PrayerCalc.NAMES[next] + (tomorrow ? " غداً" : ""));
        // المدة الباقية ("٩ س ٤٥ د" أو "١٥ د").
        if (bigLeftUnit != null) bigLeftUnit.setText(h > 0
                ? C.ar(h) + " س " + C.ar(m) + " د"
                : C.ar(m) + " د");
    }

    @Override
    protected boolean canRebuild() {
        return true;
    }

    /** احتفال — 90 قصاصة تمطر من فوق + 50 قصاصة تنفجر من نقطة في النص
     *  + إيموجي يكبر في النص، لمدة ٢٠٠٠ مللي ثانية ثم يختفي لوحده. البيانات
     *  تُولَّد عشوائياً مرّة في البداية والرسم بعدها حساب بالوقت المنقضي.
     */
    static class Celebration extends View {
        /**
         * Total animation length; both the confetti and the emoji fade during its last 300 ms.
         */
        private static final long LIFE_MS = 2000;
        /**
         * The emoji grows from 0.75 to full scale over this period.
         */
        private static final long POP_MS = 120;   // مدة تكبير الإيموجي
        /**
         * Burst pieces stay at the burst point until this delay passes, because bt is clamped at
         * zero.
         */
        private static final long BURST_MS = 140; // تأخير بداية الانفجار
        private static final int RAIN = 90, BURST = 50;
        private static final int[] BURST_COLOURS = {
            0xFFC25B4A, 0xFFD9A441, 0xFF7A9E7E, 0xFF4E6E8E,
            0xFF8E5A7A, 0xFFE8C87A,
        };
        private final Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint emoji = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Each entry is a six-float array described in start(); the list is filled once per start
         * and read on every frame.
         */
        private final List<float[]> bits = new ArrayList<>();
        private final Random rnd = new Random();
        /**
         * Wall-clock start of the animation; every frame position is derived from now minus start,
         * so dropped frames do not slow the motion.
         */
        private long start;
        private Runnable done;
        /**
         * Set when the view is detached so that a frame already scheduled does not draw or repost.
         */
        private boolean stopped;

        /**
         * The emoji size is converted from 72 sp, so it follows the user's font scale.
         */
        Celebration(Context ctx) {
            super(ctx);
            emoji.setTextAlign(Paint.Align.CENTER);
            emoji.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 72,
                    getResources().getDisplayMetrics()));
            emoji.setTypeface(Typeface.DEFAULT);
        }

        /**
         * Resets state and builds 140 pieces (90 rain, 50 burst); calling it again on the same
         * view restarts the timing and replaces the pieces.
         */
        void start(Runnable onDone) {
            this.done = onDone;
            this.stopped = false;
            // Uses currentTimeMillis, the same clock that onDraw reads, so elapsed time starts at
            // zero.
            this.start = System.currentTimeMillis();
            bits.clear();
            // كل قصاصة: {النوع، x أو سرعة x، y أو سرعة y، سرعة السقوط، الزاوية، الحجم}
            for (int i = 0; i < RAIN; i++) { // [0] مطر
                // Rain: x is a width fraction in [0,1), y starts between one screen height above
                // the top and the top edge, fall speed is 0.55–1.0 heights per second, plus a
                // random angle and a size factor of 0.6–1.4.
                bits.add(new float[]{0, rnd.nextFloat(), -rnd.nextFloat(),
                        0.55f + rnd.nextFloat() * 0.45f, rnd.nextFloat() * 360f,
                        0.6f + rnd.nextFloat() * 0.8f});
            }
            for (int i = 0; i < BURST; i++) { // [1] انفجار من النقطة
                // A random direction over the full circle, so burst pieces spread evenly around
                // the centre.
                double a = rnd.nextDouble() * Math.PI * 2;
                // Speed 0.22–0.77 screen widths or heights per second, split into x and y parts by
                // the cosine and sine of the angle.
                float v = 0.22f + rnd.nextFloat() * 0.55f;
                // Burst entries store velocity in slots 1 and 2 instead of positions, and slot 3
                // is unused; onDraw tells the two kinds apart by slot 0.
                bits.add(new float[]{1, (float) Math.cos(a) * v, (float) Math.sin(a) * v, 0,
                        rnd.nextFloat() * 360f, 0.6f + rnd.nextFloat() * 0.8f});
            }
            // Starts the frame loop; each onDraw schedules the next frame until the lifetime ends.
            postInvalidateOnAnimation();
        }

        /**
         * Runs when the view leaves the window, either from its own callback or when celebrate()
         * replaces it.
         */
        @Override protected void onDetachedFromWindow() {
            stopped = true;
            done = null;
            bits.clear(); // نحرّر القصاصات فور إزالة الـ View
            super.onDetachedFromWindow();
        }

        /**
         * Draws one frame purely from elapsed time: piece positions, fade alpha and emoji scale
         * are all computed from t.
         */
        @Override protected void onDraw(Canvas c) {
            // After detach nothing is drawn or reposted, which ends the animation loop.
            if (stopped) return;
            long now = System.currentTimeMillis();
            // Elapsed milliseconds since start(); this single value drives the whole frame.
            long t = now - start;
            final float w = getWidth(), h = getHeight();
            // The burst and the emoji share a point at the horizontal centre and 42% down the
            // view.
            final float cx = w / 2f, cy = h * 0.42f; // نقطة الانفجار
            final float time = t / 1000f;            // بالثواني
            // Burst time in seconds after the 140 ms delay; for example at t = 640 ms bt = 0.5.
            float bt = Math.max(0, t - BURST_MS) / 1000f;
            // شفافية كاملة لأغلب العمر، ثم تبهت خلال آخر ٣٠٠ مللي.
            int a = t > LIFE_MS - 300 ? (int) Math.max(0, 255 * (LIFE_MS - t) / 300f) : 255;
            // Alpha a is computed once per frame and applied to every piece, so all the confetti
            // fades together; for example at t = 1850 ms a = 255 × 150 / 300 ≈ 127.
            for (float[] q : bits) {
                float x, y;
                if (q[0] == 0f) { // مطر عمودي بانجراف جانبي خفيف
                    // The sine term gives each piece its own sideways sway of up to 12 px,
                    // phase-shifted by its angle so the pieces do not move in step.
                    x = q[1] * w + (float) Math.sin(time * 3.1f + q[4]) * 12f;
                    // Linear fall: a piece starting at -0.5 h with speed 0.8 reaches 0.3 h after
                    // one second.
                    y = (q[2] + q[3] * time) * h;
                } else {          // انفجار ثم سقوط بالجاذبية
                    x = cx + q[1] * w * bt;
                    // Constant velocity plus a 0.45·h·bt² gravity term; a piece with zero y
                    // velocity drops 0.45 h below the centre after one second of burst time.
                    y = cy + q[2] * h * bt + 0.45f * h * bt * bt;
                }
                // Pieces more than 30 px outside the view are skipped, which leaves a margin so
                // rotated pieces near the edge are not clipped early.
                if (x < -30 || x > w + 30 || y < -30 || y > h + 30) continue; // برّا الشاشة
                int col;
                if (q[0] == 0f) {
                    // The random angle doubles as a colour picker: its remainder mod 3 selects one
                    // of three rain colours, for example 200.5 gives 2.5, the third colour.
                    float r = q[4] % 3f;
                    col = r < 1f ? 0xFFE3BC63 : (r < 2f ? 0xFFC9A227 : 0xFFF6DFA0);
                } else {
                    // Truncates the angle to an integer before taking the remainder, so angles
                    // from 0 to 359 cycle through the six burst colours.
                    col = BURST_COLOURS[(int) q[4] % BURST_COLOURS.length];
                }
                // Replaces the colour's own alpha byte with the frame's fade alpha.
                paper.setColor((a << 24) | (col & 0xFFFFFF));
                c.save();
                // Each piece spins at 160 degrees per second from its own starting angle, rotating
                // around its own centre.
                c.rotate(q[4] + 160 * time, x, y);
                // Piece size is 5 × 9 dp scaled by the size factor, so pieces range from about 3 ×
                // 5.4 dp to 7 × 12.6 dp.
                float pw = C.dp(getContext(), 5f) * q[5];
                float pl = C.dp(getContext(), 9f) * q[5];
                c.drawRect(x - pw / 2, y - pl / 2, x + pw / 2, y + pl / 2, paper);
                c.restore();
            }
            // الإيموجي: يكبر في أول POP_MS ثم يبهت مع الباقي في الآخر.
            if (t < LIFE_MS) {
                // pt runs from 0 to 1 over the first 120 ms and then stays at 1, driving both the
                // emoji's scale and its fade-in.
                float pt = Math.min(1f, t / (float) POP_MS);
                float scale = 0.75f + 0.25f * pt;
                // The emoji fades in with pt, stays opaque, then fades out over the last 300 ms on
                // the same curve as the confetti.
                int alpha = (int) (t > LIFE_MS - 300 ? Math.max(0, 255 * (LIFE_MS - t) / 300f) : 255 * Math.min(1f, pt));
                c.save();
                c.scale(scale, scale, cx, cy);
                emoji.setAlpha(alpha);
                // The baseline is lowered by 35% of the text size relative to cy, so the glyph
                // sits near the burst point and not above it.
                c.drawText("🎉", cx, cy + emoji.getTextSize() * 0.35f, emoji);
                c.restore();
            }
            // Keeps requesting frames until the lifetime ends, then runs the finish callback once.
            if (t < LIFE_MS) {
                postInvalidateOnAnimation();
            } else if (done != null) {
                // done is cleared before posting, so later draws after the lifetime ends cannot
                // post the callback a second time.
                Runnable d = done;
                done = null;
                post(d); // post مش run: إزالة الـ View من جوّا onDraw غير آمنة
            }
        }
    }
}
