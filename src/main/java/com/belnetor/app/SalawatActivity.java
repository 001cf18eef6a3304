/*
 * The salawat reminder's own screen: the on/off switch, the interval, the sound (the user's own
 * recording copied into the app's files, or back to the bundled default), its volume, a test play
 * and the next and last run times. Every change goes through Salawat first, reschedules through
 * SalawatScheduler when the reminder is on, and then redraws the whole page from the stored
 * values. SalawatScheduler's alarm-clock entry opens this screen too.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SalawatActivity extends BaseActivity {
    /**
     * Request code for the audio document picker; onActivityResult ignores any result carrying a
     * different code.
     */
    private static final int PICK_SALAWAT = 77;

    @Override protected boolean canRebuild() { return true; }
    @Override protected void buildContent() { build(); }
    @Override protected String currentTab() { return "more"; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    /** Redraws after the current click or dialog callback has returned. */
    private void rebuild() {
        View root = (getWindow() == null) ? null : getWindow().getDecorView();
        if (root == null) { build(); return; }
        root.post(this::build);
    }

    private void build() {
        LinearLayout page = page("الصلاة على النبي");

        TextView intro = C.tv(this,
                "تذكير بصوت بالصلاة على النبي ﷺ كل فترة تختارها، حتى والتطبيق مقفول.",
                12, C.MUTED, Typeface.NORMAL);
        intro.setGravity(Gravity.RIGHT);
        intro.setLineSpacing(0, 1.4f);
        page.addView(intro, lp(2, 0, 2, 10));

        boolean on = Salawat.enabled(this);
        LinearLayout master = row("تذكير الصلاة على النبي",
                on ? "يعمل كل " + C.num(Salawat.minutes(this)) + " دقيقة" : "متوقف", null);
        View sw = switchView(on);
        master.removeViewAt(master.getChildCount() - 1);
        master.addView(sw);
        sw.setOnClickListener(v -> {
            boolean nv = !Salawat.enabled(this);
            Salawat.setEnabled(this, nv);
            if (nv) {
                SalawatScheduler.schedule(this);
                SalawatScheduler.warnIfInexact(this);
            } else SalawatScheduler.cancel(this);
            rebuild();
        });
        master.setOnClickListener(v -> sw.performClick());
        page.addView(master, lp(0, 0, 0, 8));

        // Exact alarms off: the reminder may drift, and the permissions screen can fix it.
        if (on && !SalawatScheduler.exactAllowed(this)) {
            page.addView(row("المنبه الدقيق مقفول", "النظام ممكن يأخر التذكير — اضغط للسماح",
                    v -> startActivity(new android.content.Intent(this, PermissionsActivity.class))), lp(0, 0, 0, 8));
        }

        page.addView(row("يتكرر كل", C.num(Salawat.minutes(this)) + " دقيقة — اضغط للتغيير",
                v -> pickInterval()), lp(0, 0, 0, 8));

        page.addView(row("الصوت", Salawat.sourceLabel(this) + " — اضغط لاختيار تسجيل من جهازك",
                v -> pickSalawatFile()), lp(0, 0, 0, 8));
        if (Salawat.userFile(this) != null) {
            page.addView(row("ارجع للصوت الافتراضي", "يلغي تسجيلك ويرجع الصوت المضمّن في التطبيق", v -> {
                Salawat.setUserFile(this, null);
                rebuild();
            }), lp(0, 0, 0, 8));
        }

        page.addView(volumeRow(Levels.SALAWAT, "مستوى الصوت",
                "اسحب وهتسمع المستوى وأنت بتختار."), lp(0, 0, 0, 8));

        page.addView(row("جرّب دلوقتي", "يشغّل التذكير مرة واحدة زي ما هيوصلك",
                v -> SalawatScheduler.playNow(this)), lp(0, 0, 0, 8));

        long next = SalawatScheduler.nextAt(this), last = SalawatScheduler.lastAt(this);
        TextView times = C.tv(this, "القادم: " + (on && next > 0 ? when(next) : "—")
                + " · آخر مرة: " + (last > 0 ? when(last) : "—"), 12, C.MUTED, Typeface.NORMAL);
        times.setGravity(Gravity.RIGHT);
        page.addView(times, lp(2, 4, 2, 0));
    }

    /** "h:mm" with Latin digits, as the reminders hub prints times. */
    private static String when(long at) {
        return new SimpleDateFormat("h:mm", Locale.ROOT).format(new Date(at));
    }

    /** فترة التكرار: قيم شائعة بالدقائق أو "رقم آخر" */
    private void pickInterval() {
        String[] opts = {"كل 5 دقائق", "كل 10 دقائق", "كل 15 دقيقة", "كل 20 دقيقة",
                "كل 30 دقيقة", "كل 45 دقيقة", "كل ساعة", "كل ساعتين", "رقم آخر..."};
        new android.app.AlertDialog.Builder(this).setTitle("يتكرر كل")
                .setItems(opts, (d, w) -> {
                    // Entries 0 to 7 map by position to the minutes array, so 6 gives 60 and 7
                    // gives 120; entry 8 opens the free-entry dialog instead.
                    if (w < 8) {
                        Salawat.setMinutes(this, new int[]{5, 10, 15, 20, 30, 45, 60, 120}[w]);
                        if (Salawat.enabled(this)) SalawatScheduler.schedule(this);
                        rebuild();
                    } else customInterval();
                })
                .show();
    }

    private void customInterval() {
        android.widget.EditText et = new android.widget.EditText(this);
        et.setHint("عدد الدقائق (1 أو أكثر)");
        // ألوان نص تناسب خلفية الشيت
        et.setTextColor(C.sheetInk());
        et.setHintTextColor(C.sheetMuted());
        // The number input class brings up a digits keyboard.
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Prefilled with the current interval, so pressing Save without editing keeps it.
        et.setText(String.valueOf(Salawat.minutes(this)));
        new android.app.AlertDialog.Builder(this).setTitle("كل كام دقيقة؟")
                .setView(et)
                .setPositiveButton("حفظ", (d, w) -> {
                    // Starts from the current value so that an empty or unparsable entry keeps it.
                    // Values below 1, such as 0 or a negative number, are raised to 1.
                    int m = Salawat.minutes(this);
                    try { m = Integer.parseInt(et.getText().toString().trim()); }
                    catch (Exception ignored) {}
                    Salawat.setMinutes(this, m < 1 ? 1 : m);
                    if (Salawat.enabled(this)) SalawatScheduler.schedule(this);
                    rebuild();
                })
                .setNegativeButton("إلغاء", null).show();
    }

    /** يسمح للمستخدم يختار تسجيله من ملفات الجهاز ويعتمده صوتًا للصلاة على النبي */
    private void pickSalawatFile() {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, and the
        // type limits it to audio.
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        // Starting the picker throws when no app handles the intent, and a toast is shown instead.
        try { startActivityForResult(i, PICK_SALAWAT); }
        catch (Exception e) {
            android.widget.Toast.makeText(this,
                    "لا يوجد تطبيق لاختيار الملفات", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // Returns early on other request codes, on cancellation, or when the result carries no
        // URI.
        if (req != PICK_SALAWAT || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            android.net.Uri uri = data.getData();
            // Always writes to the same internal file name, so a new pick replaces the previous
            // recording.
            java.io.File out = new java.io.File(getFilesDir(), "salawat_user.audio");
            java.io.InputStream in = getContentResolver().openInputStream(uri);
            java.io.OutputStream os = new java.io.FileOutputStream(out);
            // Copies in 16 KiB chunks until read returns -1.
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
            os.close(); in.close();
            // A copy smaller than 1000 bytes is treated as empty or invalid and is not registered
            // with Salawat.
            if (out.length() < 1000) {
                android.widget.Toast.makeText(this, "الملف فارغ أو غير صالح",
                        android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // Salawat gets the internal copy's path, so playback does not need continued access to
            // the picked URI.
            Salawat.setUserFile(this, out.getAbsolutePath());
            android.widget.Toast.makeText(this, "تم استخدام تسجيلك",
                    android.widget.Toast.LENGTH_SHORT).show();
            rebuild();
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "تعذر قراءة الملف",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
