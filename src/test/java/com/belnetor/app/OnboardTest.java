/*
 * Drives the launcher activity under Robolectric through its first run and its later runs. setUp
 * clears the preferences and registers handlers for the two package-scoped settings intents. start
 * builds the activity, joins its "onboard-" threads and drains the main looper, so results they
 * post are in place before any assertion. The first test grants each missing item in turn and uses
 * pause/resume to mimic returning from a settings screen. The second test covers nothing missing,
 * a refusal, and skipping.
 */
package com.belnetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the launcher's first run (permissions one by one, defaults, home) and the later runs. */
@RunWith(RobolectricTestRunner.class)
public class OnboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private Intent launch;

    @Before public void setUp() {
        // Clearing the preferences makes every test a first run, so onboard_done and the defaults
        // checked later start out absent.
        Data.prefs(app).edit().clear().commit();
        launch = app.getPackageManager().getLaunchIntentForPackage(pkg);
        // The system screens that grant exact alarms and the battery exemption.
        for (String act : new String[]{Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = "com.android.settings";
            ri.activityInfo.name = act;
            // The ResolveInfo makes the shadow package manager report a handler for the exact
            // action plus "package:" URI pair, which is the intent the test later expects the
            // activity to start.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(act, Uri.parse("package:" + pkg)), ri);
        }
    }

    /** Creates the launcher activity and waits for its background work to post back. */
    private ActivityController<OnboardActivity> start() throws InterruptedException {
        ActivityController<OnboardActivity> c = Robolectric.buildActivity(OnboardActivity.class, launch).setup();
        // Each thread whose name starts with "onboard-" is joined for up to 5 s; the looper is
        // then idled so the work those threads posted runs before the caller reads the UI.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("onboard-")) t.join(5000);
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * Grants the notification permission, exact alarms and the battery exemption together, which
     * are the three items the first run checks.
     */
    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
    }

    @Test public void firstRunAsksEachMissingPermissionThenGoesHomeAndLaterRunsGoStraightHome() throws Exception {
        assertEquals(OnboardActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<OnboardActivity> c = start();
        OnboardActivity a = c.get();
        String shown = Ui.all(a);
        assertTrue(shown, shown.contains("الإشعارات") && shown.contains("المنبّه في وقته بالظبط")
                && shown.contains("إيقاف تحسين البطارية"));
        // The 0 and false fallbacks make a missing default fail the check; a first launch must
        // write salawat_on true and salawat_min 10.
        assertTrue(Data.prefs(app).getBoolean("salawat_on", false));
        assertEquals(10, Data.prefs(app).getInt("salawat_min", 0));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(CrashLog.class.getName()));

        Ui.tap(a, "اسمح بكل اللي ناقص");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Delivers request code 11 with result 0 (PERMISSION_GRANTED), after which the next
        // missing item, the exact-alarm screen, must be the started activity.
        a.onRequestPermissionsResult(11, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Ui.started(a).getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Pause then resume mimics coming back from the settings screen, and is the point where
        // the grant just made is picked up.
        c.pause().resume();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Ui.started(a).getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        c.pause().resume();

        Intent home = Ui.started(a);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(a.isFinishing() && Data.prefs(app).getBoolean("onboard_done", false));
        assertTrue(Ui.all(Ui.open(MainActivity.class, home)).contains("الصلاة القادمة"));

        // Empties the started-activity queue, so the later run's intents are read on their own.
        shadowOf(app).clearNextStartedActivities();
        OnboardActivity later = start().get();
        assertTrue(later.isFinishing());
        assertEquals(MainActivity.class.getName(), Ui.started(later).getComponent().getClassName());
        // A second read returning null shows home was started only once.
        assertNull(Ui.started(later));
    }

    @Test public void nothingMissingGoesHomeOnceARefusalStopsTheChainAndSkipFinishes() throws Exception {
        grantAll();
        OnboardActivity a = start().get();
        assertEquals(MainActivity.class.getName(), Ui.started(a).getComponent().getClassName());
        assertNull("home opened twice", Ui.started(a));

        Data.prefs(app).edit().clear().commit();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a = start().get();
        assertTrue(Ui.all(a).contains("محتاج إذن واحد"));
        Ui.tap(a, "اسمح بالإذن");
        shadowOf(app).clearNextStartedActivities();
        // Result -1 is PERMISSION_DENIED. A refusal must start nothing and must leave the activity
        // open, so the user can still skip.
        a.onRequestPermissionsResult(11, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertNull(Ui.started(a));
        assertFalse(a.isFinishing());
        Ui.tap(a, "بعدين");
        assertEquals(MainActivity.class.getName(), Ui.started(a).getComponent().getClassName());
        assertTrue(Data.prefs(app).getBoolean("onboard_done", false));
    }
}
