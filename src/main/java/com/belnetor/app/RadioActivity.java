/*
 * Drives the radio screen that starts and stops RadioService and mirrors its static state. The
 * activity keeps its own request, wantPlay with its start time since, and while resumed a
 * main-thread loop repaints every 400 ms, reconciling that request with RadioService.state(): it
 * drops the request when the service stays idle or reports failure, and stops the service when it
 * runs without a request.
 */
package com.belnetor.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** صفحة الإذاعة: تحكّم يقرأ الحالة الحية من الخدمة. */
public class RadioActivity extends BaseActivity {
    private TextView btn, tv;
    /**
     * What the user last asked for; the button follows this rather than the raw service state.
     */
    private boolean wantPlay = false;
    /**
     * Milliseconds of the last play request, or 0 when none; paint measures its grace periods from
     * it.
     */
    private long since = 0;
    private final Handler tick = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        // Reposts itself, so it must be removed before another post or two loops would run.
        @Override public void run() { paint(); tick.postDelayed(this, 400); }
    };

    @Override
    protected void onCreate(Bundle s) { super.onCreate(s); buildContent(); }

    @Override
    protected boolean canRebuild() { return true; }

    @Override
    protected void buildContent() {
        LinearLayout p = page("إذاعة القرآن");
        p.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView intro = text("بث مباشر للقرآن الكريم على مدار اليوم. "
                + "التشغيل بإيدك، وبيكمل وانت قافل الشاشة.", 13, C.MUTED, Typeface.NORMAL);
        intro.setGravity(Gravity.CENTER);
        intro.setLineSpacing(0, 1.45f);
        p.addView(intro, lp(0, 0, 0, 18));

        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setGravity(Gravity.CENTER);
        status.setBackground(C.round(C.PRIMARY, 22, this));
        status.setPadding(C.dp(this, 20), C.dp(this, 26), C.dp(this, 20), C.dp(this, 26));
        TextView title = C.tv(this, "إذاعة القرآن الكريم", 18, Color.WHITE, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        status.addView(title);
        tv = C.tv(this, "", 13, 0xffb7c4d1, Typeface.NORMAL);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, C.dp(this, 8), 0, 0);
        status.addView(tv);
        p.addView(status, lp(0, 0, 0, 20));

        btn = button("تشغيل", C.GREEN, Color.WHITE);
        btn.setTextSize(17);
        btn.setOnClickListener(v -> toggle());
        p.addView(btn, lp(0, 0, 0, 12));

        TextView tip = text("لو النت فصل أو البث وقف، بيدوّر على المصدر التاني لوحده. "
                +"الإيقاف بيقفل كل حاجة فورًا.", 12, C.MUTED, Typeface.NORMAL);
        tip.setGravity(Gravity.CENTER);
        tip.setLineSpacing(0, 1.45f);
        p.addView(tip);

        // Adopts whatever the service is already doing, so reopening the screen during playback
        // shows the stop button instead of issuing a second start.
        int st = RadioService.state();
        boolean running = st == RadioService.PLAYING || st == RadioService.CONNECTING;
        wantPlay = running;
        since = running ? System.currentTimeMillis() : 0;
        paint();
    }

    private void toggle() {
        if (wantPlay) {
            wantPlay = false; since = 0;
            RadioService.stop(this);
            paint();
        } else {
            wantPlay = true; since = System.currentTimeMillis();
            try {
                Intent i = new Intent(this, RadioService.class)
                        .setAction(RadioService.ACTION_START);
                // From API 26 the start goes through startForegroundService; any failure is
                // swallowed, leaving the service IDLE so paint's two-second check resets the
                // button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
                else startService(i);
            } catch (Throwable ignore) {}
            paint();
        }
    }

    private void paint() {
        if (btn == null || tv == null) return;
        int st = RadioService.state();
        long now = System.currentTimeMillis();
        // If the service is still IDLE more than 2000 ms after a play request, the request is
        // treated as lost and the button reverts to play.
        if (wantPlay && st == RadioService.IDLE && since != 0 && (now - since) > 2000) {
            wantPlay = false; since = 0;
        }
        // A connecting or playing service with no pending request is stopped, keeping the screen
        // and service in step.
        if (!wantPlay && since == 0 && (st == RadioService.PLAYING || st == RadioService.CONNECTING)) {
            RadioService.stop(this);
        }
        if (wantPlay) {
            if (st == RadioService.FAILED) {
                wantPlay = false; since = 0;
                paintPlay();
                tv.setText("مفيش اتصال — دوس تشغيل تاني"); return;
            }
            btn.setText("إيقاف");
            btn.setTextColor(Color.WHITE);
            btn.setBackground(C.pill(this, C.RED));
            // With CONNECTING, the connecting label appears only once more than 3000 ms have
            // passed since the request: at 1500 ms the playing label shows, at 3500 ms the
            // connecting one.
            long el = since != 0 ? (now - since) : 0;
            tv.setText(st == RadioService.CONNECTING && el > 3000
                    ? "جارٍ التشغيل…" : "شغالة");
        } else {
            paintPlay();
            tv.setText("متوقفة");
        }
    }

    private void paintPlay() {
        btn.setText("تشغيل");
        btn.setTextColor(Color.WHITE);
        btn.setBackground(C.pill(this, C.GREEN));
    }

    /**
     * Removing before posting keeps exactly one refresh loop alive across repeated resumes.
     */
    @Override protected void onResume() { super.onResume(); paint(); tick.removeCallbacks(refresh); tick.post(refresh); }
    @Override protected void onPause() { super.onPause(); tick.removeCallbacks(refresh); }
}
