/*
 * Holds an activity, a file, two strings and an index captured at construction, and on each click
 * passes them with the clicked view to
 * RecitersActivity._lambda$fillEveryReciter$25$com_belnetor_app_RecitersActivity. The fields are
 * public and final, so the values it forwards never change after construction.
 */
package com.belnetor.app;

import android.view.View;

import java.io.File;

// Click handler that forwards the captured file, strings and index to RecitersActivity.
public final class RecitersFillClickListener implements View.OnClickListener {
    public final RecitersActivity activity;
    public final File file;
    public final String key;
    public final String label;
    public final int index;

    public RecitersFillClickListener(RecitersActivity activity, File file, String key, String label, int index) {
        this.activity = activity;
        this.file = file;
        this.key = key;
        this.label = label;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        this.activity._lambda$fillEveryReciter$25$com_belnetor_app_RecitersActivity(this.file, this.key, this.label, this.index, v);
    }
}
