/*
 * Returns the label resource id from the application info, and turns a resource id into text,
 * falling back to the package manager's loaded label when the id is zero or negative.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;

/** The app's name. */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return nameResId > 0 ? context.getString(nameResId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
