/*
 * Builds a screen with today's Hijri date from the Umm al-Qura calendar, one reminder tip for the
 * current day, and a fixed list of recurring worship seasons. buildContent records the day it was
 * built for in builtDay. onResume and a one-minute dayTick compare that value with Track.day() and
 * recreate the screen when the day changes. onPause cancels the tick, so the check runs only while
 * the screen is in the foreground.
 */
package com.belnetor.app;

import android.graphics.Typeface;
import android.icu.util.IslamicCalendar;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/** شاشة "مواسم العبادة": التاريخ الهجري لليوم مع تذكير بمواسم الطاعات. */
public class SeasonsActivity extends BaseActivity {

    private static final String[] MONTHS = {
        "محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
        "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"
    };

    /**
     * Day string from Track.day() at the last build. It is null until buildContent runs, and both
     * day checks skip while it is null.
     */
    private String builtDay;
    // عند تبدّل اليوم تُعاد الشاشة بدل ما تبقى معلّقة على يوم سابق.
    private final Handler dayHandler = new Handler();
    /**
     * Runs on the main looper the Handler was bound to at construction. If the day changed, it
     * recreates the screen and does not re-post, because the new build starts its own cycle.
     * Otherwise, or when the check throws, it re-arms itself for another 60 seconds.
     */
    private final Runnable dayTick = new Runnable() {
        @Override public void run() {
            try {
                if (builtDay != null && !Track.day().equals(builtDay)) {
                    builtDay = Track.day();
                    recreate();
                    return;
                }
            } catch (Throwable ignored) {}
            dayHandler.postDelayed(this, 60_000);
        }
    };

    @Override protected void onResume() {
        super.onResume();
        try {
            // Catches a day change that happened while the screen was paused, before any tick is
            // scheduled.
            if (builtDay != null && !Track.day().equals(builtDay)) {
                builtDay = Track.day();
                recreate();
                return;
            }
        } catch (Throwable ignored) {}
        // Removing first keeps a single pending tick when onResume runs several times without an
        // onPause in between.
        dayHandler.removeCallbacks(dayTick);
        dayHandler.postDelayed(dayTick, 60_000);
    }
    @Override protected void onPause() {
        super.onPause();
        dayHandler.removeCallbacks(dayTick);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildContent();
    }

    @Override protected boolean canRebuild() { return true; }

    @Override protected void buildContent() {
        builtDay = Track.day();
        LinearLayout c = page("مواسم العبادة");

        // All three stay 0 if the calendar throws. Index 0 still selects a valid MONTHS entry, so
        // the date line can always be built.
        int month = 0, hy = 0, day = 0;
        try {
            // تقويم أم القرى؛ إن فشل تبقى القيم صفراً.
            IslamicCalendar ic = new IslamicCalendar();
            ic.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
            ic.setTimeInMillis(System.currentTimeMillis());
            month = ic.get(android.icu.util.Calendar.MONTH);
            try {
                day = ic.get(android.icu.util.Calendar.DAY_OF_MONTH);
                hy = ic.get(android.icu.util.Calendar.YEAR);
            } catch (Throwable e) { /* يكفي الشهر إن تعذّر اليوم أو السنة */ }
        } catch (Throwable ignored) {}

        LinearLayout head = card();
        head.addView(text("اليوم", 12, C.MUTED, Typeface.NORMAL));
        // The month is 0-based and indexes MONTHS directly, e.g. MONTH 8 gives "رمضان". The line
        // joins day, month name and year with spaces.
        head.addView(text(day + " " + MONTHS[month] + " " + hy + " هـ", 22, C.INK, Typeface.BOLD));
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        String tip = "";
        // Later checks overwrite earlier ones, so the last matching rule wins. The weekday tip
        // uses the device's Gregorian calendar, while the rest use the Hijri values.
        if (dow == Calendar.FRIDAY)
            tip = "اليوم الجمعة: الغسل والتبكير للمسجد، قراءة سورة الكهف، الإكثار من الصلاة على النبي ﷺ، وساعة الإجابة آخر النهار.";
        else if (dow == Calendar.MONDAY || dow == Calendar.THURSDAY)
            tip = "اليوم يُستحب فيه صيام التطوع (الاثنين والخميس).";
        // On a Friday in Ramadan, this replaces the Friday tip.
        if (month == 8)
            tip = "شهر رمضان المبارك: الصيام والقيام والإكثار من القرآن والصدقة، وتحري ليلة القدر في العشر الأواخر.";
        // Month 11 is ذو الحجة. Days 1 to 9 give the ten-days tip, and day 10 onward falls through
        // to the later checks.
        if (month == 11 && day <= 9)
            tip = "أيام العشر من ذي الحجة: أفضل أيام السنة، فأكثر من التكبير والذكر والصيام (وخاصة يوم عرفة).";
        if (month == 0 && (day == 9 || day == 10))
            tip = "يوم عاشوراء: يُستحب صيامه مع التاسع أو الحادي عشر.";
        // Applies in every month except Ramadan (8), so a Ramadan day 14 keeps the Ramadan tip.
        // Days 13 to 15 of ذو الحجة get this tip, because the ten-days rule stops at day 9.
        if (day >= 13 && day <= 15 && month != 8)
            tip = "الأيام البيض: يُستحب صيام الثالث عشر والرابع عشر والخامس عشر من كل شهر هجري.";
        // When no rule matched, tip is still empty and the card shows only the date.
        if (tip.length() > 0) {
            TextView tw = text(tip, 14, C.INK, Typeface.NORMAL);
            tw.setPadding(0, C.dp(this, 8), 0, 0); head.addView(tw);
        }
        c.addView(head, lp(0, 0, 0, 12));

        String[][] items = {
            {"كل جمعة", "سورة الكهف، الغسل، التطيب، التبكير، كثرة الصلاة على النبي ﷺ، وساعة الإجابة."},
            {"كل اثنين وخميس", "صيام التطوع، فهو يومان تُعرض فيهما الأعمال على الله."},
            {"الأيام البيض", "صيام 13 و14 و15 من كل شهر هجري."},
            {"شهر رمضان", "صيام الشهر، القيام والتراويح، ختم القرآن، الصدقة، وليلة القدر في العشر الأواخر."},
            {"ستة من شوال", "من صام رمضان ثم أتبعه ستاً من شوال كان كصيام الدهر."},
            {"عشر ذي الحجة", "أحب الأيام إلى الله للعمل الصالح، وفيها يوم عرفة وصيامه يكفّر سنتين."},
            {"عاشوراء", "صيام العاشر من محرم مع يوم قبله أو بعده."},
            {"ثلث الليل الآخر", "وقت النزول الإلهي والاستغفار والدعاء، وأفضل وقت لقيام الليل."},
        };
        for (String[] it : items) {
            LinearLayout cd = card();
            cd.addView(text(it[0], 16, C.INK, Typeface.BOLD));
            cd.addView(text(it[1], 14, C.INK, Typeface.NORMAL));
            c.addView(cd, lp(0, 0, 0, 8));
        }
    }
}
