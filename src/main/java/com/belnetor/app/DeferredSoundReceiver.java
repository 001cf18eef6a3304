/*
 * Passes every broadcast it receives to CallGate.drain with the application context, and swallows
 * any throwable it raises.
 */
package com.belnetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeferredSoundReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        try { CallGate.drain(c.getApplicationContext()); } catch (Throwable ignored) { }
    }
}
