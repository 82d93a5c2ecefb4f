/*
 * Maps a position to its entry in the activity_000_classes string array, and gives an empty string
 * for a negative or out-of-range index instead of throwing.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;

/** Names of the app's screens, as listed in activity_000_classes. */
public final class AnalyticsNames {

    private AnalyticsNames() {
    }

    public static String getParentName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
