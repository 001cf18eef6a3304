/*
 * Holds an activity, a file, the surah and reciter names and the surah number captured at
 * construction, and on each click passes them with the clicked view to
 * RecitersActivity.playDownloaded. The fields are
 * public and final, so the values it forwards never change after construction.
 */
package com.belnetor.app;

import android.view.View;

import java.io.File;

// Click handler that forwards the captured file, names and surah number to RecitersActivity.
public final class RecitersFillClickListener implements View.OnClickListener {
    public final RecitersActivity activity;
    public final File file;
    public final String surahName;
    public final String reciterName;
    public final int surah;

    public RecitersFillClickListener(RecitersActivity activity, File file, String surahName, String reciterName, int surah) {
        this.activity = activity;
        this.file = file;
        this.surahName = surahName;
        this.reciterName = reciterName;
        this.surah = surah;
    }

    @Override
    public final void onClick(View v) {
        this.activity.playDownloaded(this.file, this.surahName, this.reciterName, this.surah, v);
    }
}
