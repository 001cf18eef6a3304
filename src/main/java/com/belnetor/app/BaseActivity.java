/*
 * Base of every screen. onCreate applies the palette and window colours and restores saved state;
 * each subclass then builds its own views, usually through page(), which stacks a header, a
 * scrolling content column and the home/more bottom bar. When the dark setting changes while the
 * screen is in the background, onResume rebuilds it in place or recreates it. The protected
 * builders wrap C's factories so every screen shares one look for cards, rows, buttons, switches
 * and the volume slider.
 */
package com.belnetor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/** أساس كل الشاشات: الهيدر والشريط السفلي وعناصر الواجهة المشتركة. */
public class BaseActivity extends Activity {

    /** Set by page(); subclasses may swap content or assign their own pageRoot. */
    protected LinearLayout content, pageRoot;
    protected ScrollView scrollView;
    /** The palette the current views were built with. */
    private boolean builtDark;
    /** The home header's bell, refreshed on resume because the salawat switch lives elsewhere. */
    private ImageView bell;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        C.theme(this);
        C.applyBase(this);
        builtDark = C.dark;
        if (saved != null) restoreState(saved);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Data.prefs(this).getBoolean("dark", false) != builtDark) {
            C.theme(this);
            C.applyBase(this);
            builtDark = C.dark;
            if (canRebuild()) buildContent(); else recreate();
        }
        if (bell != null) bell.setImageResource(Salawat.enabled(this) ? R.drawable.ic_bell : R.drawable.ic_bell_off);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        saveState(out);
    }

    /* ===== ما تغيّره الشاشات ===== */
    protected void buildContent() {}
    protected boolean canRebuild() { return false; }
    protected String currentTab() { return "home"; }
    protected void saveState(Bundle out) {}
    protected void restoreState(Bundle in) {}

    /** صفحة جديدة: هيدر، ثم عمود قابل للتمرير، ثم الشريط السفلي. ترجع العمود. */
    protected LinearLayout page(String title) {
        pageRoot = new LinearLayout(this);
        pageRoot.setOrientation(LinearLayout.VERTICAL);
        pageRoot.setBackgroundColor(C.BG);
        pageRoot.addView(header(title), new LinearLayout.LayoutParams(-1, -2));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int p = C.dp(this, C.SPACE_L);
        content.setPadding(p, p, p, C.dp(this, C.SPACE_XL));
        scrollView = new ScrollView(this);
        // Lets a child with weight (SeerahActivity's list) fill the rest of the screen.
        scrollView.setFillViewport(true);
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
        pageRoot.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        pageRoot.addView(bottomBar(), new LinearLayout.LayoutParams(-1, -2));
        setContentView(pageRoot);
        return content;
    }

    /** شريط العنوان: رجوع في كل الشاشات، وجرس التذكيرات على الشمال في الرئيسية. */
    protected View header(String title) {
        LinearLayout h = new LinearLayout(this);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setBackgroundColor(C.PRIMARY);
        h.setPadding(C.dp(this, 8), C.dp(this, 8), C.dp(this, 8), C.dp(this, 8));
        boolean home = this instanceof MainActivity;
        if (!home) {
            ImageView back = headerIcon(R.drawable.ic_back, "رجوع");
            back.setOnClickListener(v -> onBackPressed());
            h.addView(back);
        }
        TextView t = text(title, C.T_TITLE, C.ROLE_TITLE, Typeface.BOLD);
        t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.setPadding(C.dp(this, 8), 0, C.dp(this, 8), 0);
        h.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        bell = null;
        if (home) {
            bell = headerIcon(Salawat.enabled(this) ? R.drawable.ic_bell : R.drawable.ic_bell_off, "التذكيرات");
            bell.setOnClickListener(v -> startActivity(new Intent(this, RemindersHubActivity.class)));
            h.addView(bell);
        }
        return h;
    }

    /** أيقونة بيضاء 24 داخل مساحة لمس 40. */
    private ImageView headerIcon(int res, String desc) {
        ImageView iv = icon(res, C.ROLE_TITLE, 40);
        int p = C.dp(this, 8);
        iv.setPadding(p, p, p, p);
        iv.setContentDescription(desc);
        return iv;
    }

    /** الشريط السفلي: الرئيسية والمزيد، والتبويب الحالي بالذهبي. */
    protected View bottomBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(C.CARD);
        bar.setElevation(C.dp(this, 8));
        bar.setPadding(0, C.dp(this, 6), 0, C.dp(this, 6));
        tab(bar, "home", R.drawable.ic_home, "الرئيسية", MainActivity.class);
        tab(bar, "more", R.drawable.ic_layers, "المزيد", MoreActivity.class);
        return bar;
    }

    private void tab(LinearLayout bar, String id, int ic, String label, Class<?> act) {
        boolean on = id.equals(currentTab());
        int color = on ? C.gold() : C.barMuted();
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.addView(icon(ic, color, 22));
        TextView l = text(label, C.T_CAPTION, color, on ? 1 : 0);
        // A vertical LinearLayout gives the label the full tab width: centre its text under the icon.
        l.setGravity(Gravity.CENTER);
        t.addView(l);
        // Back to the tab's screen if it is already in the stack, else a new one.
        if (!act.isInstance(this)) t.setOnClickListener(v -> startActivity(new Intent(this, act)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
        bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /* ===== عناصر الواجهة ===== */

    /** عرض كامل وارتفاع حسب المحتوى، والهوامش بالـdp. */
    protected LinearLayout.LayoutParams lp(int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(C.dp(this, l), C.dp(this, t), C.dp(this, r), C.dp(this, b));
        return p;
    }

    protected TextView text(String s, float size, int color, int style) {
        return C.tv(this, s, size, color, style);
    }

    protected ImageView icon(int res, int color, int dp) {
        return C.icon(this, res, color, dp);
    }

    protected LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(C.cardBg(this));
        int p = C.dp(this, C.SPACE_L);
        c.setPadding(p, p, p, p);
        return c;
    }

    /** صف في بطاقة: عمود العنوان والوصف أولاً، وسهم في الآخر. */
    protected LinearLayout row(String title, String sub, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(C.cardBg(this));
        r.setPadding(C.dp(this, 16), C.dp(this, 14), C.dp(this, 16), C.dp(this, 14));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(C.dp(this, 8), 0, 0, 0);
        TextView t = text(title, C.T_SUBTITLE, C.INK, Typeface.BOLD);
        t.setGravity(Gravity.RIGHT);
        col.addView(t);
        if (sub != null && sub.length() > 0) {
            TextView s = text(sub, 12, C.MUTED, Typeface.NORMAL);
            s.setGravity(Gravity.RIGHT);
            s.setLineSpacing(0, 1.3f);
            s.setPadding(0, C.dp(this, 3), 0, 0);
            col.addView(s);
        }
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(icon(R.drawable.ic_chevron, C.MUTED, 18));
        if (click != null) r.setOnClickListener(click);
        return r;
    }

    protected View section(String title) {
        TextView t = text(title, 13, C.gold(), Typeface.BOLD);
        t.setGravity(Gravity.RIGHT);
        t.setPadding(C.dp(this, 4), C.dp(this, 16), C.dp(this, 4), C.dp(this, 6));
        return t;
    }

    /** زر كبسولة بنص عريض. */
    protected TextView button(String label, int bg, int fg) {
        TextView b = text(label, C.T_BODY, fg, Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setBackground(C.pill(this, bg));
        b.setMinHeight(C.dp(this, C.CONTROL_H));
        b.setPadding(C.dp(this, 18), C.dp(this, 6), C.dp(this, 18), C.dp(this, 6));
        return b;
    }

    /** زر كبسولة بأيقونة قبل النص. */
    protected LinearLayout iconButton(int ic, String label, int bg, int fg) {
        LinearLayout b = new LinearLayout(this);
        b.setGravity(Gravity.CENTER);
        b.setBackground(C.pill(this, bg));
        b.setMinimumHeight(C.dp(this, C.CONTROL_H));
        b.setPadding(C.dp(this, 16), C.dp(this, 6), C.dp(this, 16), C.dp(this, 6));
        ImageView iv = icon(ic, fg, 18);
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMarginEnd(C.dp(this, 8));
        b.addView(iv);
        b.addView(text(label, C.T_BODY, fg, Typeface.BOLD));
        return b;
    }

    /** مفتاح تشغيل وإيقاف؛ الضغط عليه يضيفه المستدعي. */
    protected View switchView(boolean on) {
        FrameLayout track = new FrameLayout(this);
        track.setBackground(C.pill(this, on ? C.ACCENT : C.MUTED));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(C.dp(this, 46), C.dp(this, 26));
        tp.setMarginStart(C.dp(this, 8));
        track.setLayoutParams(tp);
        View knob = new View(this);
        knob.setBackground(C.pill(this, 0xFFFFFFFF));
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(C.dp(this, 20), C.dp(this, 20));
        kp.gravity = Gravity.CENTER_VERTICAL | (on ? Gravity.END : Gravity.START);
        kp.setMarginStart(C.dp(this, 3));
        kp.setMarginEnd(C.dp(this, 3));
        track.addView(knob, kp);
        return track;
    }

    /** مسافة فارغة مربعة بالـdp. */
    protected View space(int dp) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this, dp), C.dp(this, dp)));
        return v;
    }

    /** شاشة عريضة (تابلت أو وضع أفقي). */
    protected boolean wide() {
        return getResources().getConfiguration().screenWidthDp >= 600;
    }

    /** بطاقة برسالة لما المحتوى ميتعرضش. */
    protected View failureCard(String msg) {
        LinearLayout c = card();
        TextView t = text(msg, C.T_BODY, C.MUTED, Typeface.NORMAL);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 1.4f);
        c.addView(t);
        return c;
    }

    /** شريط مستوى صوت من ٠ لـ ١٠٠ محفوظ في Levels، ويُسمِع الصوت أثناء السحب. */
    protected View volumeRow(String kind, String title, String sub) {
        LinearLayout c = card();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = text(title, C.T_SUBTITLE, C.INK, Typeface.BOLD);
        t.setGravity(Gravity.RIGHT);
        top.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        TextView pct = text(C.num(Levels.percent(this, kind)) + "٪", C.T_BODY, C.gold(), Typeface.BOLD);
        top.addView(pct);
        c.addView(top);
        if (sub != null && sub.length() > 0) {
            TextView s = text(sub, 12, C.MUTED, Typeface.NORMAL);
            s.setGravity(Gravity.RIGHT);
            s.setLineSpacing(0, 1.4f);
            c.addView(s, lp(0, 4, 0, 0));
        }
        SeekBar bar = new SeekBar(this);
        bar.setMax(100);
        bar.setProgress(Levels.percent(this, kind));
        bar.setProgressTintList(ColorStateList.valueOf(C.ACCENT));
        bar.setThumbTintList(ColorStateList.valueOf(C.ACCENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int v, boolean user) {
                if (!user) return;
                pct.setText(C.num(v) + "٪");
                Levels.set(BaseActivity.this, kind, v);
                Preview.volume(v);
            }
            public void onStartTrackingTouch(SeekBar sb) { Preview.start(BaseActivity.this, kind, sb.getProgress()); }
            public void onStopTrackingTouch(SeekBar sb) { Preview.stop(); }
        });
        c.addView(bar, lp(0, 10, 0, 0));
        return c;
    }
}
