/*
 * Single-method listener through which tag readers deliver their result.
 */
package com.welmebex.Anasheed_Atfal_mp3;

/** Receives the tags of a track, or null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
