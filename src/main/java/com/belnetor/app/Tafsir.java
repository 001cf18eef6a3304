/*
 * Forwards a tafsir lookup for a surah and ayah to Data.tafsir.
 */
package com.belnetor.app;

import android.content.Context;

public class Tafsir {
    public static String get(Context c, int surah, int ayah) {
        return Data.tafsir(c, surah, ayah);
    }
}
