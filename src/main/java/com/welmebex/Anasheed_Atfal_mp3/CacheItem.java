/*
 * Holds what the cache knows of one item: its file path, whether the file exists, its download or
 * playback state and a kept playback position. CacheState.getLabel turns a state into the text a
 * screen shows, using the app's string resources.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;

/** One entry of the audio cache: where its file is, whether it exists, and its state. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /** The text shown for this state; empty for NONE, READY and STOPPED. */
        public String getLabel(Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                default:
                    // NONE, READY and STOPPED, and any state not listed above, show no text.
                    return "";
            }
        }
    }

    /**
     * There is only one shared instance, so changing its fields through empty() changes them for
     * every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The cached file exists. */
    public boolean flagged;
    /** Absolute path of the cached file. */
    public String fileName;
    /**
     * NONE until the cache assigns a state.
     */
    public CacheState state = CacheState.NONE;
    /** Playback position in milliseconds, -1 when none was kept. */
    int progress = -1;

    static CacheItem empty() {
        return EMPTY;
    }
}
