/*
 * Holds an activity and an intent given at construction and, each time it is run, starts that
 * intent from that activity, so the caller decides when the next screen opens.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.app.Activity;
import android.content.Intent;

/** Starts the next screen once an interstitial is done. */
class AdReadyCallback implements Runnable {
    private final Activity activity;
    private final Intent intent;

    AdReadyCallback(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
