package com.belnetor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Test helpers shared by the screen tests: start a screen, read its texts, tap a view by its text. */
final class Ui {
    private Ui() {}

    /** Creates, starts and resumes the activity for the intent, then runs what it posted. */
    static <T extends Activity> T open(Class<T> cls, Intent i) {
        T a = Robolectric.buildActivity(cls, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static <T extends Activity> T open(Class<T> cls) { return open(cls, new Intent()); }

    /**
     * Clears the app's settings but for the stand-in's release, so home shows its update dialog at once, not
     * mid-test when the check answers.
     */
    static void freshPrefs(Context c) { Data.prefs(c).edit().clear().putString("update_info", "{\"code\":13}").commit(); }

    /** Every text shown under the root, in tree order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    static String all(Activity a) { return String.join("\n", texts(a.getWindow().getDecorView())); }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first visible TextView whose text contains the given part, or null. */
    static TextView find(View root, String part) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), part);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the view showing the text, or its nearest clickable ancestor, then runs what it posted. */
    static void tap(View root, String part) {
        View v = find(root, part);
        if (v == null) throw new AssertionError("no view shows: " + part);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tap(Activity a, String part) { tap(a.getWindow().getDecorView(), part); }

    /** The activity that the given one started last, or null. */
    static Intent started(Activity a) { return Shadows.shadowOf(a).getNextStartedActivity(); }
}
