/*
 * Shows one surah for memorization: buildContent reads the surah number from the intent, loads its
 * title and verse texts through Data, and builds a player card, a memorized toggle and one
 * tappable card per verse. Tapping a verse calls playAyah, which streams that verse's recording
 * with a fresh MediaPlayer whose completion listener decrements repeatsLeft and then either plays
 * the same verse again or releases the player. The fields repeatTarget, repeatsLeft, playing and
 * mp are shared between the click handlers and the player callbacks. Leaving the screen stops
 * playback in onPause, and onDestroy releases the player.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * بيت الحفظ — سورة واحدة في مساحة واحدة.
 * المشغّل فوق، وكل آية نص عربي بخط القرآن، والضغط عليها يشغّلها،
 * ثم علّم السورة لما تخلّص.
 */
public class HifzSurahActivity extends BaseActivity {

    /**
     * Base path for verse recordings; url appends a per-verse file name to it.
     */
    private static final String HOST =
            "https://everyayah.com/data/Husary_Muallim_128kbps/";

    private int surahNo = 1;
    /**
     * Starts empty, so playAyah's range check rejects every number until buildContent loads the
     * verses.
     */
    private String[] ayahs = new String[0];
    /** كم مرة تتكرر كل آية — مرة/٣/٥. */
    private int repeatTarget = 1;
    /**
     * Plays still owed for the current verse; the completion listener decrements it.
     */
    private int repeatsLeft = 0;
    /** رقم الآية (1-based) اللي اتشغلت آخر مرة. */
    private int playing = 0;

    /**
     * The single active player, or null when nothing is playing; every new play releases the
     * previous one first.
     */
    private MediaPlayer mp;
    private TextView stateLabel;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    @Override
    protected void buildContent() {
        // Any failure reading the extra, or a value outside 1..114, falls back to surah 1, which
        // keeps the zero-based list lookup at index 0..113.
        try { this.surahNo = getIntent().getIntExtra("surah", 1); }
        catch (Throwable t) { this.surahNo = 1; }
        if (surahNo < 1 || surahNo > 114) surahNo = 1;
        Data.Surah s = Data.surahs(this).get(surahNo - 1);

        LinearLayout page = page("حفظ سورة " + (s.plain == null ? "" : s.plain));

        this.ayahs = Data.ayahs(this, surahNo);

        // ===== المشغّل — فوق، أداة تسميع واحدة =====
        LinearLayout deck = card();
        TextView dl = text("التكرار", 13f, C.MUTED, Typeface.BOLD);
        dl.setGravity(Gravity.RIGHT);
        deck.addView(dl);
        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(0, C.dp(this, 8), 0, 0);
        // Each chip gets an equal share of the row's width, and the one whose count equals
        // repeatTarget starts highlighted; at first that is 1, so "مرة".
        addRepeat(chips, "مرة", 1);
        addRepeat(chips, "٣ مرات", 3);
        addRepeat(chips, "٥ مرات", 5);
        deck.addView(chips, new LinearLayout.LayoutParams(-1, -2));

        TextView stop = button("إيقاف", C.SOFT, C.INK);
        stop.setOnClickListener(v -> stopPlayback());
        LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(-1, -2);
        spl.topMargin = C.dp(this, 10);
        deck.addView(stop, spl);

        this.stateLabel = text("جاهز — دوس على أي آية تسمعها", 12f, C.MUTED, Typeface.NORMAL);
        stateLabel.setGravity(Gravity.RIGHT);
        stateLabel.setPadding(0, C.dp(this, 8), 0, 0);
        deck.addView(stateLabel);
        page.addView(deck, lp(0, 0, 0, 10));

        // ===== علّم السورة لما تخلّص =====
        boolean done = HifzActivity.done(this, surahNo);
        TextView mark = button(done ? "محفوظة ✓ — إزالة العلامة" : "علّمها محفوظة",
                done ? C.SOFT : C.ACCENT,
                done ? C.INK : C.onGold());
        mark.setOnClickListener(v -> {
            // Reads the stored state again instead of the captured done, so each tap flips
            // whatever is saved now and repeated taps alternate.
            boolean now = !HifzActivity.done(this, surahNo);
            HifzActivity.mark(this, surahNo, now);
            mark.setText(now ? "محفوظة ✓ — إزالة العلامة" : "علّمها محفوظة");
            mark.setBackground(C.pill(this, now ? C.SOFT : C.ACCENT));
            mark.setTextColor(now ? C.INK : C.onGold());
        });
        page.addView(mark, lp(0, 0, 0, 12));

        // With no verse text the page ends after this message, so no verse cards or play handlers
        // are built.
        if (ayahs.length == 0) {
            TextView none = text("مش قادر أقرأ نص السورة دلوقتي.", 14f, C.MUTED, Typeface.NORMAL);
            none.setGravity(Gravity.CENTER);
            none.setPadding(0, C.dp(this, 20), 0, 0);
            page.addView(none, lp(0, 0, 0, 0));
            return;
        }

        // ===== الآيات: رقم الآية والنص في بطاقة واحدة =====
        for (int n = 1; n <= ayahs.length; n++) {
            // Copy of the loop counter for the click lambda; verse numbers are 1-based and index
            // ayahs at n - 1.
            final int num = n;
            LinearLayout ay = new LinearLayout(this);
            ay.setOrientation(LinearLayout.VERTICAL);
            ay.setBackground(C.cardBg(this));
            ay.setPadding(C.dp(this, 14), C.dp(this, 12), C.dp(this, 14), C.dp(this, 12));

            TextView badge = text("آية " + C.ar(n), 12f, C.gold(), Typeface.BOLD);
            badge.setGravity(Gravity.RIGHT);
            ay.addView(badge);

            TextView body = C.qtv(this, ayahs[n - 1], 20f, C.INK, false);
            body.setGravity(Gravity.RIGHT);
            body.setLineSpacing(C.dp(this, 6), 1.35f);
            body.setPadding(0, C.dp(this, 6), 0, 0);
            ay.addView(body);

            // الضغط على الآية نفسها = اسمعها
            ay.setOnClickListener(v -> playAyah(num));

            page.addView(ay, lp(0, 0, 0, 8));
        }
    }

