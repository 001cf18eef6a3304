/*
 * Finds mosques near the user's position and lists them nearest first, with each card opening a
 * map app when tapped. load() checks location permission. It then searches at once from the newest
 * last-known or stored position, or else asks for one new fix through freshFix(). search() runs a
 * worker thread that queries Overpass mirrors at growing radii under one shared deadline, while a
 * main-thread watchdog guarantees that a message appears. Whichever of the two finishes first sets
 * a shared done flag, and the other then does nothing. parse() and dedupe() turn the JSON reply
 * into distance-sorted, de-duplicated rows, which show() renders as cards.
 */
package com.belnetor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * أقرب مسجد — بيلاقي المساجد حواليك من OpenStreetMap (Overpass).
 * يجرب أكتر من سيرفر خريطة لو الأول فشل.
 * يفتح في خرائط جوجل لما تدوس على المسجد.
 */
public class MosqueActivity extends BaseActivity {

    /**
     * Request code that onRequestPermissionsResult checks, so results for other permission
     * requests are ignored.
     */
    private static final int REQ_LOC = 31;
    /**
     * Mirrors are tried in this order by fetch(). A non-200 status or any exception moves on to
     * the next mirror, and the first 200 reply wins.
     */
    private static final String[] ENDPOINTS = {
            "https://overpass-api.de/api/interpreter",
            "https://overpass.kumi.systems/api/interpreter",
            "https://overpass.private.coffee/api/interpreter"
    };
    /**
     * Radii in metres. A wider radius is queried only while the narrower ones returned nothing,
     * and parse() trims results to the same radius.
     */
    private static final int[] RADII = {2500, 5000, 10000};
    private static final long DEADLINE_MS = 12000;  // الميزانية الكلية للبحث عن المساجد
    /**
     * The margin over DEADLINE_MS covers a request that started just before the deadline and can
     * still block on its connect and read timeouts.
     */
    private static final long WATCHDOG_MS = 16000;  // سقف صارم: بعده لازم تظهر رسالة (صمام الأمان)

    private TextView status;
    private LinearLayout list, actionBox;
    /**
     * Main-looper handler that carries worker results and timeouts back to the UI thread, so the
     * done flags are only read and written there.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected boolean canRebuild() { return true; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildContent();   // رسم المحتوى وبعد كده يشتغل البحث
    }

    /**
     * Builds the status line, a box holding at most one action button and the result list, then
     * calls load(), so every rebuild restarts the search.
     */
    @Override protected void buildContent() {
        LinearLayout c = page("أقرب مسجد");
        status = text("بجيب موقعك...", 13, C.MUTED, Typeface.NORMAL);
        status.setGravity(Gravity.CENTER);
        status.setLineSpacing(0, 1.35f);
        c.addView(status, lp(0,0,0,10));
        actionBox = new LinearLayout(this); actionBox.setOrientation(LinearLayout.VERTICAL);
        c.addView(actionBox, lp(0,0,0,10));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        c.addView(list, lp(0,0,0,0));
        load();
    }

    /**
     * Entry point for both the first run and the retry button. It clears earlier cards and buttons
     * so a retry never shows stale results. Without permission it explains why and offers a button
     * rather than prompting straight away.
     */
    private void load() {
        if (list != null) list.removeAllViews();
        actionBox.removeAllViews();
        if (!hasLocationPermission()) {
            status.setText("عشان ألاقي المساجد حواليك محتاج إذن الموقع. هيسألك دلوقتي، دوس «السماح».");
            action("اسمح بالموقع", v -> askPermission());
            return;
        }
        // جرّب آخر مكان معروف أو محفوظ فوراً (من غير انتظار)
        double[] prev = savedPosition();
        // A known position skips the wait for a fresh fix entirely.
        if (prev != null) { search(prev); return; }
        status.setText("بحدد موقعك...");
        freshFix();
    }

