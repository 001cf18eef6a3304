/*
 * Keeps the app alive while an adhan plays: AdhanReceiver starts it at prayer time through start,
 * it goes to the foreground with a notification whose tap stops the adhan, and hands playback to
 * AdhanReceiver.play. AdhanReceiver stops the service when the player completes or fails, and
 * onDestroy silences whatever still plays, so stopping the service (from the notification or the
 * adhan settings page) stops the adhan. When the system refuses to start it, start plays the
 * adhan directly as before.
 */
package com.belnetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * خدمة الأذان: بتفضل شغالة طول ما الأذان شغال، وإيقافها بيسكته.
 */
public class AdhanService extends Service {

    private static final String CHANNEL_ID = "belnetor_adhan";

    /** يشغّل أذان الصلاة idx (٠ لـ ٤) بالصوت voice من خلال الخدمة. */
    static void start(Context ctx, int idx, int voice) {
        Context app = ctx.getApplicationContext();
        Intent i = new Intent(app, AdhanService.class).putExtra("idx", idx).putExtra("voice", voice);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(i);
            else app.startService(i);
        } catch (Throwable t) {
            // النظام رفض تشغيل الخدمة من الخلفية → الأذان يشتغل من غيرها.
            AdhanReceiver.play(app, voice);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // دوسة الإشعار.
        if (intent == null || "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        int idx = intent.getIntExtra("idx", 0);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "الأذان", NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, AdhanService.class).setAction("stop"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_belnetor)
                .setContentTitle("أذان " + PrayerCalc.NAMES[PrayerScheduler.TIME_INDEX[idx]])
                .setContentText("اضغط لإيقاف الأذان")
                .setContentIntent(stop)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        startForeground(7301, b.build());

        AdhanReceiver.play(getApplicationContext(), intent.getIntExtra("voice", 2));
        // مفيش صوت اشتغل (الصوت مقفول، أو مكالمة أجّلته، أو الملف باظ).
        if (!AdhanReceiver.hasPlayer()) stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AdhanReceiver.stopNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
