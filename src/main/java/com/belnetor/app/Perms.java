/*
 * The permissions and system settings that decide whether reminders and the adhan arrive on time:
 * notifications, exact alarms, freedom from battery optimisation, and the maker's autostart screen.
 * missing lists the ones that can be checked and are off, in the order the first-run screen asks
 * for them; ask requests one, or opens the system screen that grants it, and reports whether
 * anything was launched. The autostart setting cannot be read, so it is never listed as missing.
 */
package com.belnetor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * الأذونات اللي التذكير والأذان محتاجينها، وطلب كل واحد منها.
 */
public class Perms {

    /** الأذونات الناقصة بترتيب الطلب: الإشعارات، المنبه الدقيق، البطارية. */
    public static List<String> missing(Context c) {
        List<String> out = new ArrayList<>();
        if (!notificationsOk(c)) out.add("notif");
        if (!exactOk(c)) out.add("exact");
        if (!batteryOk(c)) out.add("battery");
        return out;
    }

    /** «oem» مالوش فحص، فبيتحسب ممنوح. */
    public static boolean ok(Context c, String key) {
        if ("notif".equals(key)) return notificationsOk(c);
        if ("exact".equals(key)) return exactOk(c);
        if ("battery".equals(key)) return batteryOk(c);
        return true;
    }

    public static boolean notificationsOk(Context c) { return Reminder.canNotify(c); }

    public static boolean exactOk(Context c) { return SalawatScheduler.exactAllowed(c); }

    /** هل التطبيق مستثنى من توفير البطارية؟ */
    public static boolean batteryOk(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            return pm == null || pm.isIgnoringBatteryOptimizations(c.getPackageName());
        } catch (Throwable t) { return true; }
    }

    public static String title(Context c, String key) {
        if ("notif".equals(key)) return "الإشعارات";
        if ("exact".equals(key)) return "المنبّه في وقته بالظبط";
        return "إيقاف تحسين البطارية";
    }

    public static String why(Context c, String key) {
        if ("notif".equals(key)) return "من غير ما تفعّلها مفيش تذكير هيوصلك، ولا الأذان.";
        if ("exact".equals(key)) return "من غير إذن «المنبهات الدقيقة» النظام ممكن يأخر الأذان والتذكير.";
        return "من غيره النظام ممكن يأخر التذكير أو يوقفه والتطبيق مقفول.";
    }

    /** يطلب الإذن أو يفتح شاشته؛ بيرجّع true لو حاجة اتفتحت. */
    public static boolean ask(Activity a, String key, int req) {
        if ("notif".equals(key)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, req);
            } else {
                Reminder.openNotificationSettings(a);
            }
            return true;
        }
        if ("exact".equals(key)) {
            return launch(a, new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + a.getPackageName())));
        }
        if ("battery".equals(key)) return openBattery(a);
        if ("oem".equals(key)) return openAutostart(a);
        return false;
    }

    /** يفتح شاشة نظام بأمان — حماية من كراش لو الشاشة غير موجودة على الجهاز */
    private static boolean launch(Activity a, Intent it) {
        try {
            // resolveActivity returns null when no app can handle the intent, and that case
            // returns false without launching anything.
            if (it.resolveActivity(a.getPackageManager()) == null) return false;
            a.startActivity(it);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** شاشة استثناء البطارية: أولاً النافذة المباشرة، ولو مش متاحة يفتح قايمة البطارية — وكحل أخير تفاصيل التطبيق */
    private static boolean openBattery(Activity a) {
        android.content.Intent direct = new android.content.Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package URI targets this app in the system dialog.
        direct.setData(android.net.Uri.parse("package:" + a.getPackageName()));
        // Tries the per-app request first, then the general optimisation list, then app details;
        // each step runs only when the one before it could not launch.
        if (launch(a, direct)) return true;
        if (launch(a, new android.content.Intent(
                android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return true;
        return openAppDetails(a);
    }

    /** يفتح شاشة التشغيل التلقائي الخاصة بالشركة المصنّعة لو موجودة، وإلا تفاصيل التطبيق */
    private static boolean openAutostart(Activity a) {
        // Each entry pairs a vendor package with an activity for an autostart or battery screen.
        // They are tried in order, and the first one that resolves is opened.
        String[][] shots = {
                {"com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"},   // شاومي
                {"com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity"},     // أوبو
                {"com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},// فيفو
                {"com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}, // هواوي
                {"com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"},           // سامسونج
                {"com.transsion.phonemaster",
                        "com.transsion.phonemaster.ui.powerboot.PowerBootActivity"},    // تكنو/إنفينكس
                {"com.itel.phonemaster",
                        "com.itel.phonemaster.ui.powerboot.PowerBootActivity"}          // آي تل
        };
        for (String[] s : shots) {
            try {
                android.content.Intent it = new android.content.Intent();
                it.setComponent(new android.content.ComponentName(s[0], s[1]));
                // NEW_TASK lets the other app's screen open in its own task.
                it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                // Checking resolveActivity first skips components that are not installed. An error
                // on one entry just moves on to the next.
                if (a.getPackageManager().resolveActivity(it, 0) != null) {
                    a.startActivity(it);
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        // When no entry resolves, falls back to this app's details page.
        return openAppDetails(a);
    }

    /** يفتح شاشة تفاصيل التطبيق في إعدادات النظام */
    private static boolean openAppDetails(Activity a) {
        try {
            a.startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + a.getPackageName())));
            return true;
        } catch (Throwable ignored) { return false; }
    }
}
