/*
 * Fills the fasting reminder's missing time with its default (the evening before Monday and
 * Thursday) without touching whether the user switched it on, and re-arms it when it is on.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * الإعدادات الافتراضية لتذكير الصيام: بتكمّل الناقص بس، ومابتغيّرش التشغيل.
 */
public class FastingDefault {

    public static void apply(Context c) {
        SharedPreferences p = Data.prefs(c);
        if (!p.contains("rem_at_" + Reminder.FAST)) {
            p.edit().putInt("rem_at_" + Reminder.FAST, Reminder.defaultMinutes(Reminder.FAST)).apply();
        }
        if (Reminder.enabled(c, Reminder.FAST)) Reminder.schedule(c, Reminder.FAST);
    }
}
