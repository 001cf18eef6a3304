/*
 * Builds the adhan settings page entirely in code and rebuilds it from scratch after every change,
 * so each row always reflects the stored preferences instead of updating views in place. A master
 * switch, a volume row, a one-voice-for-all row and five per-prayer rows write to the shared
 * preferences and PrayerScheduler, then call rebuild. Voice choice goes through openVoiceDialog,
 * whose last row opens the system file picker. onActivityResult then asks for a name, addSound
 * copies the file on a worker thread, and reopenPrayer remembers which voice dialog to reopen
 * across that round trip. Previews go through AdhanPreview, which is stopped when the page is
 * destroyed.
 */
package com.belnetor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * صفحة الأذان مستقلة: تشغيله للصلوات الخمس وكل منها بصوت مختلف.
 */
public class AdhanActivity extends BaseActivity {

    /**
     * Sentinel for reopenPrayer meaning no voice dialog is waiting to reopen; it must differ from
     * -1, which means all five prayers, and from the prayer indices 0 to 4.
     */
    private static final int NO_REOPEN = -99;

    /**
     * Indexed by prayer 0 to 4, the same index used in the adhan_voice_<i> keys and by
     * PrayerCalc.adhanFor; openVoiceDialog reads NAMES[prayer] for any non-negative prayer.
     */
    private static final String[] NAMES = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The page is built synchronously here so it has content on first draw; onResume then
        // posts another build on top of this one.
        buildContent();
    }

    @Override protected void buildContent() { build(); }

    /** بيعيد بناء الصفحة كل ما المستخدم يرجع لها. */
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up any preference changes made while the page was not
        // in front.
        rebuild();
    }

    @Override
    protected String currentTab() { return "more"; }

    @Override
    protected boolean canRebuild() { return true; }

    @Override
    protected void onDestroy() {
        // Stops a running preview so it does not keep playing after the page is gone; an adhan
        // started by AdhanReceiver is not touched here.
        AdhanPreview.stop();
        super.onDestroy();
    }

    /**
     * With a window present, build is posted to the decor view so it runs on a later pass of the
     * UI thread, after the click handler or lifecycle call that asked for it has returned; without
     * a decor view it builds at once.
     */
    private void rebuild() {
        android.view.Window window = getWindow();
        android.view.View decor = window == null ? null : window.getDecorView();
        if (decor == null) {
            build();
        } else {
            decor.post(this::build);
        }
    }

    /**
     * هل هناك صلاة واحدة على الأقل بصوت أذان؟
     *
     * @return صحيح طالما إن صلاة واحدة في الأقل فيها صوت أذان
     */
    private boolean anyOn() {
        // Stops at the first enabled prayer and returns false only when all five are off, which is
        // the value stored in adhan_on.
        for (int i = 0; i < 5; i++) {
            if (PrayerCalc.adhanFor(this, i)) return true;
        }
        return false;
    }

    /** عدد الصلوات اللي بصوت أذان، عشان يظهر في مفتاح التحكم الكلي. */
    private int count() {
        // Counts enabled prayers 0 to 4; for example, Fajr, Asr and Isha on gives 3, shown as 3 of
        // 5 in the master row.
        int n = 0;
        for (int i = 0; i < 5; i++) {
            if (PrayerCalc.adhanFor(this, i)) n++;
        }
        return n;
    }

    private void build() {
        LinearLayout box = page("الأذان");

        TextView hint = C.tv(this,
                "الأذان مستقل عن باقي أصوات التطبيق: إيقافه لا يوقف تذكير الصلاة على النبي.",
                12f, C.MUTED, Typeface.NORMAL);
        hint.setGravity(Gravity.RIGHT);
        hint.setLineSpacing(0, 1.4f);
        box.addView(hint, lp(2, 0, 2, 10));

        // مفتاح التحكم الكلي فوق كل الصلوات: يسمع الأذان ولا لأ.
        boolean adhanMaster = PrayerScheduler.adhanMaster(this);
        // The subtitle depends only on the master flag; with the master off it reports no sound
        // even if some per-prayer flags are still on, because those flags are left untouched.
        LinearLayout master = row("صوت الأذان",
                adhanMaster
                        ? "يعمل — " + C.num(count()) + " من 5 صلوات"
                        : "متوقف — لا صوت لأي صلاة",
                null);
        // إطار بلون التمييز عشان يبين إن ده المفتاح الرئيسي.
        GradientDrawable mb = C.round(0x1FC9A227, 14, this);
        // Math.max keeps the stroke at least 1 wide.
        mb.setStroke(Math.max(1, C.dp(this, 1)), C.ACCENT);
        master.setBackground(mb);

        // بنشيل آخر عنصر في الصف ونحط المفتاح مكانه.
        View mSw = switchView(adhanMaster);
        master.removeViewAt(master.getChildCount() - 1);
        master.addView(mSw);
        // The last child added by row() has just been replaced by this switch, so the switch sits
        // in the row's trailing slot.
        mSw.setOnClickListener(v -> {
            // The new value comes from the stored flag at click time, not from adhanMaster
            // captured at build time, so a stale page still toggles the real state.
            boolean nv = !PrayerScheduler.adhanMaster(this);
            if (!nv) {
                // يطفيه وهو شغال الآن → يسكته فوراً قبل ما يقفل.
                AdhanReceiver.stopNow();
                // Turning the master off also stops AdhanService; turning it on only stores the
                // flag.
                stopService(new android.content.Intent(this, AdhanService.class));
            }
            PrayerScheduler.setAdhanMaster(this, nv);
            rebuild();
        });
        // A tap anywhere on the master row is forwarded to the switch, so both go through the same
        // handler.
        master.setOnClickListener(v -> mSw.performClick());
        box.addView(master, lp(0, 0, 0, 10));

        // مستوى صوت الأذان.
        box.addView(volumeRow(Levels.ADHAN, "مستوى صوت الأذان",
                "المستوى اللي تختاره هو الصوت اللي هيطلع. التطبيق بيرفع صوت المنبه للمستوى ده "
                        + "وقت الأذان، وبيرجّعه زي ما كان أول ما يخلص أو توقفه. لو الموبايل على "
                        + "«عدم الإزعاج»، النظام ممكن يمنع التغيير."),
                lp(0, 0, 0, 10));

        // صوت واحد لكل الصلوات: الاختيار بيتكتب على الخمسة.
        box.addView(row("صوت واحد للخمسة",
                PrayerCalc.voiceLabel(this, PrayerCalc.voiceFor(this, -1))
                        + " — اختر صوتًا واحدًا لكل الصلوات",
                v -> pickVoiceAll()), lp(0, 0, 0, 10));

        for (int i = 0; i < 5; i++) {
            boolean on = PrayerCalc.adhanFor(this, i);
            // Voice lookup falls back from the per-prayer key to adhan_voice and then to 2; for
            // example, if adhan_voice_3 is unset and adhan_voice is 5, Maghrib shows voice 5.
            // openVoiceDialog and AdhanReceiver use the same chain.
            int v = Data.prefs(this).getInt("adhan_voice_" + i,
                    Data.prefs(this).getInt("adhan_voice", 2));
            String name = NAMES[i];
            String sub = on ? PrayerCalc.voiceLabel(this, v)
                    : "متوقف — لا أذان لهذه الصلاة";

            // Copied into a final local so the click lambdas capture this iteration's index.
            final int prayer = i;
            LinearLayout r = row(name, sub, vv -> pickVoice(prayer));
            View sw = switchView(on);
            // يشيل آخر عنصر في الصف ويحط مكانه مفتاح الصلاة دي؛ نقرة الصف تفتح اختيار الصوت.
            r.removeViewAt(r.getChildCount() - 1);
            // سهم يفتح اختيار الصوت.
            android.widget.ImageView go =
                    C.icon(this, R.drawable.ic_chevron, C.MUTED, 18);
            go.setPadding(C.dp(this, 10), 0, C.dp(this, 2), 0);
            go.setOnClickListener(vv -> pickVoice(prayer));
            // The chevron is added before the switch, so the switch ends up last in the row.
            r.addView(go);
            r.addView(sw);
            sw.setOnClickListener(x -> {
                // The flag is read fresh and inverted on each tap, so repeated taps on an old page
                // still alternate correctly.
                PrayerCalc.setAdhanFor(this, prayer, !PrayerCalc.adhanFor(this, prayer));
                // adhan_on معناه «أي صلاة فيها أذان».
                Data.prefs(this).edit().putBoolean("adhan_on", anyOn()).apply();
                // Rescheduling runs after both preference writes, so it sees the new per-prayer
                // flag and the updated adhan_on.
                PrayerScheduler.schedule(this);
                rebuild();
            });
            box.addView(r, lp(0, 0, 0, 8));
        }

        // ═══ معاينة الصوت ═══
        // المعاينة بتقف بعد 20 ثانية، مش الأذان كله.
        boolean playing = AdhanPreview.playing();
        // The preview always uses the global adhan_voice with the same default of 2, not any
        // per-prayer choice.
        final int previewVoice = Data.prefs(this).getInt("adhan_voice", 2);
        LinearLayout listen = row(
                playing ? "إيقاف التجربة" : "اسمع 20 ثانية",
                playing ? "بيتشغل الآن " + PrayerCalc.voiceLabel(this, previewVoice)
                        + " — اضغط للإيقاف"
                        : "مقتطف قصير من " + PrayerCalc.voiceLabel(this, previewVoice)
                        + " — الصلاة بتشغّل التسجيل كامل",
                v -> {
                    // Reads AdhanPreview.playing() again instead of the captured playing, because
                    // the preview may have ended on its own since the page was built.
                    if (AdhanPreview.playing()) AdhanPreview.stop();
                    else AdhanPreview.play(getApplicationContext(), previewVoice);
                    rebuild();   // عشان يبدّل النص حسب الحالة
                });
        box.addView(listen, lp(0, 4, 0, 8));
    }

    // ═══ إضافة صوت من تليفونك ═══

    /** يفتح منتقي الملفات لاختيار ملف صوتي. */
    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        try {
            startActivityForResult(i, PICK_AUDIO);
        } catch (Exception e) {
            Toast.makeText(this, "مفيش تطبيق لاختيار الملفات على الجهاز", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code matched in onActivityResult; results with any other code are ignored there.
     */
    private static final int PICK_AUDIO = 4711;

    /** الصلاة اللي نفتح اختيار الصوت ليها بعد الإضافة. -1 يعني الصلوات الخمس، وNO_REOPEN يعني مفيش. */
    private int reopenPrayer = NO_REOPEN;

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Returns early on a cancelled picker, another request code or a missing URI, so no naming
        // dialog appears.
        if (req != PICK_AUDIO || res != RESULT_OK || data == null || data.getData() == null) return;

        android.net.Uri uri = data.getData();
        // بنقترح اسم الملف من غير الامتداد، والمستخدم يقدر يعدله.
        String suggested = CustomAdhan.withoutExtension(CustomAdhan.displayName(this, uri));

        EditText input = new EditText(this);
        input.setText(suggested);
        input.setTextColor(C.sheetInk());
        input.setHintTextColor(C.sheetMuted());
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        input.setPadding(C.dp(this, 18), C.dp(this, 12), C.dp(this, 18), C.dp(this, 12));

        // The save lambda captures the URI; cancelling drops it and leaves reopenPrayer set.
        new AlertDialog.Builder(this)
                .setTitle("اسم الصوت")
                .setMessage("هو ده اللي هيظهر في قائمة المؤذنين.")
                .setView(input)
                .setPositiveButton("حفظ", (d, w) -> addSound(uri, input.getText().toString(), suggested))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /** بينسخ الملف في الخلفية، ولو كان فيه اختيار صوت مفتوح قبلها بيرجع يفتحه. */
    private void addSound(android.net.Uri uri, String name, String fallback) {
        // Blank or whitespace-only input falls back to the suggested name; for example, "  Makkah
        // " becomes "Makkah", while "   " becomes the suggested name.
        String n = (name == null || name.trim().length() == 0) ? fallback : name.trim();
        Toast.makeText(this, "بينسخ الملف…", Toast.LENGTH_SHORT).show();

        // The copy runs on a plain thread so a large file does not block the UI; every toast,
        // rebuild and dialog is posted back through runOnUiThread.
        new Thread(() -> {
            String err = null;
            try {
                CustomAdhan.add(getApplicationContext(), uri, n);
            } catch (Exception e) {
                // Any exception becomes a user-facing message from CustomAdhan.message, which
                // replaces the success path.
                err = CustomAdhan.message(e);
            }
            final String error = err;
            runOnUiThread(() -> {
                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    return;
                }
                // بنعيد بناء الصفحة عشان يظهر الصوت الجديد.
                rebuild();
                Toast.makeText(this, "اتضاف: " + n, Toast.LENGTH_SHORT).show();
                // Reopens the voice dialog the user came from, where -1 reopens the all-prayers
                // dialog; the field is cleared first so a later add does not reopen it again. A
                // page left before the copy finished has no window to show it on.
                if (reopenPrayer != NO_REOPEN && !isFinishing() && !isDestroyed()) {
                    int p = reopenPrayer;
                    reopenPrayer = NO_REOPEN;
                    openVoiceDialog(p);
                }
            });
        }).start();
    }

    /**
     * تأكيد قبل حذف صوت مضاف؛ الصلاة اللي كانت عليه بترجع للصوت الاحتياطي.
     */
    private void askDelete(final int voiceId, final int prayer, final AlertDialog parent) {
        // voiceId is the adapter's list position, the same index that the adhan_voice keys store.
        String name = CustomAdhan.nameAt(this, voiceId);
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("حذف «" + name + "»؟")
                .setMessage("الملف هيتحذف من التطبيق. ولو كان هو المختار لصلاة، "
                        + "هترجع لصوت «" + PrayerCalc.fallbackName() + "».")
                .setPositiveButton("حذف", (dlg, w) -> {
                    // بنوقف المعاينة قبل ما الملف يتمسح.
                    AdhanPreview.stop();
                    CustomAdhan.remove(getApplicationContext(), voiceId);
                    // The parent list is dismissed and opened again through openVoiceDialog, so
                    // the items are read anew from PrayerCalc.voiceNames without the removed
                    // entry.
                    if (parent != null) parent.dismiss();
                    rebuild();
                    openVoiceDialog(prayer);
                })
                .setNegativeButton("إلغاء", null)
                .create();
        C.sheetDialog(d);
        d.show();
    }

    /** صوت الأذان لصلاة واحدة، أو لكل الصلوات لو كان prayer = -1. */
    private void pickVoice(int prayer) {
        // prayer must be -1 or 0 to 4, because openVoiceDialog indexes NAMES with any non-negative
        // value.
        openVoiceDialog(prayer);
    }

    /** يفتح اختيار صوت واحد للصلوات الخمس. */
    private void pickVoiceAll() {
        openVoiceDialog(-1);
    }

    /**
     * Dialog بصف لكل صوت عشان نقدر نحط زرار حذف جنب الإضافية من غير ما يداخل الضغط
     * بتاع الاختيار.
     */
    private void openVoiceDialog(final int prayer) {
        final String[] items = PrayerCalc.voiceNames(this);
        String title = prayer < 0
                ? "صوت الأذان للصلوات الخمس"
                : "صوت أذان " + NAMES[prayer];
        int cur = prayer < 0
                ? PrayerCalc.voiceFor(this, -1)
                : Data.prefs(this).getInt("adhan_voice_" + prayer,
                Data.prefs(this).getInt("adhan_voice", 2));
        // Clamps the stored index into the current list so the check mark lands on a real row; for
        // example, a stored 7 with 5 items shows as 4, and a negative value shows as 0. The stored
        // value itself is not changed.
        cur = Math.max(0, Math.min(cur, items.length - 1));
        voiceDialog(title, prayer, items, cur);
    }

    /**
     * حوار اختيار الصوت؛ آخر صف فيه بيضيف صوت من ملف.
     */
    private void voiceDialog(final String title, final int prayer, final String[] items, int cur) {
        // One-slot array so the delete buttons built inside the adapter can reach the dialog,
        // which only exists after create() returns; holder[0] is filled before show.
        final AlertDialog[] holder = new AlertDialog[1];
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(title)
                .setAdapter(new VoiceAdapter(items, cur, prayer, holder), (dlg, which) -> {
                    // Positions below items.length are voices; position items.length is the extra
                    // add row from VoiceAdapter.
                    if (which < items.length) {
                        if (prayer < 0) {
                            // اختيار واحد للخمسة، وبيتكتب كمان على اختيار كل صلاة لوحدها.
                            SharedPreferences.Editor e = Data.prefs(this).edit();
                            // All five per-prayer keys are written as well, because reads prefer
                            // adhan_voice_<i> over adhan_voice; otherwise an earlier per-prayer
                            // choice would still win.
                            e.putInt("adhan_voice", which);
                            e.putBoolean("adhan_voice_chosen", true);
                            for (int i = 0; i < 5; i++) {
                                e.putInt("adhan_voice_" + i, which);
                            }
                            e.apply();
                        } else {
                            // A single-prayer choice leaves adhan_voice and the other four keys
                            // unchanged.
                            Data.prefs(this).edit()
                                    .putInt("adhan_voice_" + prayer, which)
                                    .putBoolean("adhan_voice_chosen", true)
                                    .apply();
                        }
                        dlg.dismiss();
                        // معاينة للصوت اللي اتختار.
                        AdhanPreview.play(getApplicationContext(), which);
                        rebuild();
                        return;
                    }
                    // آخر صف = إضافة صوت، وبعدين نرجع للاختيار بعد ما يخلص.
                    reopenPrayer = prayer;
                    dlg.dismiss();
                    pickFile();
                })
                .setNegativeButton("إلغاء", null)
                .create();
        holder[0] = d;
        d.show();
    }

    /**
     * محوّل القايمة لصفوف منسقة على الثيم.
     *
     * كل صف = اسم الصوت + علامة على المختار + زرار حذف للصوت المضاف بس.
     * صف «إضافة» في الآخر عشان نزود صوت من الجهاز.
     */
    private class VoiceAdapter extends BaseAdapter {
        private final String[] items;
        private final int cur;
        private final int prayer;
        private final AlertDialog[] holder;

        VoiceAdapter(String[] items, int cur, int prayer, AlertDialog[] holder) {
            this.items = items;
            this.cur = cur;
            this.prayer = prayer;
            this.holder = holder;
        }

        /**
         * One more row than items, for the add entry at position items.length.
         */
        @Override public int getCount() { return items.length + 1; }
        @Override public Object getItem(int i) {
            return i < items.length ? items[i] : "أضف صوت من تليفونك";
        }
        @Override public long getItemId(int i) { return i; }

        @Override public View getView(int i, View v, ViewGroup parent) {
            if (i == items.length) {
                // آخر صف: إضافة صوت جديد.
                return voiceRow("أضف صوت من تليفونك", false, true, -1, prayer, holder);
            }
            // الأصوات بعد VOICE_NAMES هي المضافة وليها زرار حذف.
            boolean custom = i >= PrayerCalc.VOICE_NAMES.length;
            // Rows at or past the number of built-in VOICE_NAMES are user-added, and their list
            // position is the index passed for deletion; for example, with 4 built-in names and 6
            // items, rows 4 and 5 get a trash button.
            return voiceRow(items[i], i == cur, false, custom ? i : -1, prayer, holder);
        }
    }

    /**
     * صف الصوت من VoicePicker، ولو الصوت مضاف بنزود زرار حذف في آخره.
     */
    private View voiceRow(String label, boolean selected, boolean add,
                          final int customIndex, final int prayer,
                          final AlertDialog[] holder) {
        LinearLayout row = VoicePicker.row(this, label, selected, add);

        // customIndex is -1 for built-in voices and for the add row, so only added voices get a
        // trash button.
        if (customIndex >= 0) {
            android.widget.ImageView bin =
                    C.icon(this, R.drawable.ic_trash, C.sheetMuted(), 20);
            bin.setPadding(C.dp(this, 10), 0, 0, 0);
            bin.setContentDescription("حذف الصوت");
            // holder[0] is read at click time, after voiceDialog has stored the dialog, so
            // askDelete can dismiss the list.
            bin.setOnClickListener(v -> askDelete(customIndex, prayer, holder[0]));
            row.addView(bin, new LinearLayout.LayoutParams(
                    C.dp(this, 30), C.dp(this, 30)));
        }
        return row;
    }
}
