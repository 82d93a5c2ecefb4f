/*
 * Runs as an IntentService, so requests are handled one after another on its worker thread. The
 * named file in the app's files is parsed into a new AudioCacheMap, and that map is registered
 * with AudioCacheService unless the service was destroyed meanwhile. Every request, even a failing
 * one, ends in a local broadcast whose action ends with the outcome.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** Reads a cache map file into a new map and registers it with AudioCacheService. */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Atfal_mp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.welmebex.Anasheed_Atfal_mp3.extra.MERGE_AND_DELETE";
    /**
     * Set from onDestroy and read on the worker thread, hence volatile; it is checked only after
     * the whole file has been read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        if (filename != null && !filename.isEmpty()) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // The new map has the default size limit and no delete listener, so entries
                    // trimmed while reading go unreported.
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    map.readFrom(file);
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCache(filename, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    // An unreadable or malformed file leaves the result as ERROR.
                    e.printStackTrace();
                }
            }
        }
        // The action suffix is LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The filename and the
        // merge-and-delete flag (false when absent) are echoed back to the receiver.
        Intent done = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
