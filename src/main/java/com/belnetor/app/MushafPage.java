/*
 * Turns one numbered mushaf page into an Android view tree, and later finds and highlights ayahs
 * inside that tree. build wraps buildInner so that any failure yields a message page drawn in the
 * same frame. buildInner walks the page's (surah, ayah) pairs and writes ayah text into a
 * SpannableStringBuilder, one paragraph TextView per run. Each ayah carries an AyahSpan, which
 * markAyah later finds through collectParas. Touches reach AyahSpan through AyahTouch, which adds
 * a long press on top of LinkMovementMethod clicks. The colour helpers read the style preference
 * each time they are called, so a page built after the style changes uses the new colours.
 */
package com.belnetor.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class MushafPage {
    private MushafPage() {}

    public static boolean printed(Context c) {
        // Any stored value other than "classic" counts as printed, and so does a missing key,
        // because the default is "printed".
        return !"classic".equals(Data.prefs(c).getString("page_style", "printed"));
    }

    // ---- page colours for the printed and classic styles ----
    public static int paper(Context c)  { return printed(c) ? (C.dark ? 0xFF0A1622 : 0xFFF7F5F0) : C.ROLE_PAPER; }
    /**
     * Ink turns white only in the printed style at night. The classic style keeps the same dark
     * ink whatever C.dark says.
     */
    public static int ink(Context c)    { return printed(c) && C.dark ? 0xFFFFFFFF : C.ROLE_PAPER_INK; }
    public static int gold(Context c)   { return printed(c) ? (C.dark ? 0xFFF2BC46 : 0xFFA68032) : 0xFFB48A2F; }
    /**
     * Unlike the other colours, this one depends only on C.dark and not on the page style.
     */
    public static int red(Context c)    { return C.dark ? 0xFFE67C68 : 0xFFAA3428; } // colour of the divine names
    public static int border(Context c) { return printed(c) ? (C.dark ? 0x40F2BC46 : 0x40A68032) : C.ROLE_PAPER_LINE; }
    public static int muted(Context c)  { return printed(c) ? (C.dark ? 0xFF9FB0C0 : 0xFF6B6252) : 0xFF6B5F45; }
    /** No header background in the printed style. */
    public static int headBg(Context c)  { return printed(c) ? 0x00000000 : 0xFFE6D4A4; }
    /**
     * In the printed style the header has no background, so it takes the gold colour; the classic
     * style puts dark ink on its tinted header.
     */
    public static int headInk(Context c) { return printed(c) ? gold(c) : 0xFF2B2B2B; }

    /** Juz number (1..30) containing this page, taken from the start pages of the juz. */
    public static int juzOf(Context c, int page) {
        // Starts at 1, so if no start page is positive and at or below the page, the result is
        // still juz 1.
        int juz = 1;
        for (int j = 1; j <= 30; j++) {
            int start = Data.juzStartPage(c, j);
            // The last juz whose start is at or below the page wins, which assumes start pages
            // rise with j. For example, if juz 3 starts at page 42 and juz 4 at page 62, page 50
            // returns 3. Starts of zero or less are skipped.
            if (start > 0 && start <= page) juz = j;
        }
        return juz;
    }

    /**
     * Builds one mushaf page. If anything fails while building, a message page is returned
     * instead so the rest of the mushaf stays usable.
     */
    public static View build(Context ctx, int page, float fontSp, boolean showTranslation,
                      int activeSurah, int activeAyah, Tap tap, PlaySink playSink) {
        // Throwable is caught, not only Exception, so an error such as a bad page index also ends
        // on the message page. Page 0, for example, makes page - 1 out of range.
        try {
            return buildInner(ctx, page, fontSp, showTranslation, activeSurah, activeAyah, tap, playSink);
        } catch (Throwable t) {
            return failure(ctx, "تعذر عرض هذه الصفحة. جرّب صفحة أخرى أو أعد فتح المصحف.");
        }
    }

    /**
     * page is 1-based and indexes Data.pages with page - 1. Each entry of the list is a {surah,
     * ayah} pair in reading order.
     */
    private static View buildInner(Context ctx, int page, float fontSp, boolean showTranslation,
                      int activeSurah, int activeAyah, Tap tap, PlaySink playSink) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        // The frame here (rounded paper, 1 dp border of at least 1 px, and padding) is repeated in
        // failure so that message pages look like real ones. The two must be kept in step.
        GradientDrawable bg = C.round(paper(ctx), 18, ctx);
        bg.setStroke(Math.max(1, C.dp(ctx, 1)), border(ctx));
        col.setBackground(bg);
        col.setPadding(C.dp(ctx, 18), C.dp(ctx, 14), C.dp(ctx, 18), C.dp(ctx, 12));

        int[][] list = Data.pages(ctx)[page - 1];
        if (list == null || list.length == 0) {
            return failure(ctx, "تعذر تحميل هذه الصفحة.");
        }
        // If no ayah text of this page can be read, show a message instead of a page of
        // bare ayah numbers.
        {
            // One readable ayah is enough to build the page. Ayahs with empty text still show
            // their number marker.
            int readable = 0;
            for (int[] p : list) {
                if (Data.ayah(ctx, p[0], p[1]).length() > 0) readable++;
            }
            if (readable == 0) {
                return failure(ctx, "تعذر تحميل نص هذه الصفحة من بيانات التطبيق. أعد تثبيت النسخة أو أبلغ المطوّر.");
            }
        }

        SpannableStringBuilder ayat = new SpannableStringBuilder();
        TextView quranTv = null;
        // Starts at -1 so the first pair always opens a header. A page that begins partway through
        // a surah therefore also shows that surah's header, but no Bismillah, because an is not 1.
        int curSurah = -1;

        for (int[] p : list) {
            int sn = p[0];
            int an = p[1];
            if (sn != curSurah) {
                // flush the verses of the previous surah before a new header
                if (quranTv != null && ayat.length() > 0) {
                    quranTv.setText(ayat);
                    col.addView(quranTv);
                }
                // surah header
                TextView head = C.qtv(ctx,
                        "سورة " + Data.surahs(ctx).get(sn - 1).plain, 17, headInk(ctx), true);
                head.setTag("surah_head_" + sn);
                head.setGravity(Gravity.CENTER);
                // headBg returns 0 (fully transparent) in the printed style. The background is
                // then removed instead of drawing an invisible rounded shape.
                if (headBg(ctx) == 0) head.setBackground(null);
                else {
                    GradientDrawable hb = C.round(headBg(ctx), 10, ctx);
                    head.setBackground(hb);
                }
                head.setPadding(0, C.dp(ctx, 8), 0, C.dp(ctx, 8));
                LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
                hlp.topMargin = C.dp(ctx, 8); hlp.bottomMargin = C.dp(ctx, 8);
                col.addView(head, hlp);
                // Bismillah banner at the start of a surah, except Al-Fatihah (1) and At-Tawbah (9).
                if (an == 1 && sn != 1 && sn != 9) {
                    TextView ban = C.qtv(ctx,
                            "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650",
                            16, muted(ctx), false);
                    ban.setGravity(Gravity.CENTER);
                    ban.setPadding(0, 0, 0, C.dp(ctx, 8));
                    col.addView(ban);
                }
                ayat = new SpannableStringBuilder();
                quranTv = C.qtv(ctx, "", fontSp, ink(ctx), false);
                quranTv.setTypeface(C.mushaf(ctx));
                // The spacing adds 12 dp to every line and also multiplies the line height by
                // 1.25. Justification between words exists only from API 26, so older devices keep
                // plain right-aligned text.
                quranTv.setLineSpacing(C.dp(ctx, 12), 1.25f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) quranTv.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                quranTv.setGravity(Gravity.RIGHT);
                quranTv.setTextDirection(View.TEXT_DIRECTION_RTL);
                if (tap != null) quranTv.setMovementMethod(new AyahTouch());
                quranTv.setTag("ayah_para");
                // LinkMovementMethod selects the pressed span. A transparent highlight keeps that
                // selection from tinting the ayah.
                quranTv.setHighlightColor(0x00000000);
                quranTv.setPadding(0, C.dp(ctx, 6), 0, C.dp(ctx, 6));
                curSurah = sn;
            }
            String a = Data.ayah(ctx, sn, an);
            // strip a leading BOM
            if (a.startsWith("\ufeff")) a = a.substring(1);
            int vStart = ayat.length();
            int vTextStart = ayat.length();
            // no-break space and right-to-left marks keep the ayah number with its verse
            ayat.append(a).append('\u00a0').append('\u200f')
                .append('\ufd3f').append(C.ar(an)).append('\ufd3e').append('\u200f').append(' ');
            ayat.setSpan(new ForegroundColorSpan(gold(ctx)), vTextStart + a.length(), ayat.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // the ayah number marker is drawn in the Quran typeface (FaceSpan)
            ayat.setSpan(new MushafActivity.FaceSpan(C.quran(ctx)), vTextStart + a.length(), ayat.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (printed(ctx)) {               // the divine names are coloured wherever they appear
                // The ayah is split on single spaces, and wi and sp are offsets inside a. For
                // example, a word at 3..7 is coloured at vTextStart+3 .. vTextStart+7. Two spaces
                // in a row give an empty word, which the sp > wi test skips.
                int wi = 0;
                while (wi < a.length()) {
                    int sp = a.indexOf(' ', wi);
                    if (sp < 0) sp = a.length();
                    if (sp > wi && isDivineName(a.substring(wi, sp))) {
                        ayat.setSpan(new ForegroundColorSpan(red(ctx)), vTextStart + wi, vTextStart + sp,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    wi = sp + 1;
                }
            }
            // tappable ayah text
            ayat.setSpan(new AyahSpan(sn, an, tap), vStart, vStart + a.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // report the text range of the active ayah
            if (playSink != null && sn == activeSurah && an == activeAyah) {
                // The offsets belong to the current paragraph's builder. With translation on, each
                // ayah starts its own paragraph, so vStart is 0 there.
                playSink.onPlayRange(quranTv, vStart, vStart + a.length());
            }

            // With translation on, every ayah gets its own paragraph followed by its translation.
            if (showTranslation) {
                // The paragraph is flushed right after each ayah, so its translation line sits
                // directly under it. The fresh builder and TextView below must be configured the
                // same way as the ones made at a surah header.
                quranTv.setText(ayat);
                col.addView(quranTv);
                String tr = Data.translation(ctx, sn, an);
                // An empty translation adds no view; the next ayah paragraph follows at once.
                if (tr.length() > 0) {
                    TextView trTv = C.tv(ctx, tr, 12, muted(ctx), Typeface.NORMAL);
                    trTv.setGravity(Gravity.LEFT);
                    trTv.setTextDirection(View.TEXT_DIRECTION_LTR);
                    trTv.setLineSpacing(0, 1.05f);
                    trTv.setPadding(C.dp(ctx, 6), 0, C.dp(ctx, 6), C.dp(ctx, 6));
                    col.addView(trTv);
                }
                ayat = new SpannableStringBuilder();
                quranTv = C.qtv(ctx, "", fontSp, ink(ctx), false);
                quranTv.setTypeface(C.mushaf(ctx));
                quranTv.setLineSpacing(C.dp(ctx, 12), 1.25f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) quranTv.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                quranTv.setGravity(Gravity.RIGHT);
                quranTv.setTextDirection(View.TEXT_DIRECTION_RTL);
                if (tap != null) quranTv.setMovementMethod(new AyahTouch());
                else quranTv.setMovementMethod(LinkMovementMethod.getInstance());
                quranTv.setTag("ayah_para");
                quranTv.setHighlightColor(0x00000000);
                quranTv.setPadding(0, C.dp(ctx, 6), 0, C.dp(ctx, 6));
            }
        }
        // This flushes the last paragraph. With translation on, the builder is empty after the
        // final ayah, so nothing extra is added.
        if (quranTv != null && ayat.length() > 0) {
            quranTv.setText(ayat);
            col.addView(quranTv);
        }

        // footer with the page number and the juz
        TextView foot = C.tv(ctx,
                "صفحة " + C.ar(page) + " من 604 · الجزء " + C.ar(juzOf(ctx, page)),
                12, muted(ctx), Typeface.NORMAL);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, C.dp(ctx, 12), 0, 0);
        col.addView(foot);

        return col;
    }

    /** A message page in the same frame as a normal page. */
    private static View failure(Context ctx, String msg) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = C.round(paper(ctx), 18, ctx);
        bg.setStroke(Math.max(1, C.dp(ctx, 1)), border(ctx));
        col.setBackground(bg);
        col.setPadding(C.dp(ctx, 18), C.dp(ctx, 14), C.dp(ctx, 18), C.dp(ctx, 12));
        // The text is centred and has 28 dp of top and bottom padding, so a short message still
        // fills a card-sized area inside the frame.
        TextView tv = C.tv(ctx, msg, 15, muted(ctx), Typeface.NORMAL);
        tv.setLineSpacing(0, 1.5f);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(C.dp(ctx, 6), C.dp(ctx, 28), C.dp(ctx, 6), C.dp(ctx, 28));
        col.addView(tv, new LinearLayout.LayoutParams(-1, -2));
        return col;
    }

    /** Collects every ayah paragraph (tagged "ayah_para") below the given view. */
    public static void collectParas(View v, List<TextView> out) {
        if (v == null) return;
        // The search does not descend into a tagged TextView. The recursion is depth-first in
        // child order, so paragraphs come out in layout order.
        if (v instanceof TextView && "ayah_para".equals(v.getTag())) { out.add((TextView) v); return; }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectParas(g.getChildAt(i), out);
        }
    }

    /** Highlights the text of one ayah on the page and records the mark in the footprint
     * so that [clearMarks] can remove it. Returns whether the ayah was found. */
    public static boolean markAyah(View page, int surah, int ayah, List<Object[]> footprint) {
        try {
            List<TextView> paras = new ArrayList<>();
            collectParas(page, paras);
            for (TextView tv : paras) {
                CharSequence cs = tv.getText();
                // Only Spannable text can take the new span. Paragraphs without it are skipped.
                if (!(cs instanceof Spannable)) continue;
                Spannable sp = (Spannable) cs;
                for (AyahSpan span : sp.getSpans(0, sp.length(), AyahSpan.class)) {
                    if (span.s == surah && span.a == ayah) {
                        int s = sp.getSpanStart(span), e = sp.getSpanEnd(span);
                        // A span with a negative start is no longer attached and is skipped, so
                        // the search moves on to other spans or paragraphs.
                        if (s < 0 || e > sp.length()) { continue; }
                        // translucent gold, a lighter tone at night
                        int hi = C.dark ? 0x33F2BC46 : 0x33A68032;
                        BackgroundColorSpan bs = new BackgroundColorSpan(hi);
                        // Only the first matching span is marked, because the method returns here.
                        // Each call adds one {TextView, span} pair to the footprint, so repeated
                        // calls pile up highlights until clearMarks runs.
                        sp.setSpan(bs, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        footprint.add(new Object[]{tv, bs});
                        tv.invalidate();
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Removes the highlights recorded by [markAyah] and empties the footprint. */
    public static void clearMarks(List<Object[]> footprint) {
        try {
            for (Object[] f : footprint) {
                // Each entry must be a {TextView, span} pair as written by markAyah; any other
                // shape throws and ends the loop.
                TextView tv = (TextView) f[0];
                CharSequence cs = tv.getText();
                if (cs instanceof Spannable) ((Spannable) cs).removeSpan(f[1]);
                tv.invalidate();
            }
        } catch (Throwable ignored) {}
        // The list is emptied even if removal failed partway, so stale entries are never tried
        // twice.
        footprint.clear();
    }

    // ---- text helpers ----
    /** Whether a word, with diacritics, tatweel and BOM removed, contains the name Allah. */
    static boolean isDivineName(String word) {
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            // Characters in U+064B–U+065F, U+0670, U+0640, U+06D6–U+06ED and U+FEFF are dropped
            // before the match.
            if ((ch >= 0x064B && ch <= 0x065F) || ch == 0x0670 || ch == 0x0640
                    || (ch >= 0x06D6 && ch <= 0x06ED) || ch == 0xFEFF) continue;
            // U+0671 is folded to U+0627, so words spelled with either letter match the same
            // search strings.
            if (ch == 0x0671) ch = 0x0627;
            c.append(ch);
        }
        String w = c.toString();
        // The endsWith test also catches words that end in the shorter form without the leading
        // letter of the first string.
        return w.contains("الله") || w.endsWith("لله");
    }

    /** Listener for a tap or a long press on an ayah. */
    public interface Tap {
        void onLong(int surah, int ayah);

        void onTap(int surah, int ayah);
    }

    /** Receives the paragraph and text range of the active ayah. */
    public interface PlaySink { void onPlayRange(TextView tv, int start, int end); }

    /**
     * LinkMovementMethod that also delivers a long press on an ayah after 450 ms; the click
     * that would follow a long press is swallowed, and moving past the touch slop cancels it.
     * Errors are caught so a bad span never breaks the page's touch handling.
     */
    private static class AyahTouch extends LinkMovementMethod {
        /**
         * This state is per instance. Each paragraph gets its own AyahTouch, so presses on
         * different paragraphs do not share a pending callback.
         */
        private float downX, downY;
        private boolean longFired;
        private Runnable pending;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent ev) {
            try {
                int act = ev.getAction();
                if (act == MotionEvent.ACTION_DOWN) {
                    longFired = false; downX = ev.getX(); downY = ev.getY();
                    // The callback reads downX and downY when it runs, 450 ms later, and finds the
                    // span under the original press point.
                    widget.postDelayed(pending = () -> {
                        try {
                            ClickableSpan[] picked = spansAt(widget, downX, downY);
                            if (picked.length != 0 && picked[0] instanceof AyahSpan) {
                                // This flag tells the coming ACTION_UP to swallow the click.
                                longFired = true;
                                ((AyahSpan) picked[0]).onLong();
                            }
                        } catch (Throwable ignored) {}
                    }, 450);
                } else if (act == MotionEvent.ACTION_MOVE) {
                    int slop = ViewConfiguration.get(widget.getContext()).getScaledTouchSlop();
                    if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                        if (pending != null) widget.removeCallbacks(pending);
                        // longFired is left alone here, because the callback can no longer run to
                        // set it.
                        pending = null;   // the user is scrolling, not pressing
                    }
                } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    if (pending != null) widget.removeCallbacks(pending);
                    pending = null;
                    // Returning early keeps super from firing onClick on the same span. Every
                    // other event falls through to LinkMovementMethod.
                    if (longFired) { longFired = false; return true; }   // no click after a long press
                }
            } catch (Throwable ignored) {}
            // Errors in the long-press logic above are ignored, so normal clicks still reach
            // LinkMovementMethod.
            try { return super.onTouchEvent(widget, buffer, ev); }
            catch (Throwable t) { return false; }
        }

        private static ClickableSpan[] spansAt(TextView widget, float x, float y) {
            android.text.Layout layout = widget.getLayout();
            CharSequence text = widget.getText();
            if (layout == null || !(text instanceof Spannable)) return new ClickableSpan[0];
            // Turns view coordinates into layout coordinates by removing the padding and adding
            // the scroll offset.
            int ox = (int) x - widget.getTotalPaddingLeft() + widget.getScrollX();
            int oy = (int) y - widget.getTotalPaddingTop()  + widget.getScrollY();
            int line = layout.getLineForVertical(oy < 0 ? 0 : oy);
            if (line < 0) return new ClickableSpan[0];
            int offset = layout.getOffsetForHorizontal(line, ox);
            // A zero-width query returns every ClickableSpan that covers the offset. The caller
            // checks only the first one.
            return ((Spannable) text).getSpans(offset, offset, ClickableSpan.class);
        }
    }

    // ---- AyahSpan ----
    /** Clickable span over the text of one ayah; taps and long presses go to the Tap listener. */
    public static class AyahSpan extends ClickableSpan {
        /**
         * s and a are the surah and ayah numbers. markAyah matches on them.
         */
        public final int s, a;
        private final Tap tap;
        AyahSpan(int s, int a, Tap tap) { this.s = s; this.a = a; this.tap = tap; }
        @Override public void onClick(View v) { if (tap != null) tap.onTap(s, a); }
        void onLong() { if (tap != null) tap.onLong(s, a); }
        /**
         * super is not called, so the paragraph's own colour and spans stay as they are instead of
         * taking the link colour. Only the underline is turned off.
         */
        @Override public void updateDrawState(TextPaint ds) { ds.setUnderlineText(false); }
    }
}
