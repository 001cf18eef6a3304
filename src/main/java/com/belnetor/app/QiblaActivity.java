/*
 * Shows a compass screen. buildContent computes the Qibla bearing once from the saved coordinates
 * and builds the labels and the Compass view. onResume registers either the rotation-vector sensor
 * or the accelerometer and magnetometer pair, and onPause unregisters them. Every reading becomes
 * an azimuth in 0..360, which apply() smooths and passes to Compass.set along with the fixed
 * bearing. Compass rotates its dial by minus the azimuth so that North stays true, and places the
 * needle, dashed line and Ka'ba at the bearing minus the azimuth, so they point along the Qibla on
 * screen.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** A compass with an aiming line.
 *
 *  The card turns with the phone's heading, the gold needle points along the
 *  Qibla bearing, and a dashed gold line runs from the needle towards the
 *  Ka'ba drawn beyond it.
 *
 *  Heading comes from the rotation-vector sensor; the fallback is the
 *  accelerometer together with the magnetometer. */
public class QiblaActivity extends BaseActivity implements SensorEventListener {

    private TextView info, accuracyText;
    private Compass compass;
    private double bearing;            // to the Ka'ba, deg clockwise from North

    private SensorManager sm;
    /**
     * Latest raw readings for the fallback path; the flags stay false until each sensor has
     * reported at least once.
     */
    private final float[] accel = new float[3];
    private final float[] mag = new float[3];
    private boolean hasAccel, hasMag;

