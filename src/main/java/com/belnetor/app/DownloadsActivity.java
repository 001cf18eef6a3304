/*
 * Lists the audio files in the app's external "audio" folder, grouped by the numeric reciter id at
 * the start of each file name. Each file, each reciter group and the whole folder can be deleted
 * behind a confirmation dialog. Names are parsed as underscore-separated fields: the first is the
 * reciter id, the second is matched against moshaf server hashes, and the last number before the
 * extension is the surah. build recreates the list from the directory on create, on every resume
 * and after each delete. Play sends the local path and looked-up metadata to PlayerService.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Downloaded surahs grouped by reciter, with play and delete. A file name starts with the
 *  reciter id and the moshaf server hash and ends with the surah number. */
public class DownloadsActivity extends BaseActivity {

    private LinearLayout list;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected void buildContent() {
        LinearLayout wrap = page("السور المنزّلة");
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(list);
        build();
    }

    /** Refreshes the list when the screen comes back. */
    @Override protected void onResume() { super.onResume(); if (list != null) build(); }

    /**
     * Static so any class with a Context can reach the same folder. mkdirs makes sure the folder
     * exists before it is listed, and its return value is ignored.
     */
    static File audioDir(Context c) {
        File d = new File(c.getExternalFilesDir(null), "audio");
        d.mkdirs();
        return d;
    }

    private File audioDir() { return audioDir(this); }

    /**
     * Reads the text before the first underscore as an int, so "7_-1234_2.mp3" gives 7. A
     * non-numeric prefix gives -1, and build skips that file.
     */
    private int reciterOf(String file) {
        try { return Integer.parseInt(file.split("_")[0]); } catch (Exception e) { return -1; }
    }

    /**
     * Drops the extension, then parses the text after the last underscore: "7_-1234_2.mp3" becomes
     * base "7_-1234_2", which gives 2. A name without a dot or with a non-numeric tail gives -1.
     */
    private int surahOf(String file) {
        try {
            String base = file.substring(0, file.lastIndexOf('.'));
            return Integer.parseInt(base.substring(base.lastIndexOf('_') + 1));
        } catch (Exception e) { return -1; }
    }

    /**
     * Compares the second field with String.hashCode of each moshaf server and returns the first
     * index that matches. A null reciter, a parse error or no match all fall back to moshaf 0.
     */
    private int moshafOf(String file, Data.Reciter r) {
        if (r == null) return 0;
        try {
            int hash = Integer.parseInt(file.split("_")[1]);
            for (int i = 0; i < r.moshaf.size(); i++) if (r.moshaf.get(i).server.hashCode() == hash) return i;
        } catch (Exception ignored) { }
        return 0;
    }

    /**
     * Sizes of at least 1048576 bytes are shown in megabytes with one decimal, so 3670016 shows as
     * 3.5. Smaller sizes use whole kilobytes by integer division, so 1500 shows as 1. Locale.ROOT
     * keeps the decimal point a dot on any device locale.
     */
    private String human(long b) {
        if (b >= 1048576) return String.format(Locale.ROOT, "%.1f م.ب", b / 1048576.0);
        return (b / 1024) + " ك.ب";
    }

    /**
     * Clears the list and rebuilds it from a fresh directory listing, so deleted files disappear
     * and new downloads appear without any cached state.
     */
    private void build() {
        list.removeAllViews();
        LinkedHashMap<Integer, List<File>> byReciter = new LinkedHashMap<>();
        long total = 0;
        File[] files = audioDir().listFiles();
        if (files != null) for (File f : files) {
            // Directories, files under 1000 bytes and unfinished downloads (.part) are neither
            // listed nor counted in the total.
            if (!f.isFile() || f.length() < 1000 || f.getName().endsWith(".part")) continue;
            int id = reciterOf(f.getName());
            if (id < 0) continue;
            // LinkedHashMap keeps reciter groups in the order their first file came from
            // listFiles, and that order is not guaranteed.
            if (!byReciter.containsKey(id)) byReciter.put(id, new ArrayList<>());
            byReciter.get(id).add(f);
            total += f.length();
        }
        if (byReciter.isEmpty()) {
            LinearLayout holder = card();
            TextView head = C.tv(this, "مفيش سور محمّلة لسه", 16, C.INK, Typeface.BOLD);
            head.setGravity(Gravity.CENTER);
            holder.addView(head);
            TextView hint = C.tv(this, "نزّل سورة من صفحة السماع وستظهر هنا للاستماع بدون إنترنت.", 12, C.MUTED, Typeface.NORMAL);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, C.dp(this, 6), 0, 0);
            holder.addView(hint);
            list.addView(holder, lp(0, 0, 0, 12));
            return;
        }

