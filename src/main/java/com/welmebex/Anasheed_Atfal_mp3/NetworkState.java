/*
 * Answers whether network downloads and the external cache can be used, from a static application
 * context set once by init. Before init every check reports true, so callers do not block on a
 * missing context.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Whether the network and the cache storage can be used now. */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held statically.
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    public static boolean isConnected() {
        // Not yet initialised, so the network is assumed to be available.
        if (appContext == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean canDownload() {
        return isConnected();
    }

    public static boolean canUseCache() {
        // True when there is no context, when the app has no external files directory, or when
        // shared storage is mounted.
        return appContext == null || appContext.getExternalFilesDir(null) == null
                || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
