package com.belnetor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test: surefire's default includes leave it out, -Dtest=Start runs it.
 * Launches the app as Android does: the launcher activity resolved from the manifest through the
 * PackageManager, created with the launcher intent, left to settle; each screen it hands over to
 * (finishing itself) is started the same way. Every screen shown prints its texts and writes
 * target/start-N-Name.png of its window. -Dstart=later marks onboarding done first, as on every
 * launch after the first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test public void start() throws Exception {
        // The phone's clock is set where the app's default place is (Zagazig), whatever this machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        Application app = RuntimeEnvironment.getApplication();
        if ("later".equals(System.getProperty("start")))
            Data.prefs(app).edit().putBoolean("onboard_done", true).apply();

        for (File old : new File("target").listFiles((d, n) -> n.startsWith("start-"))) old.delete();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
        if (ri == null) throw new AssertionError("the manifest names no launcher activity");
        launch.setClassName(app, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        for (int n = 1; launch != null; n++) {
            Activity a = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            settle();
            String name = a.getClass().getSimpleName();
            System.out.println("== " + name + (a.isFinishing() ? " (finished at once)" : ""));
            if (!a.isFinishing()) {
                System.out.println(Ui.all(a));
                File png = new File("target/start-" + n + "-" + name + ".png");
                shot(a, png);
                System.out.println("-> " + png);
            }
            // The screen the app opened next, followed only when this one made way for it.
            Intent next = shadowOf(a).getNextStartedActivity();
            launch = a.isFinishing() && next != null && next.getComponent() != null ? next : null;
        }
    }

    /** Runs what the screen posted, its background threads' replies and a second of its clock. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void shot(Activity a, File out) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(out)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
