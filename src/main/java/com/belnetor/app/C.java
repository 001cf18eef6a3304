/*
 * Holds the app's shared look: two fixed color palettes, mutable static fields holding the active
 * palette, size scales, cached typefaces, and factory methods that build styled views and
 * drawables. day() or night(), usually chosen through theme(c) from the dark preference, must run
 * before any view is built. Every helper reads BG, CARD, INK and the rest at the moment it is
 * called and bakes those values into the view or drawable. Typefaces load lazily from assets into
 * static caches shared by all activities, each falling back to another face if its file cannot be
 * read. Dialog helpers recolor buttons only once the dialog is shown.
 */
package com.belnetor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** أدوات التصميم المشتركة: الألوان والمقاسات والخطوط وعناصر الواجهة الجاهزة.
 *
 * المقياس: المسافة 4/8/12/16/24 والخطوط 11.5/14/16/21/30.
 */
public class C {

    /* ألوان لوحة النهار ولوحة الليل. */
    public static final int DAY_BG = 0xFFF7F5F0, DAY_CARD = 0xFFFFFFFF;
    public static final int DAY_PRIMARY = 0xFF16233A, DAY_PRIMARY2 = 0xFF22334F, DAY_ACCENT = 0xFFC9A227;
    public static final int DAY_INK = 0xFF1A2230, DAY_MUTED = 0xFF5B6270, DAY_GOLD_TEXT = 0xFF7A5A16;
    public static final int DAY_SOFT = 0xFFEFEAE0, DAY_LINE = 0xFFE5DFD3;
    public static final int NIGHT_BG = 0xFF0A1622, NIGHT_CARD = 0xFF101F2D, NIGHT_ACCENT = 0xFFC9A227;
    public static final int NIGHT_ACCENT_BRIGHT = 0xFFD4A84A;
    public static final int NIGHT_INK = 0xFFF5F7FA, NIGHT_MUTED = 0xFF93A0AC;
    public static final int NIGHT_PRIMARY = 0xFF101F2D, NIGHT_PRIMARY2 = 0xFF1B2C3F;
    public static final int NIGHT_LINE = 0xFF1E2E3F, NIGHT_SOFT = 0xFF273747;

    /* ألوان الأدوار. */
    public static final int ROLE_TITLE = 0xFFFFFFFF, ROLE_HEADING = 0xFFE9C46A, ROLE_CHROME = 0xFF0E1B2A;
    public static final int ROLE_ACTION = 0xFF2E7D4F, ROLE_ORNAMENT = 0xFFB48A2F, ROLE_BODY = 0xFFE6EDF5;
    public static final int ROLE_MUTED = 0xFF9FB0C3, ROLE_DANGER = 0xFFB3452F, ROLE_SURFACE = 0xFF16283A;
    public static final int ROLE_PAPER = 0xFFFBF6E9, ROLE_PAPER_INK = 0xFF1C1C1C;
    public static final int ROLE_PAPER_MUTED = 0xFF8A7F66, ROLE_PAPER_LINE = 0xFFE0CD9A;

    /* ألوان ثابتة لا تتبع السمة. */
    public static final int GREEN = 0xFF2E7D4F, RED = 0xFFC62828;

    /**
     * These fields hold the active palette, copied from the DAY_ or NIGHT_ constants by day() and
     * night(). Views already built keep the colors they were given and need rebuilding after a
     * switch.
     */
    public static int BG, CARD, PRIMARY, PRIMARY2, ACCENT, INK, MUTED, LINE, SOFT;
    public static boolean dark;

    static {
        // Starts in the day palette so the fields hold real colors even before theme is first
        // called.
        day();
    }

    public static void day() {
        BG = DAY_BG; CARD = DAY_CARD; PRIMARY = DAY_PRIMARY; PRIMARY2 = DAY_PRIMARY2;
        ACCENT = DAY_ACCENT; INK = DAY_INK; MUTED = DAY_MUTED;
        LINE = DAY_LINE; SOFT = DAY_SOFT; dark = false;
    }
    public static void night() {
        BG = NIGHT_BG; CARD = NIGHT_CARD; PRIMARY = NIGHT_PRIMARY; PRIMARY2 = NIGHT_PRIMARY2;
        ACCENT = NIGHT_ACCENT; INK = NIGHT_INK; MUTED = NIGHT_MUTED; LINE = NIGHT_LINE; SOFT = NIGHT_SOFT; dark = true;
    }
    /** يختار اللوحة من الإعداد. */
    public static void theme(Context c) {
        // A missing dark key means day.
        if (Data.prefs(c).getBoolean("dark", false)) night(); else day();
    }

