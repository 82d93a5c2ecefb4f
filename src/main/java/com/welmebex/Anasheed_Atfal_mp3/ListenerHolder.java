/*
 * Empty listener interfaces grouped in one holder class that cannot be instantiated.
 */
package com.welmebex.Anasheed_Atfal_mp3;

/** Marker interfaces that the playlist screens implement. */
public final class ListenerHolder {

    private ListenerHolder() {
    }

    public interface OnPlaylistChangeListener {
    }

    public interface ErrorListener {
    }
}