        // The summary counts reciter groups, not files, and sums only the files that passed the
        // filters above.
        TextView summary = C.tv(this, byReciter.size() + " قارئ · " + human(total) + " على الجهاز", 12, C.MUTED, Typeface.NORMAL);
        list.addView(summary, lp(4, 0, 4, 8));
        for (Map.Entry<Integer, List<File>> e : byReciter.entrySet()) {
            String name = "قارئ";
            // A linear scan over Data.reciters. An id that is not found keeps the generic label.
            for (Data.Reciter r : Data.reciters(this)) if (r.id == e.getKey()) { name = "الشيخ " + r.name; break; }
            List<File> set = e.getValue();

            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(C.dp(this, 4), C.dp(this, 6), C.dp(this, 4), C.dp(this, 6));
            TextView who = C.tv(this, name, 15, C.gold(), Typeface.BOLD);
            head.addView(who, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView reciterAction = C.tv(this, "حذف كل المنزّل", 13, C.INK, Typeface.BOLD);
            reciterAction.setBackground(C.pill(this, C.SOFT));
            reciterAction.setPadding(C.dp(this, 12), C.dp(this, 7), C.dp(this, 12), C.dp(this, 7));
            // name is reassigned inside the loop, so it is not effectively final; this copy is
            // what the click lambda captures.
            String reciterName = name;
            // Deletes only the files collected for this reciter during this build, then rebuilds
            // so the removed rows vanish.
            reciterAction.setOnClickListener(v -> confirm("حذف كل منزّل " + reciterName + "؟", "سيتم حذف " + set.size() + " سورة من هذا القارئ.", () -> {
                for (File f : set) f.delete();
                build();
            }));
            head.addView(reciterAction);
            list.addView(head);

            for (File f : set) {
                int surah = surahOf(f.getName());
                String sName = "سورة";
                // A surah that failed to parse (-1) matches no entry and keeps the generic label.
                for (Data.Surah s : Data.surahs(this)) if (s.n == surah) { sName = "سورة " + s.plain; break; }

                LinearLayout row = card();
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(C.dp(this, 12), C.dp(this, 10), C.dp(this, 12), C.dp(this, 10));
                ImageView play = C.icon(this, R.drawable.ic_play, C.gold(), 16);
                play.setBackground(C.round(C.SOFT, 100, this));
                play.setPadding(C.dp(this, 11), C.dp(this, 11), C.dp(this, 11), C.dp(this, 11));
                play.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this, 38), C.dp(this, 38)));
                play.setOnClickListener(v -> {
                    Data.Reciter rec = null;
                    int id = reciterOf(f.getName());
                    for (Data.Reciter r : Data.reciters(this)) if (r.id == id) { rec = r; break; }
                    String recName = rec == null ? "" : rec.name;
                    // Surah n is read at index n - 1 of Data.surahs; a name whose tail is no surah
                    // number (-1) has nothing to play.
                    if (surah < 1 || surah > Data.surahs(this).size()) return;
                    Data.Surah s = Data.surahs(this).get(surah - 1);
                    // Plays the local file; the stream pattern is only passed for a named reciter.
                    PlayerService.play(this, new String[]{f.getAbsolutePath()},
                            "سورة " + s.plain + (recName.length() > 0 ? " - " + recName : ""),
                            recName.length() > 0 ? Data.everyayahPattern(id) : null,
                            surah, s.count, recName, id, moshafOf(f.getName(), rec));
                });
                LinearLayout words = new LinearLayout(this);
                words.setOrientation(LinearLayout.VERTICAL);
                words.setPadding(C.dp(this, 12), 0, C.dp(this, 12), 0);
                words.addView(C.tv(this, sName, 16, C.INK, Typeface.BOLD));
                words.addView(C.tv(this, human(f.length()), 12, C.MUTED, Typeface.NORMAL));
                ImageView del = C.icon(this, R.drawable.ic_trash, C.MUTED, 16);
                del.setBackground(C.round(C.SOFT, 100, this));
                del.setPadding(C.dp(this, 10), C.dp(this, 10), C.dp(this, 10), C.dp(this, 10));
                del.setLayoutParams(new LinearLayout.LayoutParams(C.dp(this, 34), C.dp(this, 34)));
                String surahName = sName;
                // Deletes this single file, then rebuilds so the row, the group and the totals
                // update.
                del.setOnClickListener(v -> confirm("حذف " + surahName + "؟", "سيتم حذف الملف من الجهاز.", () -> { f.delete(); build(); }));
                row.addView(play);
                row.addView(words, new LinearLayout.LayoutParams(0, -2, 1f));
                row.addView(del);
                list.addView(row, lp(0, 0, 0, 8));
            }
        }
        TextView clear = button("حذف كل المنزّل", C.SOFT, C.RED);
        // The message counts the reciter groups from this build, but the action relists the folder
        // when confirmed.
        clear.setOnClickListener(v -> confirm("حذف كل المنزّل؟", "سيتم حذف " + byReciter.size() + " قارئ وكل سورهم من الجهاز.", () -> {
            // Deletes every regular file in the folder, including small or unparseable files that
            // build left off the list.
            File[] all = audioDir().listFiles();
            if (all != null) for (File f : all) if (f.isFile()) f.delete();
            build();
        }));
        list.addView(clear, lp(0, 14, 0, 8));
    }

    /**
     * Only the positive button runs the action. The negative button has no listener and just
     * dismisses the dialog.
     */
    private void confirm(String title, String msg, Action action) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton("امسح", (d, w) -> action.run())
                .setNegativeButton("إلغاء", null).show();
    }

    @Override protected boolean canRebuild() { return true; }

    /**
     * A local no-argument callback that carries each delete routine into confirm.
     */
    private interface Action { void run(); }
}
