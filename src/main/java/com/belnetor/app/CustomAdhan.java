/*
 * Manages a library of user-added adhan sounds alongside the built-in voices. add copies a picked
 * content Uri into the private adhan folder, checks its size and that it plays, and appends a
 * name/file entry to a JSON array kept in preferences. list reads that array back and skips
 * entries whose file is gone. Custom voices share one index space with the built-in ones: index N
 * + i, where N is PrayerCalc.VOICE_NAMES.length, means the i-th listed item, so nameAt, fileAt,
 * remove and setDataSource all subtract N.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مكتبة الأذان المخصص — أصوات أذان يضيفها المستخدم من الجهاز وتتحفظ محلياً،
 * وتظهر بعد الأصوات الأساسية في اختيار صوت الأذان.
 */
public class CustomAdhan {

    private static final String KEY = "custom_adhan";
    /**
     * The limit is checked while copying, so an oversized source is abandoned as soon as it passes
     * 40 MiB rather than after it is read in full.
     */
    public static final long MAX_BYTES = 40L * 1024 * 1024; // 40 ميجا كحد أقصى للملف

    public static class Item {
        public String name; // اللي يظهر في القائمة
        public String file; // اسم الملف المخزّن محلياً
    }

    /**
     * Creates the folder on every call, so callers can write into it without checking first.
     */
    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "adhan");
        d.mkdirs();
        return d;
    }

    public static List<Item> list(Context c) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray ja = new JSONArray(Data.prefs(c).getString(KEY, "[]"));
            for (int i = 0; i < ja.length(); i++) {
                JSONObject o = ja.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.name = o.optString("name", "");
                it.file = o.optString("file", "");
                if (it.file.length() == 0) continue;
                // Missing files are filtered out here, so positions and voice indexes are always
                // counted over existing files only, and any later save of this list drops the
                // stale entries.
                if (new File(dir(c), it.file).exists()) out.add(it); // يتشال لو الملف اتمسح
            }
        } catch (Exception e) {}
        return out;
    }

    private static void save(Context c, List<Item> items) {
        JSONArray ja = new JSONArray();
        for (Item it : items) {
            try {
                JSONObject o = new JSONObject();
                o.put("name", it.name);
                o.put("file", it.file);
                ja.put(o);
            } catch (Exception e) {}
        }
        Data.prefs(c).edit().putString(KEY, ja.toString()).apply();
    }

    public static int count(Context c) { return list(c).size(); }

    // فهرس الصوت المخصص = بعد الأصوات الأساسية
    public static boolean isCustom(int voiceIndex) { return voiceIndex >= PrayerCalc.VOICE_NAMES.length; }

    public static String nameAt(Context c, int voiceIndex) {
        List<Item> l = list(c);
        int idx = voiceIndex - PrayerCalc.VOICE_NAMES.length;
        return (idx >= 0 && idx < l.size()) ? l.get(idx).name : "صوت مضاف";
    }

    public static File fileAt(Context c, int voiceIndex) {
        List<Item> l = list(c);
        int idx = voiceIndex - PrayerCalc.VOICE_NAMES.length;
        // Returns null for built-in or out-of-range indexes; setDataSource treats null as a signal
        // to use the asset instead.
        if (idx < 0 || idx >= l.size()) return null;
        return new File(dir(c), l.get(idx).file);
    }

    /** يقرأ اسم الملف الأصلي من الجهاز كاقتراح أولي للاسم */
    public static String displayName(Context c, Uri uri) {
        Cursor cur = null;
        try {
            cur = c.getContentResolver().query(uri, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int i = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) {
                    String n = cur.getString(i);
                    if (n != null && n.trim().length() > 0) return n.trim();
                }
            }
        } catch (Exception e) {
        } finally { if (cur != null) try { cur.close(); } catch (Exception e) {} }
        // Used when the provider gives no usable display name: first the Uri's last path segment,
        // then a fixed default label.
        String last = uri != null ? uri.getLastPathSegment() : null;
        return (last != null && last.length() > 0) ? last : "تسجيل الأذان";
    }

    /** اسم مقترح نظيف = اسم الملف من غير الامتداد */
    public static String withoutExtension(String s) {
        if (s == null) return "";
        s = s.trim();
        int dot = s.lastIndexOf('.');
        // Only a dot after the first character, and within the last six characters, counts as an
        // extension: "adhan.mp3" has its dot at 5 and length 9, 9 - 5 = 4, giving "adhan";
        // ".hidden" keeps its dot at 0 and stays whole.
        if (dot > 0 && (s.length() - dot) <= 6) s = s.substring(0, dot);
        return s;
    }

    /**
     * يضيف ملف صوت إلى المكتبة. يرمي استثناء برسالة سبب واضح لو:
     * الملف مش مقروء / كبير / فاضي / مش ملف صوت.
     */
    public static int add(Context c, Uri uri, String name) throws Exception {
        String orig = displayName(c, uri);
        String ext = "";
        int dot = orig.lastIndexOf('.');
        // The lowercased extension is reused for the stored name, which is otherwise built from
        // the current time in milliseconds so each copy gets its own file.
        if (dot > 0 && orig.length() - dot <= 6) ext = orig.substring(dot).toLowerCase(Locale.ROOT);
        String file = "adhan_" + System.currentTimeMillis() + ext;
        File out = new File(dir(c), file);
        InputStream in = null; FileOutputStream os = null;
        long total = 0;
        boolean copied = false;
        try {
            in = c.getContentResolver().openInputStream(uri);
            if (in == null) throw new Exception("cantread");
            os = new FileOutputStream(out);
            byte[] buf = new byte[32768]; int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_BYTES) throw new Exception("toobig");
                os.write(buf, 0, n);
            }
            // Set only after the loop ends normally; any exception, including toobig and cantread,
            // leaves it false, so finally deletes the partial file and the exception propagates.
            copied = true;
        } finally {
            if (in != null) try { in.close(); } catch (Exception e) {}
            if (os != null) try { os.close(); } catch (Exception e) {}
            // ملف ناقص من نسخ فاشل ما يفضلش على الجهاز
            if (!copied) out.delete();
        }
        // A zero-byte source finishes the copy normally, so it is caught here, after the streams
        // are closed.
        if (total <= 0) { out.delete(); throw new Exception("empty"); }
        // تأكد إن الأندرويد فعلاً يقدر يشغّل الملف ده كصوت (مش أي ملف متغيّر الاسم)
        if (!playable(out)) { out.delete(); throw new Exception("notaudio"); }
        List<Item> l = list(c);
        Item it = new Item();
        it.name = (name != null && name.trim().length() > 0) ? name.trim() : withoutExtension(orig);
        it.file = file;
        l.add(it);
        save(c, l);
        // The new item is last in the list, so its voice index is N + size - 1: with N built-in
        // voices and two earlier items, this returns N + 2.
        return PrayerCalc.VOICE_NAMES.length + l.size() - 1;
    }

    /** يتأكد إن الأندرويد يقدر يقرأ الملف ده كصوت (مش ملف تاني متغيّر الاسم) */
    static boolean playable(File f) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(f.getAbsolutePath());
            mp.prepare();
            // A file that prepares but reports no positive duration is rejected as well; the
            // finally block releases the player on every path.
            return mp.getDuration() > 0;
        } catch (Throwable t) {
            return false;
        } finally {
            try { mp.reset(); mp.release(); } catch (Throwable t) {}
        }
    }

    /** رسالة خطأ عربية واضحة بناءً على سبب فشل الإضافة */
    public static String message(Exception e) {
        String r = e != null && e.getMessage() != null ? e.getMessage() : "";
        if ("toobig".equals(r)) return "الملف كبير: الحد الأقصى 40 ميجا";
        if ("notaudio".equals(r)) return "الملف ده مش صوت مقروء — جرّب ملف mp3 أو m4a";
        if ("empty".equals(r)) return "الملف فاضي";
        // cantread and any other message, such as an IO error from the copy, fall through to the
        // generic cannot-read text.
        return "مش قادر أقرا الملف ده — جرّب ملف تاني";
    }

    public static void remove(Context c, int voiceIndex) {
        List<Item> l = list(c);
        int idx = voiceIndex - PrayerCalc.VOICE_NAMES.length;
        if (idx < 0 || idx >= l.size()) return;
        new File(dir(c), l.get(idx).file).delete();
        l.remove(idx);
        save(c, l);
        // صلّح الأصوات المختارة إن كانت بعد المحذوف
        SharedPreferences.Editor e = Data.prefs(c).edit();
        // Covers the global voice choice and five numbered ones, and only keys that already exist
        // are touched.
        String[] ks = {"adhan_voice", "adhan_voice_0", "adhan_voice_1", "adhan_voice_2", "adhan_voice_3", "adhan_voice_4"};
        for (String k : ks) {
            if (!Data.prefs(c).contains(k)) continue;
            int v = Data.prefs(c).getInt(k, 0);
            // Choices that point at the removed sound fall back to PrayerCalc.fallbackVoice, and
            // later custom indexes move down by one: removing N + 1 turns a stored N + 2 into N +
            // 1.
            if (v == voiceIndex) e.putInt(k, PrayerCalc.fallbackVoice());
            else if (v > voiceIndex) e.putInt(k, v - 1);
        }
        e.apply();
    }

    /** مصدر البيانات للمشغّل: ملف مخصص أو أصل من assets */
    public static void setDataSource(MediaPlayer mp, Context c, int voiceIndex) throws Exception {
        File cf = isCustom(voiceIndex) ? fileAt(c, voiceIndex) : null;
        // A custom file that is empty or has vanished falls back to the asset that
        // PrayerCalc.voiceAsset names for the same index.
        if (cf != null && cf.exists() && cf.length() > 0) {
            mp.setDataSource(cf.getAbsolutePath());
        } else {
            AssetFileDescriptor afd = c.getAssets().openFd(PrayerCalc.voiceAsset(voiceIndex));
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }
}
