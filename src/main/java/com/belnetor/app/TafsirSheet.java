/*
 * Builds and shows a dialog with the tafsir of one ayah, with the verse at the top and one chip
 * per tafsir source. The chosen source's id is kept in the shared "tafsir_id" preference. The chip
 * repaint and the text loader both read that preference, so a tap saves it first. load fetches
 * text on a background thread, reading an on-disk cache before the quran.com API, and posts the
 * result back to the UI thread. Once the dialog is showing, the scroll area is sized to fit short
 * text and capped for long text.
 */
package com.belnetor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Tafsir drawer for one ayah, in-app and offline-cached.
 * Tabbed by tafsir source; fetches from quran.com with on-disk caching so a tafsir
 * you have read once opens with no network next time.
 */
public class TafsirSheet {

    // quran.com tafsir ids: 16 Muyassar, 14 Ibn Kathir, 15 Tabari, 91 Saadi, 93 Wasit, 94 Baghawi, 90 Qurtubi
    static final int[] IDS   = {16, 91, 14, 15, 93, 94, 90};
    static final String[] NAMES = {"الميسر", "السعدي", "ابن كثير", "الطبري", "الوسيط", "البغوي", "القرطبي"};
    private static final String API = "https://api.quran.com/api/v4/tafsirs/%d/by_ayah/%d:%d";