    /** مقياس المسافات (dp). */
    public static final int SPACE_XS = 4, SPACE_S = 8, SPACE_M = 12, SPACE_L = 16, SPACE_XL = 24;
    /** أنصاف الأقطار (dp). */
    public static final int RADIUS_S = 10, RADIUS_M = 14, RADIUS_L = 18, RADIUS_XL = 22;
    /** مقاس الأيقونة داخل البلاطة ومقاس البلاطة (dp). */
    public static final int ICON_IN_TILE = 20, TILE = 40;
    /** مقاسات الخطوط (sp): العناوين الرئيسية 30 والشاشة 21 والأقسام 16 والأصل 14 والتعليق 11.5. */
    public static final float T_DISPLAY = 30, T_TITLE = 21, T_SUBTITLE = 16, T_BODY = 14, T_CAPTION = 11.5f;
    /** ارتفاع موحّد لعناصر التحكم (dp). */
    public static final int CONTROL_H = 44;

    public static int dp(Context c, float v) {
        // Converts dp to pixels and rounds to nearest: at density 2.75, 8dp gives 22.0 + 0.5,
        // truncated to 22 px, and 0.8dp gives 2.2 + 0.5 = 2.7, truncated to 2 px.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** مستطيل بأركان مستديرة بلون واحد. */
    public static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** خلفية بطاقة قياسية: لون البطاقة + حدّ رقيق بلون الخط + ركن 20. */
    public static GradientDrawable cardBg(Context c) {
        GradientDrawable g = round(CARD, 20, c);
        g.setStroke(dp(c, 1), LINE);
        return g;
    }

    /** لون النص فوق الذهبي. */
    public static int onGold() {
        // In night mode a fixed color is returned instead of the night INK; in day mode it is just
        // INK.
        return dark ? 0xFF14202F : INK;
    }

    /** حوار بألوان ثابتة فاتحة: نص داكن وأزرار ذهبية. */
    public static void sheetDialog(AlertDialog d) {
        // The message, title and buttons are looked up inside the show listener because
        // AlertDialog buttons exist only after show. The listener replaces any earlier one, so
        // calling this and themeButtons on the same dialog keeps only the last call's effect. Day
        // colors are used whatever the current mode.
        d.setOnShowListener(di -> {
            TextView msg = (TextView) d.findViewById(android.R.id.message);
            if (msg != null) msg.setTextColor(DAY_INK);
            // getIdentifier returns 0 when the platform has no alertTitle id, and then the title
            // is left as is.
            int titleId = d.getContext().getResources().getIdentifier("alertTitle", "id", "android");
            if (titleId != 0) {
                TextView title = (TextView) d.findViewById(titleId);
                if (title != null) title.setTextColor(DAY_INK);
            }
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                Button b = d.getButton(which[i]);
                if (b != null) b.setTextColor(DAY_GOLD_TEXT);
            }
        });
    }

