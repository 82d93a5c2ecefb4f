/*
 * Lets callers query a cached item's progress and state by uri, and be told when a state changes.
 */
package com.welmebex.Anasheed_Atfal_mp3;

/** Read access to the download state of cached items, keyed by their uri. */
public interface CacheInfo {

    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);

    interface OnStatusChangedListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