    /** page is used to show the juz number in the caption. */
    public static void show(Activity act, int surah, int ayah, int page) {
        // surah is 1-based while the surahs list is indexed from 0, hence the minus one.
        Data.Surah s = Data.surahs(act).get(surah - 1);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(C.CARD);

        // ── header: close · AYAH N · spacer ──────────────────────────────────────────
        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(C.dp(act, 18), C.dp(act, 14), C.dp(act, 12), C.dp(act, 8));

        // AlertDialog reference (assigned after building) — the close button dismisses
        // just this tafsir dialog.
        final android.app.AlertDialog[] dlgRef = new android.app.AlertDialog[1];
        LinearLayout backBox = new LinearLayout(act);
        backBox.setGravity(Gravity.CENTER);
        backBox.setLayoutParams(new LinearLayout.LayoutParams(C.dp(act, 40), C.dp(act, 40)));
        backBox.addView(C.icon(act, R.drawable.ic_close, C.MUTED, 20));
        backBox.setOnClickListener(x -> { if (dlgRef[0] != null) dlgRef[0].dismiss(); });
        head.addView(backBox);

        TextView ayahLbl = C.tv(act, "الآية " + ar(ayah), 17,
                C.gold(), Typeface.BOLD);
        ayahLbl.setGravity(Gravity.CENTER);
        head.addView(ayahLbl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // An equal spacer opposite the close button keeps the label centred.
        TextView spacer = C.tv(act, "", 17, C.INK, Typeface.NORMAL);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(C.dp(act, 40), C.dp(act, 40)));
        head.addView(spacer);
        root.addView(head);

        View hr = new View(act); hr.setBackgroundColor(C.LINE);
        // The max with 1 keeps the divider at least one pixel tall even if 0.7dp converts to 0 on
        // a low-density screen.
        root.addView(hr, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, C.dp(act, 0.7f))));

        final ScrollView scroll = new ScrollView(act);
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(C.dp(act, 16), C.dp(act, 12), C.dp(act, 16), C.dp(act, 16));
        scroll.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The height starts as WRAP_CONTENT and is changed in the post-layout step near the end,
        // once the body's real height is known.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── the verse panel — Mushaf face, ornate ﴿N﴾, spacious line height ──────────
        LinearLayout vt = new LinearLayout(act);
        vt.setOrientation(LinearLayout.VERTICAL);
        vt.setBackground(C.cardBg(act));   // themed card
        vt.setPadding(C.dp(act, 14), C.dp(act, 24), C.dp(act, 14), C.dp(act, 22));
        String verse = Data.ayah(act, surah, ayah).trim() + " \ufd3f" + ar(ayah) + "\ufd3e";
        TextView vtx = C.tv(act, verse, 23, C.INK, Typeface.NORMAL);
        vtx.setTypeface(mushafFace(act));
        vtx.setLineSpacing(C.dp(act, 16), 1.35f);
        vtx.setIncludeFontPadding(true);
        // Arabic flow, centred
        vtx.setTextDirection(View.TEXT_DIRECTION_RTL);
        vtx.setGravity(Gravity.CENTER);
        vt.addView(vtx, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(vt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // faded caption: surah, ayah and juz
        TextView cap = C.tv(act, "سورة " + s.plain + " — الآية " + ar(ayah)
                + " · الجزء " + ar(juzOf(act, page)), 12, C.MUTED, Typeface.NORMAL);
        cap.setGravity(Gravity.CENTER);
        cap.setPadding(0, C.dp(act, 10), 0, C.dp(act, 14));
        body.addView(cap);

        // ── source label pinned to the END (right in RTL) ─────────────────────────────
        TextView srcLbl = C.tv(act, "اختر التفسير", 13, C.MUTED, Typeface.BOLD);
        srcLbl.setGravity(Gravity.END);
        srcLbl.setPadding(0, 0, C.dp(act, 2), C.dp(act, 8));
        body.addView(srcLbl);

        // ── two rows of source chips, aligned to the end ──────────────────────────────
        final TextView[] chips = new TextView[IDS.length];
        LinearLayout rowA = chipRow(act);
        LinearLayout rowB = chipRow(act);
        body.addView(rowA);
        body.addView(rowB, topMargin(act, 6));

        final TextView srcTag = C.tv(act, "", 12, C.MUTED, Typeface.NORMAL);
        srcTag.setGravity(Gravity.END);
        srcTag.setPadding(0, C.dp(act, 12), C.dp(act, 2), C.dp(act, 6));
        body.addView(srcTag);

        // ── the tafsir text panel ─────────────────────────────────────────────────────
        LinearLayout tp = new LinearLayout(act);
        tp.setOrientation(LinearLayout.VERTICAL);
        tp.setBackground(C.cardBg(act));
        tp.setPadding(C.dp(act, 16), C.dp(act, 14), C.dp(act, 16), C.dp(act, 18));
        final TextView txt = C.tv(act, "", 16, C.INK, Typeface.NORMAL);
        txt.setTypeface(naskh(act));
        txt.setLineSpacing(C.dp(act, 9), 1.55f);
        // read the tafsir as right-to-left paragraphs
        txt.setTextDirection(View.TEXT_DIRECTION_RTL);
        txt.setGravity(Gravity.END);
        tp.addView(txt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(tp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // An unknown stored id maps to index 0 through indexOf, and the clamp keeps the index
        // inside IDS. The default 16 is the first entry.
        int sel = Math.max(0, Math.min(IDS.length - 1, indexOf(Data.prefs(act).getInt("tafsir_id", 16))));
        // PAINT reads the preference again each time it runs instead of using sel, so after a tap
        // it shows the id that was just saved.
        final Runnable[] PAINT = new Runnable[1];
        PAINT[0] = () -> {
            int a = Math.max(0, Math.min(IDS.length - 1, indexOf(Data.prefs(act).getInt("tafsir_id", 16))));
            for (int i = 0; i < chips.length; i++) {
                boolean on = (i == a);
                chips[i].setTextColor(on ? C.onGold() : C.INK);  // legible on the gold pill
                chips[i].setBackground(C.round(on ? C.ACCENT : C.SOFT, 100, act));
                chips[i].setTypeface(on ? C.uiBold(act) : C.ui(act));
            }
            srcTag.setText("المصدر: " + NAMES[a] + " · quran.com");
        };
        for (int i = 0; i < IDS.length; i++) {
            final int idx = i; final int id = IDS[i];
            TextView chip = C.tv(act, NAMES[i], 12, C.INK, Typeface.NORMAL);
            chip.setGravity(Gravity.CENTER);        // label centred
            chip.setSingleLine(true);               // short names stay on one line
            chip.setPadding(C.dp(act, 14), C.dp(act, 9), C.dp(act, 14), C.dp(act, 9));
            chip.setBackground(C.round(C.SOFT, 100, act));
            chip.setOnClickListener(x -> {
                // Saving must come before PAINT, because PAINT reads the selection back from
                // preferences. apply() updates the in-memory value at once, so the next line
                // already sees the new id.
                Data.prefs(act).edit().putInt("tafsir_id", IDS[idx]).apply();
                PAINT[0].run();
                load(act, id, surah, ayah, txt);
            });
            chips[i] = chip;
            // Chips 0–3 go into the first row and the remaining three into the second row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = C.dp(act, 6);
            (i < 4 ? rowA : rowB).addView(chip, lp);
        }
        // The initial paint and load use the saved source, so the dialog opens on the last tafsir
        // the user chose.
        PAINT[0].run(); load(act, IDS[sel], surah, ayah, txt);

        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(act).setView(root).create();
        dlgRef[0] = dlg;                       // close button dismisses this tafsir only
        dlg.show();
        // HEIGHT-AWARE sizing: short tafsir shrinks to content; long one caps + scrolls.
        // post runs after the first layout pass, so body.getHeight() is measured by then. For
        // example, on a 2000px-tall screen maxH is 1560. A 900px body keeps WRAP_CONTENT, while a
        // 3000px body is capped at 1560 and scrolls.
        scroll.post(() -> {
            int maxH = (int) (act.getResources().getDisplayMetrics().heightPixels * 0.78f);
            int natural = body.getHeight();
            scroll.getLayoutParams().height = (natural <= maxH) ? ViewGroup.LayoutParams.WRAP_CONTENT : maxH;
            scroll.requestLayout();
        });
        // getWindow() can return null, so the window tweaks are skipped in that case.
        if (dlg.getWindow() != null) {
            // TRANSPARENT window so the drawer's own background shows instead of the
            // system's default dialog background.
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The window fills the screen width, and its height follows the content that the step
            // above sizes.
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // ── layout helpers ────────────────────────────────────────────────────────────────
    private static LinearLayout chipRow(Activity act) {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.END);
        return r;
    }
    private static LinearLayout.LayoutParams topMargin(Activity act, float dp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = C.dp(act, dp);
        return p;
    }
    /**
     * Maps a source id to its position in IDS. An id that is not in the table falls back to 0, the
     * first source.
     */
    private static int indexOf(int id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i] == id) return i;
        return 0;
    }
    /**
     * Scans all 30 juz and keeps the last one whose start page is at or before page, skipping
     * starts of 0 or less. For example, if juz 2 started on page 22 and juz 3 on page 42, page 30
     * would give 2. A page before every start gives 1.
     */
    private static int juzOf(Activity act, int page) {
        int juz = 1;
        for (int j = 1; j <= 30; j++) {
            int jp = Data.juzStartPage(act, j);
            if (jp > 0 && jp <= page) juz = j;
        }
        return juz;
    }
    static String ar(int n) { return C.ar(n); }

    /** The Quran Mushaf face (calligraphy verse). */
    private static Typeface mushafFace(Activity act) {
        // Throwable is caught, so any failure to load the face falls back to the default typeface.
        try { return C.mushaf(act); } catch (Throwable e) { return Typeface.DEFAULT; }
    }
    /** A clean Arabic naskh face so the long tafsir text is comfortable to read. */
    private static Typeface naskh(Activity act) {
        // A missing or unreadable font asset falls back to the default typeface instead of
        // breaking the dialog.
        try { return Typeface.createFromAsset(act.getAssets(), "fonts/Amiri-Regular.ttf"); }
        catch (Throwable e) { return Typeface.DEFAULT; }
    }

    // ── on-disk offline cache + network fetch ─────────────────────────────────────────
    private static File cacheFile(Activity act, int tafId, int surah, int ayah) {
        // There is one file per source, surah and ayah. For example, tafId 91 with 2:255 gives
        // "91_2_255.txt" under the "tafsir" folder, which is created on first use.
        File dir = new File(act.getExternalFilesDir(null), "tafsir");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, tafId + "_" + surah + "_" + ayah + ".txt");
    }

    /**
     * Shows a placeholder, then on a worker thread tries the cache, then the network. Any text
     * found is written back to the cache. The UI update happens on the main thread through
     * runOnUiThread, and only while out still waits for this source: a slower fetch for a source
     * tapped earlier does not overwrite the one chosen after it.
     */
    private static void load(Activity act, int tafId, int surah, int ayah, TextView out) {
        out.setText("جاري الجلب…"); out.setTextColor(C.MUTED); out.setTag(tafId);
        final File cache = cacheFile(act, tafId, surah, ayah);
        new Thread(() -> {
            String text = null;
            // An empty file is treated as missing, so it is fetched again.
            if (cache.exists() && cache.length() > 0) text = read(cache);   // offline-first
            if (text == null) text = fetch(tafId, surah, ayah);
            if (text != null) {
                // This runs for cached text too, rewriting the file with the same content.
                try (OutputStream os = new FileOutputStream(cache)) {
                    os.write(text.getBytes("UTF-8"));
                } catch (Exception ignored) { /* cache best-effort */ }
            } else if (tafId == 16) {
                // last resort for Muyassar: the locally available tafsir
                text = Data.tafsir(act, surah, ayah);
            }
            final String t = text;
            act.runOnUiThread(() -> {
                if (!Integer.valueOf(tafId).equals(out.getTag())) return;
                // Blank or null text shows the retry message. Tapping a chip calls load again.
                if (t == null || t.trim().length() == 0) {
                    out.setTextColor(C.MUTED);
                    out.setText("تعذّر جلب التفسير — تحقّق من الاتصال ثم اضغط المصدر مرة أخرى.");
                } else {
                    out.setTextColor(C.INK);
                    out.setText(t.trim());
                }
            });
        }).start();
    }

    /**
     * Reads the whole file in a single read call. It returns null when no bytes were read or on
     * any exception, which makes load fall through to fetch.
     */
    private static String read(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            byte[] b = new byte[(int) f.length()];
            int n = fis.read(b); fis.close();
            if (n > 0) return new String(b, 0, n, "UTF-8");
        } catch (Exception ignored) { }
        return null;
    }

    private static String fetch(int tafId, int surah, int ayah) {
        HttpURLConnection c = null;
        try {
            // Locale.ROOT keeps the formatted numbers as ASCII digits in the URL whatever the
            // device locale is.
            URL u = new URL(String.format(Locale.ROOT, API, tafId, surah, ayah));
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            // Any status other than 200 yields null, so the caller can use its fallback.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384]; int n;
            while ((n = in.read(chunk)) != -1) bo.write(chunk, 0, n);
            in.close();
            String body = new String(bo.toByteArray(), "UTF-8");
            JSONObject root = new JSONObject(body);
            String text = "";
            // Expects a "tafsir" object with a "text" field. If either is absent, text stays empty
            // and the method returns null.
            if (!root.isNull("tafsir")) {
                JSONObject tf = root.optJSONObject("tafsir");
                if (tf != null) text = tf.optString("text", "");
            }
            // Text that is empty after strip returns null, so load treats it as a failure.
            return strip(text).length() > 0 ? strip(text) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // The connection is released on every path, including the early return on a non-200
            // status.
            if (c != null) c.disconnect();
        }
    }

    /** Clean quran.com HTML into plain Arabic text. */
    static String strip(String s) {
        // null yields an empty string, which fetch treats as no text.
        if (s == null) return "";
        s = s.replaceAll("(?i)<br\\s*/?>", "\n");
        s = s.replaceAll("(?i)</p>", "\n");
        s = s.replaceAll("<[^>]+>", "");
        s = s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
             .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
        // Runs of spaces or tabs become one space, and three or more newlines become a single
        // blank line.
        s = s.replaceAll("[ \\t]+", " ").replaceAll("\n{3,}", "\n\n");
        return s.trim();
    }
}