    /** يلوّن أزرار الحوار حسب السمة. */
    public static void themeButtons(AlertDialog d) {
        d.setOnShowListener(di -> {
            // dark is read when the dialog is shown, not when this method is called.
            int color = dark ? ACCENT : DAY_GOLD_TEXT;
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                Button b = d.getButton(which[i]);
                if (b != null) b.setTextColor(color);
            }
        });
    }

    public static int hint() {
        return dark ? 0xFFB7C4D1 : MUTED;
    }

    /** ألوان نص حقل الإدخال وتلميحه. */
    public static void field(EditText e) {
        e.setTextColor(INK);
        e.setHintTextColor(hint());
    }

    public static int good() {
        return dark ? 0xFF6FBF8F : GREEN;
    }

    public static int barMuted() {
        return dark ? 0xFFB9C4CF : MUTED;
    }

    public static int gold() {
        return dark ? ACCENT : DAY_GOLD_TEXT;
    }

    public static int heading() {
        return dark ? ACCENT : DAY_GOLD_TEXT;
    }

    /** خط فاصل رفيع بلون ACCENT بعرض كامل. */
    public static View hairline(Context c) {
        View v = new View(c);
        v.setBackgroundColor(ACCENT);
        // The max keeps the line at least one pixel tall on screens whose density would round
        // 0.8dp down to zero.
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(c, 0.8f))));
        return v;
    }

    /** خلفية حقل إدخال: لون البطاقة + حدّ رقيق + ركن 14. */
    public static GradientDrawable fieldBg(Context c) {
        GradientDrawable g = round(CARD, 14, c);
        g.setStroke(dp(c, 1), LINE);
        return g;
    }

    /** كبسولة مستديرة بالكامل. */
    public static GradientDrawable pill(Context c, int color) {
        // A 100dp radius is far above half of control heights such as CONTROL_H 44dp, so both ends
        // draw as semicircles.
        return round(color, 100, c);
    }

    /** خلفية الهيدر المتدرجة من PRIMARY إلى PRIMARY2. */
    public static GradientDrawable gradient(Context c) {
        // Colors are taken from PRIMARY and PRIMARY2 at call time, so the header follows whichever
        // palette is active then.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{PRIMARY, PRIMARY2});
        g.setCornerRadius(dp(c, RADIUS_XL));
        return g;
    }

    /* ===== الخطوط ===== */
    private static Typeface uiReg, uiBold, displayFace, quranReg, quranBold, mushafReg;
    /**
     * Together with the null checks in quran and mushaf, these record which preference value the
     * cached face was built for, so a changed setting triggers a reload.
     */
    private static String quranChoice = "amiri";   // آخر اختيار محمّل لخط القارئ
    private static String mushafChoice = "hafs";   // آخر اختيار محمّل لخط المصحف

    public static Typeface ui(Context c) {
        // Loaded once and reused; if the asset cannot be read, the platform default face is cached
        // instead.
        if (uiReg == null) try { uiReg = Typeface.createFromAsset(c.getAssets(), "fonts/Cairo-Regular.ttf"); }
            catch (Exception e) { uiReg = Typeface.DEFAULT; }
        return uiReg;
    }
    public static Typeface uiBold(Context c) {
        // Fallback chain: bold file, then the regular UI face, then Typeface.DEFAULT.
        if (uiBold == null) try { uiBold = Typeface.createFromAsset(c.getAssets(), "fonts/Cairo-Bold.ttf"); }
            catch (Exception e) { uiBold = ui(c); }
        return uiBold;
    }
    /** خط العناوين — Amiri Bold. */
    public static Typeface display(Context c) {
        if (displayFace == null) try { displayFace = Typeface.createFromAsset(c.getAssets(), "fonts/Amiri-Bold.ttf"); }
            catch (Exception e) { displayFace = uiBold(c); }
        return displayFace;
    }
    /** خط القارئ — يتبع إعداد «خط القرآن»، ويعاد تحميله لو تغيّر الإعداد. */
    public static Typeface quran(Context c) {
        String choice = Data.prefs(c).getString("font_quran", "amiri");
        // Reloads when the cache is empty or the font_quran value differs from the one last
        // loaded. "system" maps to SERIF, and any other value loads the Amiri file.
        if (quranReg == null || !choice.equals(quranChoice)) {
            quranChoice = choice;
            if ("system".equals(choice)) quranReg = Typeface.SERIF;
            else try { quranReg = Typeface.createFromAsset(c.getAssets(), "fonts/Amiri-Regular.ttf"); }
                catch (Exception e) { quranReg = Typeface.SERIF; }
        }
        return quranReg;
    }
    /** النسخة العريضة من خط القارئ؛ مع خط النظام تُركّب عبر Typeface.create. */
    public static Typeface quranBold(Context c) {
        quran(c); // يحدّث quranChoice من الإعداد
        // With the system choice a bold serif is created on every call and not cached. Otherwise
        // the bold Amiri file is cached and, if it cannot be read, the regular reader face is
        // used.
        if ("system".equals(quranChoice)) return Typeface.create(Typeface.SERIF, Typeface.BOLD);
        if (quranBold == null) try { quranBold = Typeface.createFromAsset(c.getAssets(), "fonts/Amiri-Bold.ttf"); }
            catch (Exception e) { quranBold = quran(c); }
        return quranBold;
    }
    /** خط المصحف — يتبع إعداد «خط القرآن»: حفص (الافتراضي) أو أميري أو خط النظام،
     *  مع رجوع لخط القارئ لو ملف حفص ناقص. */
    public static Typeface mushaf(Context c) {
        // Unlike quran, an unset key here resolves to hafs. Any value other than system or amiri,
        // including that default, loads the Hafs file and falls back to the reader face if it is
        // missing.
        String choice = Data.prefs(c).getString("font_quran", "hafs");
        if (mushafReg == null || !choice.equals(mushafChoice)) {
            mushafChoice = choice;
            if ("system".equals(choice)) mushafReg = Typeface.SERIF;
            else if ("amiri".equals(choice))
                try { mushafReg = Typeface.createFromAsset(c.getAssets(), "fonts/Amiri-Regular.ttf"); }
                catch (Exception e) { mushafReg = Typeface.SERIF; }
            else
                try { mushafReg = Typeface.createFromAsset(c.getAssets(), "fonts/UthmanicHafs_V22.ttf"); }
                catch (Exception e) { mushafReg = quran(c); }
        }
        return mushafReg;
    }

    public static FrameLayout tile(Context c, int icon, int iconColor, int bgColor) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(round(bgColor, RADIUS_M, c));
        int s = dp(c, TILE);
        // A square of TILE dp with the icon tinted and centred at 20dp.
        f.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        ImageView iv = icon(c, icon, iconColor, ICON_IN_TILE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(c, ICON_IN_TILE), dp(c, ICON_IN_TILE));
        lp.gravity = Gravity.CENTER;
        f.addView(iv, lp);
        return f;
    }

    /* ===== الرسوم ===== */

    /** صورة رسمة بحجم ثابت بالـdp. */
    public static ImageView art(Context c, int drawable, int dpSize) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawable);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int s = dp(c, dpSize);
        iv.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return iv;
    }

    /** رسمة داخل بلاطة بخلفية فاتحة ثابتة. */
    public static FrameLayout artTile(Context c, int drawable) {
        FrameLayout f = new FrameLayout(c);
        // The background is a fixed light color that ignores the palette, and the image keeps its
        // own colors.
        f.setBackground(round(0xFFF3EFE6, RADIUS_M, c));
        int s = dp(c, TILE);
        f.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        ImageView iv = art(c, drawable, ICON_IN_TILE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(c, ICON_IN_TILE), dp(c, ICON_IN_TILE));
        lp.gravity = Gravity.CENTER;
        f.addView(iv, lp);
        return f;
    }

    /** رسمة بألوانها الأصلية داخل بلاطة بلون الخلفية المعطى. */
    public static FrameLayout tileArt(Context c, int drawable, int bgColor) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(round(bgColor, RADIUS_M, c));
        int s = dp(c, TILE);
        f.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawable);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // No color filter is set, which keeps the drawable's own colors, unlike tile.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(c, ICON_IN_TILE), dp(c, ICON_IN_TILE));
        lp.gravity = Gravity.CENTER;
        f.addView(iv, lp);
        return f;
    }

    /** أيقونة بأي لون وأي حجم. */
    public static ImageView icon(Context c, int drawable, int color, int dpSize) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawable);
        iv.setColorFilter(color);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int s = dp(c, dpSize);
        iv.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return iv;
    }

    /** رقم بأرقام لاتينية دايماً. */
    public static String num(long v) { return String.format(Locale.ROOT, "%d", v); }
    /**
     * num and ar format with Locale.ROOT so digits stay Latin even under a locale that would
     * format with other digits; ar takes an int.
     */
    public static String ar(int v) { return String.format(Locale.ROOT, "%d", v); }
    /** كل الأرقام العربية-الهندية في نص إلى أرقام أوروبية. */
    public static String western(String s) {
        // null gives an empty string rather than throwing.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Maps U+0660..U+0669 onto '0'..'9' by offset, so "١٢" becomes "12"; every other char
            // passes through unchanged.
            if (c >= 0x0660 && c <= 0x0669) c = (char) ('0' + (c - 0x0660));
            b.append(c);
        }
        return b.toString();
    }

    /** نص بخط الواجهة؛ style == 1 للعريض. */
    public static TextView tv(Context c, String s, float sp, int color, int style) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Only Typeface.BOLD (value 1) selects the bold face; any other style, including ITALIC,
        // gets the regular one.
        t.setTypeface(style == Typeface.BOLD ? uiBold(c) : ui(c));
        return t;
    }

    public static TextView qtv(Context c, String s, float sp, int color, boolean bold) {
        TextView t = tv(c, s, sp, color, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Overrides the UI face that tv just set, so the text uses the Quran font while keeping
        // tv's size and color.
        t.setTypeface(bold ? quranBold(c) : quran(c));
        return t;
    }

    /** يطبّق لون شريط الحالة والملاحة واتجاه RTL. */
    public static void applyBase(Activity a) {
        Window w = a.getWindow();
        // Bar colors are read from the active palette, so theme must have run first. The whole
        // window is forced right-to-left whatever the locale.
        w.setStatusBarColor(PRIMARY);
        w.setNavigationBarColor(BG);
        a.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    public static int sheetGold() {
        // The sheet colors always come from the day palette, matching sheetDialog.
        return DAY_GOLD_TEXT;
    }

    public static int sheetInk() {
        return DAY_INK;
    }

    public static int sheetMuted() {
        return DAY_MUTED;
    }
}
