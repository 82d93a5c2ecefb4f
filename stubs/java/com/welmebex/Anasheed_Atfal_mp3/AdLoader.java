/*
 * All members are static; the private constructor prevents instances.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and an interstitial
 * goes straight on to its callback.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }

    public static void showInterstitial(Activity activity, AdReadyCallback callback) {
        callback.run();
    }

    public static void onActivityStopped(Activity activity) {
    }
}