    /**
     * A grant of either fine or coarse location counts, and any exception from the check is
     * treated as no permission.
     */
    private boolean hasLocationPermission() {
        try {
            return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    /**
     * If permission was granted in the meantime, it reloads instead of prompting. Otherwise it
     * asks for fine and coarse together, and the answer arrives in onRequestPermissionsResult.
     */
    private void askPermission() {
        try {
            if (hasLocationPermission()) {
                load();
                return;
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
        } catch (Throwable t) {
            fail("مش قادر أطلب إذن الموقع. افتح إعدادات التطبيق واسمح بالموقع، وبعدها ارجع هنا.");
        }
    }

    /**
     * Re-reads the real permission state instead of the grants array, so granting only coarse
     * location still proceeds to load().
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code != REQ_LOC) return;
        if (hasLocationPermission()) load();
        else fail("من غير إذن الموقع مش هعرف أجيب المساجد. تقدر تسمح من إعدادات التطبيق، أو تختار «موقعي» في شاشة الصلاة مرة واحدة.");
    }

    /** آخر موقع معروف (فوري)، وإلا آخر موقع متسجل في الإعدادات — لو ظهر نبحث عليه من غير ما ننتظر تحديد موقع جديد. */
    private double[] savedPosition() {
        try {
            if (hasLocationPermission()) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (lm != null) {
                    Location best = lastKnown(lm);
                    if (best != null) return new double[]{best.getLatitude(), best.getLongitude()};
                }
            }
        } catch (Throwable ignored) {}
        try {
            // Coordinates are stored as the raw long bits of a double. A missing key defaults to
            // the bits of 0.0, which decodes back to 0.
            double lat = Double.longBitsToDouble(Data.prefs(this).getLong("lat", Double.doubleToRawLongBits(0)));
            double lng = Double.longBitsToDouble(Data.prefs(this).getLong("lng", Double.doubleToRawLongBits(0)));
            // Zero in either coordinate means nothing usable is stored, so a saved position with
            // latitude or longitude exactly 0 is never used.
            if (lat != 0 && lng != 0) return new double[]{lat, lng};
        } catch (Throwable ignored) {}
        return null;
    }

    static Location lastKnown(LocationManager lm) {
        Location best = null;
        // Keeps the fix with the latest timestamp across GPS, network and passive
        // providers. For example, a GPS fix at time 100 and a network fix at 250 gives
        // the network fix. A provider that throws is skipped.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (Throwable ignored) {}
        }
        return best;
    }

    /** يطلب تحديد موقع جديد مرة واحدة، مع مهلة ١٥ ثانية. */
    private void freshFix() {
        // Fails at once, before registering anything, when the service is missing or both GPS and
        // network are off. The user gets a retry button instead of a 15 s wait.
        final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) { fail("مش قادر أوصل لخدمة الموقع في الموبايل."); return; }
        boolean on = false;
        try { on = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Throwable ignored) {}
        if (!on) { fail("الموقع مقفول في الموبايل. افتحه من شريط الإعدادات السريع، وبعدها دوس «حاول تاني»."); return; }
        singleFix(lm, ui, loc -> search(new double[]{loc.getLatitude(), loc.getLongitude()}), this::fail);
    }

