/*
 * Reports whether shared external storage is mounted with write access; a read-only mount gives
 * false.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.os.Environment;

/** Shared storage state. */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
