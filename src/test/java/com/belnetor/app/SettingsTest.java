/*
 * Drives the Qibla and settings screens through Robolectric and checks what they show, store and
 * schedule. Before each test, setUp clears the preferences through Ui.freshPrefs, resets the
 * static PrayerCalc.DST and allows exact alarms. Places are written straight into the preferences,
 * screens are opened with Ui.open, and their list dialogs are answered through the
 * ShadowAlertDialog shadows. The main looper is then idled so that posted work runs before the
 * tests read Ui.all, the preferences or the alarms back. One test moves the default time zone, so
 * the zone is saved once and restored after every test.
 */
package com.belnetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

/** Qibla from the saved place and the compass; the settings page: place, method, summer time, Mushaf look, export, wipe. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application c = RuntimeEnvironment.getApplication();
    /**
     * Captured when the class is initialised, so that tearDown can put back the machine's own zone
     * after the summer-time test sets GMT+02:00.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @Before public void setUp() {
        Ui.freshPrefs(c);
        // The field is static, so it carries over between tests in one JVM; zero stands for the
        // unset mode that a new process starts with, which the summer-time test depends on.
        PrayerCalc.DST = 0;
        // Without this, the exact alarms that the tests later look up through PrayerTest.alarm
        // would not be allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After public void tearDown() { TimeZone.setDefault(ZONE); }

    /**
     * Coordinates are kept as the raw bit pattern of the double in a long preference, the same
     * encoding the city test reads back with Double.longBitsToDouble.
     */
    private void place(String city, double lat, double lng) {
        Data.prefs(c).edit().putString("city", city).putLong("lat", Double.doubleToRawLongBits(lat))
                .putLong("lng", Double.doubleToRawLongBits(lng)).apply();
    }

    @Test public void qiblaPointsFromTheSavedPlaceAndTurnsWithTheCompass() {
        // No sensors are registered yet, so the screen falls back to the text-only bearing, 136.1°
        // from north for Cairo.
        place("القاهرة", 30.0444, 31.2357);
        QiblaActivity q = Ui.open(QiblaActivity.class);
        assertTrue(Ui.all(q).contains("جهازك لا يدعم البوصلة. اتجاه القبلة: 136.1° من الشمال"));

        // The place is replaced before reopening, so the London bearing of 119.0° shows that each
        // new screen reads the saved place.
        place("لندن", 51.5074, -0.1278);
        SensorManager sm = c.getSystemService(SensorManager.class);
        // Both an accelerometer and a magnetometer are registered; with them present the screen
        // shows the compass text and listens to the magnetic sensor.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        q = Ui.open(QiblaActivity.class);
        assertTrue(Ui.all(q).contains("اتجاه القبلة من لندن: 119.0° من الشمال"));
        assertTrue(shadowOf(sm).hasListener(q, mag));
        // Lying flat with its top towards the east: north is to the phone's left.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.81f}).build(), acc);
        // Gravity lies along z only and the horizontal field along negative x only, so the
        // expected azimuth is 90°; the vertical -40 has no effect on the heading.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{-20, 0, -40}).build(), mag);
        // These private fields are read by reflection, so renaming compass, azimuth or qibla in
        // the activity breaks this test at run time, not at compile time.
        Object compass = ReflectionHelpers.getField(q, "compass");
        assertEquals(90f, (float) ReflectionHelpers.getField(compass, "azimuth"), 0.5f);
        // The bearing held by the compass must match the 119.0° shown in the text.
        assertEquals(119.0f, (float) ReflectionHelpers.getField(compass, "qibla"), 0.05f);
    }

    @Test public void cityMethodAndSummerTimeMoveTheTimesAndSummerTimeOutlivesARestart() {
        // GMT+02:00 is a fixed offset with no summer time of its own, so the one-hour shift
        // checked later can only come from the app's setting.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // With auto_location true, the page labels the place as automatic, "— تلقائي".
        Data.prefs(c).edit().putString("city", "موقعي").putBoolean("auto_location", true).apply();
        SettingsActivity s = Ui.open(SettingsActivity.class);
        assertTrue(Ui.all(s).contains("موقعي — تلقائي"));
        Ui.tap(s, "أو اختر المدينة يدوياً");
        // Item 2 of the city list is Alexandria, which the stored longitude 29.9187 and the "—
        // يدوي" (manual) label confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        // The 1e-9 tolerance means the longitude must be stored exactly as the list gives it.
        assertEquals(29.9187, Double.longBitsToDouble(Data.prefs(c).getLong("lng", 0)), 1e-9);
        assertTrue(Ui.all(s).contains("الإسكندرية — يدوي"));
        // Once a city is picked, an adhan alarm exists even though the preferences started empty.
        assertNotNull(PrayerTest.alarm(c, AdhanReceiver.class));

        Ui.tap(s, "طريقة حساب المواقيت");
        // Item 1 of the method list must store method number 1, so list order and method numbers
        // line up.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, PrayerCalc.method(Data.prefs(c)));
        assertTrue(Ui.all(s).contains(PrayerCalc.methodName(1)));
        // Computed while summer time is still off, so these times serve below as the baseline that
        // summer time should move by one hour.
        double[] t = PrayerScheduler.times(c, Calendar.getInstance());
        // Times are in hours: under method 1, entry 5 falls exactly 1.5 hours (90 minutes) after
        // entry 4.
        assertEquals(1.5, t[5] - t[4], 1e-9);

        Ui.tap(s, "التوقيت الصيفي");
        // Item 1 of the summer-time list stores the mode "on".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("on", PrayerCalc.dstMode(c));
        PrayerCalc.DST = 0;   // a new process starts with the static mode unset
        // Home must rebuild the mode from the stored preference: entry 2 plus one hour must
        // appear, and only the part before the first space of its formatted text is compared.
        MainActivity home = Ui.open(MainActivity.class);
        assertTrue(Ui.all(home).contains(PrayerCalc.fmt(t[2] + 1).split(" ")[0]));
        // A newly opened settings page labels the stored mode as always on.
        assertTrue(Ui.all(Ui.open(SettingsActivity.class)).contains("تشغيل — ساعة صيفية دائمًا"));
    }

    @Test public void mushafLookExportAndWipingAllData() throws Exception {
        SettingsActivity s = Ui.open(SettingsActivity.class);
        Ui.tap(s, "نوع خط المصحف");
        // Item 1 of the font list is stored as "amiri", which is checked further down.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Ui.tap(s, "نمط صفحة المصحف");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The labels checked below are read from this new page, so they prove that the font and
        // page-style choices were saved by the first page, not just shown on it.
        s = Ui.open(SettingsActivity.class);
        Ui.tap(s, "حجم خط المصحف");
        AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        // The fourth child of the dialog's view is cast to SeekBar, so reordering that dialog's
        // layout breaks this cast.
        SeekBar bar = (SeekBar) ((android.view.ViewGroup) shadowOf(size).getView()).getChildAt(3);
        // Progress 10 must show as size 26 once the positive button confirms it.
        bar.setProgress(10);
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String all = Ui.all(s);
        assertTrue(all.contains("أميري — نسخ") && all.contains("كلاسيكي — الشكل السابق") && all.contains("الحجم الحالي: 26"));
        assertEquals("amiri", Data.prefs(c).getString("font_quran", ""));

        PrayerTest.clock(c, 13);
        // Values of three kinds (text, boolean and number) are set so the export can be checked
        // for how each one is written.
        Data.prefs(c).edit().putString("city", "بيتنا").putBoolean("dark", true).putInt("reciter_id", 7).apply();
        Reminder.set(c, Reminder.MORNING, true);
        PrayerScheduler.schedule(c);
        Ui.tap(s, "تصدير نسخة");
        // The export is opened through a chooser, so the shared text sits in the intent carried in
        // its EXTRA_INTENT.
        Intent share = Ui.started(s).getParcelableExtra(Intent.EXTRA_INTENT);
        String json = share.getStringExtra(Intent.EXTRA_TEXT);
        // Every value, booleans and numbers included, is exported as a quoted JSON string,
        // together with version "2.0".
        assertTrue(json.contains("\"city\": \"بيتنا\"") && json.contains("\"rem_on_morning\": \"true\""));
        assertTrue(json.contains("\"dark\": \"true\"") && json.contains("\"reciter_id\": \"7\"") && json.contains("\"version\": \"2.0\""));
        // out[0] assumes that the app's external files folder holds only the exported file, whose
        // content must equal the shared text byte for byte as UTF-8.
        File[] out = c.getExternalFilesDir(null).listFiles();
        assertEquals(json, new String(Files.readAllBytes(out[0].toPath()), StandardCharsets.UTF_8));

        Ui.tap(s, "مسح كل البيانات");
        // The wipe asks for confirmation; only the positive button performs it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the wipe, both settings and the adhan and reminder alarms scheduled above are
        // gone.
        assertFalse(Data.prefs(c).contains("city") || Data.prefs(c).contains("font_quran"));
        assertNull(PrayerTest.alarm(c, AdhanReceiver.class));
        assertNull(PrayerTest.alarm(c, ReminderReceiver.class));
    }
}
