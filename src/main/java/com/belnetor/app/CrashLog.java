/*
 * Records uncaught exceptions to disk and hands them back later. install wraps the process-wide
 * default handler. Each crash then appends a timestamped stack trace to an external log,
 * overwrites a short internal copy and raises a crash_pending preference flag, before the crash
 * goes on to the previous handler. takePending consumes that flag and the internal copy once,
 * while last reads the tail of the cumulative external log. All three share the file names and the
 * flag key, so they must change together.
 */
package com.belnetor.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * يصطاد أي كراش غير متوقَّع في التطبيق ويحفظ مسار الخطأ كاملاً في ملف،
 * ويعلّمه كمعلّق لحد ما يتقري.
 */
public class CrashLog {

    private static boolean installed = false;

    // تفعيل مرة واحدة — يحفظ آخر خطأ ويعلّمه كمعلّق
    public static void install(final Context ctx) {
        // The static flag turns repeat calls into no-ops, so the handler is never wrapped around
        // itself and each crash is written only once.
        if (installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    File dir = new File(ctx.getExternalFilesDir(null), "logs");
                    if (!dir.exists()) dir.mkdirs();
                    // Append mode means crash.log grows with every crash, while crash_last.txt
                    // below is opened without append and holds only the newest one.
                    FileWriter fw = new FileWriter(new File(dir, "crash.log"), true);
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String trace = "==== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                        + " thread=" + t.getName() + "\n" + sw + "\n";
                    fw.write(trace);
                    fw.close();
                    // آخر كراش فقط (داخلي لسهولة قراءته عند الإقلاع)
                    FileWriter fw2 = new FileWriter(new File(ctx.getFilesDir(), "crash_last.txt"));
                    fw2.write("thread=" + t.getName() + "\n" + sw + "\n");
                    fw2.close();
                    // علامة إن فيه كراش معلّق لسه ما اتقراش
                    Data.prefs(ctx).edit().putBoolean("crash_pending", true).apply();
                } catch (Throwable ignored) {}
                // This runs after the try block, so a failure while logging, which is swallowed,
                // never stops the earlier handler from receiving the crash.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    // يرجّع كراش معلّق (إن وُجد) ويمسح علامته
    public static String takePending(Context ctx) {
        try {
            if (!Data.prefs(ctx).getBoolean("crash_pending", false)) return "";
            // The flag is cleared before the file is read, so a pending crash is reported at most
            // once, even if reading then fails.
            Data.prefs(ctx).edit().putBoolean("crash_pending", false).apply();
            File f = new File(ctx.getFilesDir(), "crash_last.txt");
            if (!f.exists()) return "";
            BufferedReader r = new BufferedReader(new FileReader(f));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) { sb.append(line).append('\n'); }
            r.close();
            return sb.toString();
        } catch (Throwable ignored) { return ""; }
    }

    public static String last(Context ctx) {
        try {
            File f = new File(new File(ctx.getExternalFilesDir(null), "logs"), "crash.log");
            if (!f.exists()) return "";
            BufferedReader r = new BufferedReader(new FileReader(f));
            StringBuilder sb = new StringBuilder();
            String line; 
            while ((line = r.readLine()) != null) { sb.append(line).append('\n'); }
            r.close();
            String s = sb.toString();
            // أقصى 4000 حرف (من النهاية) يكفي
            if (s.length() > 4000) s = s.substring(s.length() - 4000);
            return s;
        } catch (Throwable e) { return ""; }
    }
}
