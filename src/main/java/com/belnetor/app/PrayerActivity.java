/*
 * The prayer screen: today's six times for the saved place and method from PrayerScheduler.times
 * (the home card's resolve -> adjusted -> ordered chain), with the next prayer and the time left. A
 * tap on a time opens PrayerEdit for its minute offset. "My location" asks for the location
 * permission, takes the newest last-known fix or else waits up to 15 s for one new fix, stores it
 * in lat/lng (raw long bits, like every reader of them), names the place through the Geocoder when
 * it can, sets auto_location and reschedules the adhan. Rows at the end open the adhan, Qibla,
 * mosque and prayer statistics screens; place and method are changed in Settings.
 */
package com.belnetor.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PrayerActivity extends BaseActivity {
    private static final int REQ_LOC = 32;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** True while a location request is running, so a second tap does not start another. */
    private boolean locating;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();
    }

    @Override protected boolean canRebuild() { return true; }

    /** Times may have been edited or the place changed elsewhere: coming back builds the page again. */
    @Override protected void onRestart() {
        super.onRestart();
        rebuild();
    }

    private void rebuild() {
        View root = (getWindow() == null) ? null : getWindow().getDecorView();
        if (root == null) { buildContent(); return; }
        root.post(this::buildContent);
    }

    @Override
    protected void buildContent() {
        LinearLayout page = page("مواقيت الصلاة");
        SharedPreferences prefs = Data.prefs(this);
        Calendar today = Calendar.getInstance();
        double[] times = PrayerScheduler.times(this, today);

        // The next of the five prayers (sunrise skipped); after Isha it is tomorrow's Fajr.
        double now = today.get(Calendar.HOUR_OF_DAY) + today.get(Calendar.MINUTE) / 60.0;
        int next = 0;
        for (int i : PrayerScheduler.TIME_INDEX)
            if (!Double.isNaN(times[i]) && times[i] > now) { next = i; break; }
        boolean tomorrow = !(times[next] > now);
        double left = (tomorrow ? 24 + times[next] : times[next]) - now;

        LinearLayout hero = card();
        hero.addView(text("الصلاة القادمة · " + prefs.getString("city", "الزقازيق"), 12, C.MUTED, Typeface.NORMAL));
        hero.addView(text(PrayerCalc.NAMES[next] + (tomorrow ? " غداً" : "") + "  " + PrayerCalc.fmt(times[next]),
                24, C.gold(), Typeface.BOLD));
        if (!Double.isNaN(left)) {
            int h = (int) left, m = (int) ((left - h) * 60);
            hero.addView(text("باقي " + (h > 0 ? C.ar(h) + " س " : "") + C.ar(m) + " د", 13, C.MUTED, Typeface.NORMAL));
        }
        page.addView(hero, lp(0, 0, 0, 12));

        for (int i = 0; i < 6; i++) {
            final int idx = i;
            int off = PrayerCalc.offset(this, i);
            LinearLayout r = row(PrayerCalc.NAMES[i], PrayerCalc.fmt(times[i])
                    + (off != 0 ? " · معدّل " + (off > 0 ? "+" : "") + C.ar(off) + " د" : ""),
                    v -> PrayerEdit.show(this, idx, this::rebuild));
            if (i == next) {
                GradientDrawable hb = C.round(0x1FC9A227, 14, this);
                hb.setStroke(Math.max(1, C.dp(this, 1)), C.ACCENT);
                r.setBackground(hb);
            }
            page.addView(r, lp(0, 0, 0, 8));
        }
        TextView hint = text("اضغط على وقت أي صلاة تعدّله بنفسك", 11, C.MUTED, Typeface.NORMAL);
        hint.setGravity(Gravity.CENTER);
        page.addView(hint, lp(0, 0, 0, 10));

        page.addView(section("المكان وطريقة الحساب"));
        page.addView(row(prefs.getString("city", "الزقازيق")
                        + (prefs.getBoolean("auto_location", false) ? " — تلقائي" : " — يدوي"),
                PrayerCalc.methodName(PrayerCalc.method(prefs)) + " — التغيير من الإعدادات",
                v -> startActivity(new Intent(this, SettingsActivity.class))), lp(0, 0, 0, 8));
        LinearLayout me = iconButton(R.drawable.ic_location, locating ? "بحدد موقعك..." : "موقعي",
                C.ACCENT, C.onGold());
        me.setOnClickListener(v -> myLocation());
        page.addView(me, lp(0, 0, 0, 12));

        page.addView(section("المزيد"));
        page.addView(row("الأذان", "الصوت لكل صلاة ومستواه",
                v -> startActivity(new Intent(this, AdhanActivity.class))), lp(0, 0, 0, 8));
        page.addView(row("اتجاه القبلة", "بوصلة نحو الكعبة",
                v -> startActivity(new Intent(this, QiblaActivity.class))), lp(0, 0, 0, 8));
        page.addView(row("أقرب مسجد", "المساجد اللي حواليك",
                v -> startActivity(new Intent(this, MosqueActivity.class))), lp(0, 0, 0, 8));
        page.addView(row("إحصائيات الصلاة", "صلواتك في آخر 30 يوم",
                v -> startActivity(new Intent(this, SalahStatsActivity.class))), lp(0, 0, 0, 8));
    }

    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void myLocation() {
        if (locating) return;
        if (!hasLocationPermission()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) { toast("مش قادر أوصل لخدمة الموقع في الموبايل."); return; }
        Location best = MosqueActivity.lastKnown(lm);
        if (best != null) { save(best); return; }
        boolean on = false;
        try { on = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
        catch (Throwable ignored) {}
        if (!on) { toast("الموقع مقفول في الموبايل. افتحه وجرب تاني."); return; }
        locating = true;
        rebuild();
        MosqueActivity.singleFix(lm, ui, loc -> { locating = false; save(loc); },
                msg -> { locating = false; toast(msg); rebuild(); });
    }

    /** Stores the fix, then names it off the main thread and reschedules the adhan. */
    private void save(Location loc) {
        double lat = loc.getLatitude(), lng = loc.getLongitude();
        new Thread(() -> {
            String city = "موقعي";
            try {
                List<Address> a = new Geocoder(this, new Locale("ar")).getFromLocation(lat, lng, 1);
                if (a != null && !a.isEmpty()) {
                    String n = a.get(0).getLocality() != null ? a.get(0).getLocality() : a.get(0).getAdminArea();
                    if (n != null && n.length() > 0) city = n;
                }
            } catch (Throwable ignored) {}
            String name = city;
            ui.post(() -> {
                Data.prefs(this).edit().putString("city", name)
                        .putLong("lat", Double.doubleToRawLongBits(lat))
                        .putLong("lng", Double.doubleToRawLongBits(lng))
                        .putBoolean("auto_location", true).apply();
                PrayerScheduler.schedule(this);
                toast("اتحسبت المواقيت على موقعك: " + name);
                rebuild();
            });
        }).start();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code != REQ_LOC) return;
        if (hasLocationPermission()) myLocation();
        else toast("من غير إذن الموقع هتفضل المواقيت على المدينة المختارة. تقدر تختار مدينتك من الإعدادات.");
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