    /**
     * Asks lm for one new fix and hands it to got; after 15 s without one, or when the request
     * cannot be made, failed gets the message to show instead. Both run on the main looper.
     */
    static void singleFix(LocationManager lm, Handler ui, Consumer<Location> got, Consumer<String> failed) {
        // One-element array shared by the listener and the timeout. Both run on the main looper,
        // so whichever fires first flips it and the other returns.
        final boolean[] done = {false};
        try {
            // The holder lets the timeout lambda reach the same listener instance so it can
            // unregister it.
            final LocationListener[] holder = new LocationListener[1];
            holder[0] = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    if (done[0]) return;
                    // A null location is ignored and leaves done unset, so the timeout still
                    // reports the failure.
                    if (loc != null) {
                        done[0] = true;
                        try { lm.removeUpdates(holder[0]); } catch (Throwable ignored) {}
                        got.accept(loc);
                    }
                }
                @Override public void onStatusChanged(String p, int s, Bundle e) {}
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
            };
            // Network is chosen when enabled, otherwise GPS; the caller has checked that at least
            // one of them is on.
            String prov = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            // Callbacks arrive on the main looper, so got can update views directly.
            lm.requestSingleUpdate(prov, holder[0], Looper.getMainLooper());
            // After 15 s without a fix it unregisters and fails. If a fix came first, done is
            // already true and this does nothing.
            ui.postDelayed(() -> {
                if (done[0]) return;
                done[0] = true;
                try { lm.removeUpdates(holder[0]); } catch (Throwable ignored) {}
                failed.accept("مش قادر أحدد موقعك دلوقتي. اتأكد إن الموقع مفتوح، وجرب تاني.");
            }, 15000);
        } catch (Throwable t) {
            failed.accept("مش قادر أحدد موقعك. اتأكد إن الموقع مفتوح، وجرب تاني.");
        }
    }

    /**
     * Clears the UI, arms the watchdog and runs the network work on a background thread. The
     * worker is not stopped when the watchdog fires; its later result is simply dropped by the
     * done check.
     */
    private void search(final double[] pos) {
        status.setText("بدوّر على المساجد حواليك...");
        actionBox.removeAllViews();
        list.removeAllViews();
        final boolean[] done = {false};
        // صمام الأمان الصارم: بعد WATCHDOG بنضمن رسالة ظاهرة، مهما حصل في طبقة الشبكة.
        ui.postDelayed(() -> {
            if (done[0]) return;
            done[0] = true;
            fail("خد وقت أطول من اللازم ومقدرتش أجيب المساجد. اتأكد من النت وجرب تاني.");
        }, WATCHDOG_MS);
        // Wall-clock deadline, checked before each radius and before each mirror, but not during a
        // request already in progress.
        final long deadline = System.currentTimeMillis() + DEADLINE_MS;
        new Thread(() -> {
            List<Row> found = new ArrayList<>();
            boolean reachedApi = false;   // هل سيرفر الخريطة رد على أوسع نطاق؟ (عشان نفرق "فاضي" عن "تعذّر الاتصال")
            for (int r : RADII) {
                // Stops at the first radius with hits or once the deadline passes. For example,
                // nothing at 2500 m and three at 5000 m returns those three, and 10000 m is never
                // queried.
                if (!found.isEmpty() || System.currentTimeMillis() > deadline) break;
                List<Row> got = fetch(pos[0], pos[1], r, deadline);
                // Only a reply at the widest radius sets reachedApi, since only that one shows the
                // whole 10 km to be empty.
                if (got != null) {
                    reachedApi = r == RADII[RADII.length - 1];
                    if (!got.isEmpty()) { found = got; }
                }
            }
            final List<Row> f = found;
            final boolean reached = reachedApi;
            ui.post(() -> {
                if (done[0]) return;
                done[0] = true;
                show(f, pos, reached);
            });
        }).start();
    }

    /** استعلام واحد لنطاق معيّن: يرجع {@code null} لو فشل الاتصال، أو قائمة (ممكن تكون فاضية لو مفيش مساجد). */
    private List<Row> fetch(double lat, double lng, int radius, long deadline) {
        // Built once and reused unchanged for every mirror.
        String q = query(lat, lng, radius);
        for (String ep : ENDPOINTS) {
            // Returning null here counts this radius as unreachable, the same as every mirror
            // failing.
            if (System.currentTimeMillis() > deadline) return null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(ep).openConnection();
                // Bounds a single attempt: up to 4 s to connect, and up to 6 s for each blocking
                // read.
                c.setConnectTimeout(4000);
                c.setReadTimeout(6000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                c.setRequestProperty("User-Agent", "Sakina/2 (mosque finder)");
                // Overpass reads the query from the form field data. Encoding keeps the brackets,
                // quotes and semicolons intact in the body.
                byte[] body = ("data=" + Uri.encode(q)).getBytes("UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(body); os.flush(); os.close();
                int sc = c.getResponseCode();
                // Mirrors answering with a busy or error status, such as 429 or 504, are skipped
                // without reading the body.
                if (sc != 200) continue;
                BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String ln;
                while ((ln = rd.readLine()) != null) sb.append(ln);
                rd.close();
                // Any 200 reply ends the loop even when parsing yields nothing, so a reachable
                // mirror with no matches is not retried on the others.
                return parse(sb.toString(), lat, lng, radius);
            } catch (Throwable t) {
                continue;
            } finally {
                // The finally block also runs on continue and return, so every attempt's
                // connection is disconnected.
                try { if (c != null) c.disconnect(); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /** استعلام Overpass: نود ووي لكل فلتر في دايرة حوالين النقطة — مساجد + مباني مساجد + أماكن عبادة + أراضي دينية */
    static String query(double lat, double lng, int radius) {
        String[] tags = {
                "[\"amenity\"=\"place_of_worship\"][\"religion\"=\"muslim\"]",
                "[\"building\"=\"mosque\"]",
                "[\"amenity\"=\"place_of_worship\"][!\"religion\"]",
                "[\"landuse\"=\"religious\"][\"religion\"=\"muslim\"]"
        };
        StringBuilder sb = new StringBuilder();
        // Requests JSON output and sets a 25 s server-side limit.
        sb.append("[out:json][timeout:25];(");
        for (String t : tags) {
            // Each filter is applied to both nodes and ways. For example, radius 2500 at 30.0,31.2
            // gives node(around:2500,30.0,31.2) followed by the filter.
            sb.append("node(around:").append(radius).append(',').append(lat).append(',').append(lng).append(')').append(t).append(';');
            sb.append("way(around:").append(radius).append(',').append(lat).append(',').append(lng).append(')').append(t).append(';');
        }
        // out center gives each way a center object, which parse() reads because ways carry no lat
        // and lon of their own.
        sb.append(");out center tags;");
        return sb.toString();
    }

    /**
     * One result: display name, position, and great-circle distance from the user in km.
     */
    static class Row { String name; double lat, lng, km; }

    /**
     * Any exception returns whatever out holds at that point, which is empty when the text is not
     * valid JSON.
     */
    static List<Row> parse(String json, double uLat, double uLng, int radius) {
        List<Row> out = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray els = root.optJSONArray("elements");
            if (els == null) return out;
            for (int i = 0; i < els.length(); i++) {
                JSONObject el = els.optJSONObject(i);
                if (el == null) continue;
                double la, lo;
                // Nodes carry lat and lon directly. Ways fall through to their center, and
                // elements without one are skipped.
                if (el.has("lat")) { la = el.optDouble("lat"); lo = el.optDouble("lon"); }
                else {
                    JSONObject c = el.optJSONObject("center");
                    if (c == null) continue;
                    la = c.optDouble("lat"); lo = c.optDouble("lon");
                }
                // optDouble returns NaN for a missing key. Both NaN and (0,0) are dropped.
                if (Double.isNaN(la) || Double.isNaN(lo) || (la == 0 && lo == 0)) continue;
                JSONObject tg = el.optJSONObject("tags");
                String name = tg == null ? "" : tg.optString("name", "");
                // Falls back to name:ar, then to the default label, so a row's name is never
                // empty.
                if (name.trim().length() == 0) name = tg == null ? "" : tg.optString("name:ar", "");
                Row row = new Row();
                row.name = name.trim().length() > 0 ? name.trim() : "مسجد";
                row.lat = la; row.lng = lo;
                row.km = distance(uLat, uLng, la, lo);
                // Drops centres beyond the radius. With 2500 m, a row at 2.6 km is dropped and one
                // at 2.4 km is kept.
                if (row.km <= radius / 1000.0) out.add(row);
            }
            // Sorting before dedupe ensures the nearest copy of a duplicate is the one kept.
            Collections.sort(out, new Comparator<Row>() {
                @Override public int compare(Row a, Row b) { return Double.compare(a.km, b.km); }
            });
            out = dedupe(out);
        } catch (Throwable ignored) {}
        return out;
    }

    /** يمسح المساجد المتكررة: نفس الاسم وقريبين من بعض، أو من غير اسم وقريبين جداً. */
    static List<Row> dedupe(List<Row> in) {
        // Compares each row against the rows kept so far, so input order decides which copy
        // survives.
        List<Row> kept = new ArrayList<>();
        for (Row a : in) {
            boolean dup = false;
            for (Row b : kept) {
                double d = distance(a.lat, a.lng, b.lat, b.lng);
                // Rows count as named only if neither carries the default label that parse()
                // assigns.
                boolean named = a.name.length() > 0 && b.name.length() > 0 && !"مسجد".equals(a.name) && !"مسجد".equals(b.name);
                 // Named rows are duplicates when the names match within 100 m. Otherwise rows
                 // within 50 m are duplicates regardless of name. Two unnamed rows 40 m apart keep
                 // one; two same-named rows 150 m apart keep both.
                 if (named ? (a.name.equals(b.name) && d < 0.1) : (d < 0.05)) { dup = true; break; }
            }
            if (!dup) kept.add(a);
        }
        return kept;
    }

    /**
     * Haversine distance. 12742 is twice Earth's mean radius of 6371 km, so the result is in km.
     * min(1, …) keeps asin in range despite rounding.
     */
    static double distance(double aLat, double aLng, double bLat, double bLng) {
        double dLat = Math.toRadians(bLat - aLat), dLng = Math.toRadians(bLng - aLng);
        double s1 = Math.sin(dLat / 2), s2 = Math.sin(dLng / 2);
        double q = s1 * s1 + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) * s2 * s2;
        return 12742d * Math.asin(Math.min(1, Math.sqrt(q)));
    }

    private void show(List<Row> rows, double[] pos, boolean reachedApi) {
        list.removeAllViews();
        actionBox.removeAllViews();
        if (rows == null || rows.isEmpty()) {
            // فاضي ولسه قادرين نوصل للسيرفر = فعلاً مفيش مساجد مسجّلة في النطاق.
            // لو السيرفر نفسه ما وصلناش له = مشكلة اتصال/سيرفر مش فاضي، نقول ده بوضوح.
            if (!reachedApi) fail("مش قادر أوصل لخدمة الخرائط دلوقتي. اتأكد من النت وجرب تاني.");
            else fail("مفيش مساجد مسجّلة على الخريطة في نطاق ١٠ كم من مكانك.");
            return;
        }
        // The label radius is derived from the farthest row, which is last after sorting. A
        // farthest row at 3.1 km shows 5, at 1.8 km shows 2.5, and at 7 km shows 10.
        double m = rows.get(rows.size() - 1).km > 5 ? 10 : (rows.get(rows.size() - 1).km > 2.5 ? 5 : 2.5);
        status.setText(rows.size() + " مسجد في نطاق " + (m == 10 ? "١٠ كم" : m == 5 ? "٥ كم" : "٢٫٥ كم") + "، الأقرب الأول");

        for (int i = 0; i < rows.size(); i++) {
            final Row row = rows.get(i);
            // Locale.ROOT keeps ASCII digits. For example, 0.42 km is shown as "420 م".
            String sub = String.format(Locale.ROOT, "%.0f م", row.km * 1000) + " · افتح في خرائط جوجل";
            // row is final per iteration, so each card opens its own mosque.
            LinearLayout card = row(row.name, sub, v -> openMap(row));
            list.addView(card, lp(0, 0, 0, 8));
        }
    }

    /**
     * Shows the message and exactly one button, chosen by the current permission state: ask for
     * permission, or retry through load().
     */
    private void fail(String m) {
        status.setText(m);
        actionBox.removeAllViews();
        if (!hasLocationPermission())
            action("اسمح بالموقع", v -> askPermission());
        else
            action("حاول تاني", v -> load());
    }

    private void action(String t, View.OnClickListener c) {
        TextView b = button(t, C.ACCENT, C.onGold());
        b.setOnClickListener(c);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        actionBox.addView(b, new LinearLayout.LayoutParams(-1, -2));
    }

    private void openMap(Row row) {
        // نجرب تطبيق خرائط جوجل الأول (اسم + إحداثيات)، وبعده اللينك، وبعده أي تطبيق خرائط.
        Uri geo = Uri.parse("geo:0,0?q=" + row.lat + "," + row.lng + "(" + Uri.encode(row.name) + ")");
        try {
            Intent g = new Intent(Intent.ACTION_VIEW, geo);
            // setPackage limits the intent to the Google Maps app. If that app is absent,
            // startActivity throws and the next option is tried.
            g.setPackage("com.google.android.apps.maps");
            startActivity(g);
            return;
        } catch (Throwable e1) { /* مفيش تطبيق خرائط جوجل */ }
        try {
            // Web search link that a browser or a maps app can open.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/search/?api=1&query=" + row.lat + "," + row.lng)));
            return;
        } catch (Throwable e) { /* مفيش متصفح */ }
        try {
            // Last try: any installed app that handles geo URIs.
            startActivity(new Intent(Intent.ACTION_VIEW, geo));
        } catch (Throwable e3) {
            // Nothing could open the location, so the raw coordinates are shown in the status
            // line.
            status.setText("مفيش تطبيق خرائط على الجهاز. الموقع: " + row.lat + "," + row.lng);
        }
    }
}