    private void addRepeat(LinearLayout parent, String label, int n) {
        TextView chip = text(label, 14f,
                repeatTarget == n ? C.onGold() : C.INK, Typeface.BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(C.pill(this,
                repeatTarget == n ? C.ACCENT : C.SOFT));
        chip.setPadding(C.dp(this, 6), C.dp(this, 10),
                C.dp(this, 6), C.dp(this, 10));
        chip.setOnClickListener(v -> {
            this.repeatTarget = n;
            LinearLayout par = (LinearLayout) v.getParent();
            // Restyles every TextView in the chip row, so exactly the tapped chip ends up
            // highlighted.
            for (int i = 0; i < par.getChildCount(); i++) {
                if (par.getChildAt(i) instanceof TextView) {
                    TextView c = (TextView) par.getChildAt(i);
                    boolean on = c == v;
                    c.setBackground(C.pill(this, on ? C.ACCENT : C.SOFT));
                    c.setTextColor(on ? C.onGold() : C.INK);
                }
            }
        });
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(0, -2, 1f);
        lpc.setMargins(C.dp(this, 3), 0, C.dp(this, 3), 0);
        parent.addView(chip, lpc);
    }

    private String url(int ayah) {
        // Zero-pads both numbers to three digits, so surah 2 verse 7 becomes 002007.mp3;
        // Locale.ROOT keeps ASCII digits even under an Arabic locale.
        return HOST + String.format(Locale.ROOT, "%03d%03d", surahNo, ayah) + ".mp3";
    }

    /** يشغّل آية بعينها — الأساس للضغط وللتكرار. */
    private void playAyah(int n) {
        // Numbers outside 1..ayahs.length, including any call made before the verses load, stop
        // playback and show the stopped label.
        if (n < 1 || n > ayahs.length) { stopPlayback(); return; }
        stopPlayerOnly();          // مهم: ميستدعيش stopPlayback (هو بيمسح الحالة)
        this.playing = n;
        this.repeatsLeft = Math.max(1, repeatTarget);
        if (stateLabel != null) stateLabel.setText("بيتشغّل: آية " + C.ar(n));
        try {
            // A new player is built for every play; preparation is asynchronous and the prepared
            // listener starts it, so streaming never blocks the UI thread.
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mp.setDataSource(url(n));
            mp.setOnPreparedListener(m -> {
                try { m.start(); } catch (Throwable ignored) {}
            });
            // A repeat goes back through playAyah, which builds a new player for the same verse.
            mp.setOnCompletionListener(m -> {
                repeatsLeft--;
                if (repeatsLeft > 0) {
                    // إعادة تلقائية للآية نفسها؛ playAyah يبدأ العدّ من الأول، فنرجّع الباقي
                    int left = repeatsLeft;
                    playAyah(playing);
                    repeatsLeft = left;
                } else {
                    stopPlayerOnly();
                    if (stateLabel != null)
                        stateLabel.setText("خلصت آية " + C.ar(playing) + " — دوس على آية تانية");
                }
            });
            // Returning true marks the error as handled, so the completion listener does not also
            // run.
            mp.setOnErrorListener((m, w, x) -> {
                stopPlayerOnly();
                if (stateLabel != null) stateLabel.setText("الصوت محتاج إنترنت. اتأكد من الاتصال وجرب تاني.");
                return true;
            });
            mp.prepareAsync();
        } catch (Throwable t) {
            stopPlayerOnly();
            if (stateLabel != null) stateLabel.setText("مش قادر أشغّل الآية دي دلوقتي.");
        }
    }

    private void stopPlayerOnly() {
        // Reset then release frees the player's resources; exceptions are swallowed so teardown
        // cannot throw, and mp is always nulled.
        try { if (mp != null) { mp.reset(); mp.release(); } } catch (Throwable ignored) {}
        mp = null;
    }

    private void stopPlayback() {
        stopPlayerOnly();
        if (stateLabel != null) stateLabel.setText("متوقف");
    }

    @Override
    protected void onPause() { super.onPause(); stopPlayback(); }

    @Override
    protected void onDestroy() { stopPlayerOnly(); super.onDestroy(); }

    @Override
    protected boolean canRebuild() { return true; }
}