    /** Smoothed azimuth, negative until the first reading. Each new reading
     *  moves it 0.18 of the way along the shortest turn. */
    private double smoothed = -1;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); buildContent(); }

    @Override protected void buildContent() {
        LinearLayout root = page("اتجاه القبلة");
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        // Bearing from the saved coordinates.
        SharedPreferences p = Data.prefs(this);
        // Coordinates are stored as the raw long bits of a double; when nothing is saved, the
        // default is the bits of a fixed fallback point, so decoding gives that point back.
        double lat = Double.longBitsToDouble(p.getLong("lat", Double.doubleToRawLongBits(30.5877)));
        double lng = Double.longBitsToDouble(p.getLong("lng", Double.doubleToRawLongBits(31.5020)));
        bearing = qibla(lat, lng);

        // The bearing is formatted with Locale.ROOT so it keeps a dot and ASCII digits whatever
        // the device language.
        info = text("اتجاه القبلة من " + p.getString("city", "الزقازيق") + ": "
                + String.format(Locale.ROOT, "%.1f", bearing) + "° من الشمال",
                15, C.INK, Typeface.BOLD);
        info.setGravity(Gravity.CENTER);
        root.addView(info, lp(0, 6, 0, 10));

        compass = new Compass(this);
        // Points at the Qibla from North until, or without, a heading reading.
        compass.set(0, (float) bearing);
        root.addView(compass, new LinearLayout.LayoutParams(
                C.dp(this, 320), C.dp(this, 320)));

        accuracyText = text("جاري قراءة البوصلة...", 13, C.gold(), Typeface.BOLD);
        accuracyText.setGravity(Gravity.CENTER);
        root.addView(accuracyText, lp(0, 10, 0, 4));

        TextView tip = text("ضع الهاتف أفقياً وبعيداً عن المعادن. السهم الذهبي والكعبة على نفس الاتجاه. "
                + "لو دقة البوصلة منخفضة حرّك الهاتف على شكل 8 لبضع ثوانٍ.",
                12, C.MUTED, Typeface.NORMAL);
        tip.setGravity(Gravity.CENTER);
        root.addView(tip, lp(0, 8, 0, 0));

        // Only fetched here; listeners are registered in onResume so they follow the screen's
        // visible lifetime.
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    /** Initial great-circle bearing to the Ka'ba, degrees clockwise from North. */
    static double qibla(double lat, double lng) {
        // Ka'ba latitude and longitude, converted to radians.
        double kLat = Math.toRadians(21.4225), kLng = Math.toRadians(39.8262);
        double la = Math.toRadians(lat), lo = Math.toRadians(lng);
        double dl = kLng - lo;
        // Initial-bearing formula: y and x are the east and north components of the great-circle
        // direction at the start point.
        double y = Math.sin(dl) * Math.cos(kLat);
        double x = Math.cos(la) * Math.sin(kLat) - Math.sin(la) * Math.cos(kLat) * Math.cos(dl);
        // atan2 returns -180..180; adding 360 and taking the remainder maps it to 0..360, so -30
        // becomes 330 and 45 stays 45.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    @Override protected void onResume() {
        super.onResume();

        // The fused rotation vector is preferred; only when it is missing are the accelerometer
        // and magnetometer registered as a pair.
        Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rv != null) {
            sm.registerListener(this, rv, SensorManager.SENSOR_DELAY_UI);
        } else {
            Sensor a = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor g = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // Without both fallback sensors nothing is registered and the screen just states the
            // numeric bearing.
            if (a == null || g == null) {
                info.setText("جهازك لا يدعم البوصلة. اتجاه القبلة: "
                        + String.format(Locale.ROOT, "%.1f", bearing) + "° من الشمال");
                accuracyText.setText("لا يوجد مستشعر اتجاه على هذا الجهاز");
                return;
            }
            sm.registerListener(this, a, SensorManager.SENSOR_DELAY_UI);
            sm.registerListener(this, g, SensorManager.SENSOR_DELAY_UI);
            accuracyText.setText("البوصلة تعمل بمستشعر المغناطيس - حرّك الهاتف على شكل 8 للمعايرة");
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops readings while the screen is hidden; smoothed is kept, so after resume the first
        // reading eases in from the last heading.
        sm.unregisterListener(this);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] R = new float[9], ori = new float[3];
            SensorManager.getRotationMatrixFromVector(R, e.values);
            SensorManager.getOrientation(R, ori);
            // getOrientation gives the azimuth in radians in -π..π; converting and wrapping gives
            // degrees 0..360 clockwise from North.
            double az = (Math.toDegrees(ori[0]) + 360) % 360;
            apply(az);
        } else if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(e.values, 0, accel, 0, 3); hasAccel = true;
        } else if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(e.values, 0, mag, 0, 3); hasMag = true;
            // An azimuth is computed only on magnetometer events, and only after one accelerometer
            // reading exists, pairing the newest magnetic values with the latest gravity values.
            if (hasAccel) {
                float[] R = new float[9], I = new float[9], ori = new float[3];
                // getRotationMatrix returns false when it cannot build a matrix from these
                // readings; that reading is skipped and the compass keeps its last heading.
                if (SensorManager.getRotationMatrix(R, I, accel, mag)) {
                    SensorManager.getOrientation(R, ori);
                    double az = (Math.toDegrees(ori[0]) + 360) % 360;
                    apply(az);
                }
            }
        }
    }

    private void apply(double az) {
        // Wrap-safe smoothing along the shortest angular difference.
        if (smoothed < 0) smoothed = az;
        else {
            double diff = az - smoothed;
            // Wrapping diff into -180..180 makes the needle turn the short way: smoothed 350 and a
            // reading of 10 give diff -340, corrected to 20, so smoothed becomes (350 + 3.6 + 360)
            // % 360 = 353.6 instead of swinging back through 180.
            if (diff > 180) diff -= 360; else if (diff < -180) diff += 360;
            smoothed = (smoothed + diff * 0.18 + 360) % 360;
        }
        compass.set((float) smoothed, (float) bearing);
    }

    @Override public void onAccuracyChanged(Sensor s, int acc) {
        // Guards against an accuracy callback arriving before the label has been built.
        if (accuracyText == null) return;
        if (acc == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            accuracyText.setText("دقة البوصلة عالية");
        } else if (acc == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            accuracyText.setText("دقة البوصلة متوسطة - ابتعد عن المعادن");
        } else if (acc == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            accuracyText.setText("دقة البوصلة منخفضة - حرّك الهاتف على شكل 8 للمعايرة");
        } else {
            accuracyText.setText("البوصلة غير معايرة - حرّك الهاتف على شكل 8 ثم أعد المحاولة");
        }
    }

    @Override protected boolean canRebuild() { return true; }

    // ====== The compass ======
    static class Compass extends View {
        /**
         * Heading and Qibla bearing in degrees, changed only through set().
         */
        private float azimuth = 0, qibla = 0;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * These shapes are reused on every draw and reset or set before use, so onDraw creates no
         * new paths.
         */
        private final Path needle = new Path(), clip = new Path(), top = new Path();
        private final RectF body = new RectF();

        Compass(Context c) {
            super(c);
            dash.setStyle(Paint.Style.STROKE);
            dash.setColor(C.gold());
            dash.setStrokeWidth(dp(2.2f));
            dash.setStrokeCap(Paint.Cap.ROUND);
            // Dashes and gaps of 5dp each; the round cap softens each dash end.
            dash.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(5)}, 0));
            mark.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            mark.setTextAlign(Paint.Align.CENTER);
        }

        private float dp(float v) { return C.dp(getContext(), v); }

        /**
         * invalidate() schedules onDraw, so every smoothed reading redraws the whole dial.
         */
        void set(float az, float q) { azimuth = az; qibla = q; invalidate(); }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float cx = w / 2, cy = h / 2;
            // Leaves 4dp of margin inside the view; the accent ring drawn at r - 2.5dp with a 5dp
            // stroke then reaches exactly r.
            float r = Math.min(w, h) / 2 - dp(4);

            // Face.
            p.setStyle(Paint.Style.FILL);
            p.setColor(C.dark ? 0xFF16283A : 0xFFFFFFFF);
            c.drawCircle(cx, cy, r, p);

            // Faint diagonal lattice to give the disc depth, clipped inside the ring.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1));
            p.setColor(C.dark ? 0x14D9A441 : 0x14000000);
            // Offsets step by 0.19r from -r up to r, giving 11 offsets, and each draws one line of
            // each diagonal; the clip trims them to a disc 10dp inside the face.
            float step = r * 0.19f;
            // save/restore brackets the clip so it limits only the lattice and the two faint
            // rings.
            c.save();
            clip.reset();
            clip.addCircle(cx, cy, r - dp(10), Path.Direction.CW);
            c.clipPath(clip);
            for (float off = -r; off <= r; off += step) {
                float x = cx + off;
                c.drawLine(x - r, cy - r, x + r, cy + r, p);
                c.drawLine(x - r, cy + r, x + r, cy - r, p);
            }
            // Faint concentric rings.
            p.setColor(C.dark ? 0x22D9A441 : 0x22000000);
            c.drawCircle(cx, cy, r * 0.42f, p);
            c.drawCircle(cx, cy, r * 0.60f, p);
            c.restore();

            // Accent ring and inner hairline.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(5));
            p.setColor(C.ACCENT);
            c.drawCircle(cx, cy, r - dp(2.5f), p);
            p.setStrokeWidth(dp(1));
            p.setColor(C.dark ? 0x66D9A441 : 0x33000000);
            c.drawCircle(cx, cy, r - dp(7), p);

            // --- the compass dial turns with the heading: degree ticks in 5° steps ---
            c.save();
            // Rotating by minus the heading keeps the card's N on true North: with the phone
            // facing 90°, N is drawn a quarter turn left of the top.
            c.rotate(-azimuth, cx, cy);
            final int tickStep = 5;
            final int tickMajor = 30;
            final int tickCardinal = 90;
            float dialR = r - dp(9);
            p.setColor(C.dark ? 0xFFC6D2DE : 0xFF44505E);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            // 72 ticks. Multiples of 90 get the longest and thickest mark, other multiples of 30 a
            // medium one, and the rest a short one; each is drawn as a line at the top after
            // rotating the canvas by its degree.
            for (int deg = 0; deg < 360; deg += tickStep) {
                boolean isCardinal = (deg % tickCardinal == 0);
                boolean isMajor = (deg % tickMajor == 0);
                float tickLen = isCardinal ? dp(15)
                        : (isMajor ? dp(10) : dp(5));
                float outerR = dialR;
                float innerR = dialR - tickLen;
                p.setStrokeWidth(isCardinal ? dp(2.6f) : (isMajor ? dp(1.8f) : dp(1.2f)));
                c.save();
                c.rotate(deg, cx, cy);
                c.drawLine(cx, cy - outerR, cx, cy - innerR, p);
                c.restore();
            }
            // Cardinal letters.
            mark.setStyle(Paint.Style.FILL);
            mark.setColor(C.INK);
            mark.setTextSize(r * 0.20f);
            String[] labels = {"N", "E", "S", "W"};
            for (int i = 0; i < 4; i++) {
                c.save();
                // Letters sit at 0.7r and turn with their positions, so the top of each letter
                // always points outward.
                c.rotate(i * 90, cx, cy);
                c.drawText(labels[i], cx, cy - r * 0.7f, mark);
                c.restore();
            }
            c.restore(); // dial rotation

            // --- The aiming line + Qibla needle (on top, outside the rotating card) ---
            float target = qibla - azimuth;
            double rad = Math.toRadians(target);
            c.save();
            c.rotate(qibla - azimuth, cx, cy);
            // The needle tip sits at 0.6r; the dashed line continues from 3dp beyond it to 0.66r,
            // towards the Ka'ba placed at 0.76r on the same angle.
            float mid = r * 0.6f;

            // Needle inside the ring: head points to the Kaaba.
            needle.reset();
            needle.moveTo(cx, cy - mid);
            needle.lineTo(cx + r * 0.115f, cy - r * 0.2f);
            needle.lineTo(cx, cy - r * 0.36f);
            needle.lineTo(cx - r * 0.115f, cy - r * 0.2f);
            needle.close();
            p.setStyle(Paint.Style.FILL);
            p.setColor(C.gold());
            c.drawPath(needle, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.2f));
            p.setColor(C.dark ? 0xFF7E5410 : 0xFF6E4A0E);
            c.drawPath(needle, p);
            c.drawLine(cx, cy - mid - dp(3), cx, cy - r * 0.66f, dash);
            c.restore();

            // The Ka'ba itself, out at the end of the line.
            double dist = r * 0.76f;
            // The Ka'ba is placed with sin and cos instead of canvas rotation so it stays upright:
            // an angle of 90 gives sin 1 and cos 0, putting it dist to the right at centre height.
            float kx = cx + (float) (Math.sin(rad) * dist);
            float ky = cy - (float) (Math.cos(rad) * dist);
            // Scales with the dial but never drops below 15dp.
            float ks = Math.max(dp(15), r * 0.12f);
            drawKaaba(c, kx, ky, ks);

            // Centre hub.
            p.setStyle(Paint.Style.FILL);
            p.setColor(C.gold());
            c.drawCircle(cx, cy, dp(6), p);
            p.setColor(C.dark ? 0xFF16283A : 0xFFFBF7EE);
            c.drawCircle(cx, cy, dp(2.4f), p);
        }

        /** A small flat Ka'ba with a halo behind it. */
        private void drawKaaba(Canvas c, float x, float y, float s) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(C.dark ? 0xFF16283A : 0xFFFFFFFF);    // halo so it reads on the face
            // A halo of radius 1.5s centred 0.1s above y encloses every corner of the roof and
            // body, so the whole shape sits on a plain patch.
            c.drawCircle(x, y - s * 0.1f, s * 1.5f, p);
            top.reset();
            // The roof is a skewed quadrilateral between y - 1.14s and y - 0.86s, sitting on top
            // of the body.
            top.moveTo(x - s, y - s * 0.86f);
            top.lineTo(x - s * 0.52f, y - s * 1.14f);
            top.lineTo(x + s * 1.02f, y - s * 1.14f);
            top.lineTo(x + s, y - s * 0.86f);
            top.close();
            p.setColor(0xFF2A333F);
            c.drawPath(top, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.1f));
            p.setColor(C.ACCENT); c.drawPath(top, p);
            // The body is 2s wide, from the roof's lower edge down to y + s; the band and door are
            // painted over it before the outline.
            body.set(x - s, y - s * 0.86f, x + s, y + s);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF11151B);
            c.drawRect(body, p);
            p.setColor(C.ACCENT);
            c.drawRect(x - s, y - s * 0.52f, x + s, y - s * 0.16f, p);
            p.setColor(0xFFC08C2E);
            c.drawRect(x + s * 0.08f, y + s * 0.02f, x + s * 0.6f, y + s * 0.78f, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.3f));
            p.setColor(C.ACCENT); c.drawRect(body, p);
        }
    }
}
