/*
 * Reads the title, artist, album and year tags of one track on a worker thread. The result, or
 * null on failure, goes to the callback on the UI thread. The data-source call is chosen by
 * scheme, read copies the tags, and the retriever is released in every case.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote or local track. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is used.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // http and https sources take the overload with a header map; anything else is
                // passed as a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read makes the callback receive null.
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    /**
     * Each field is null when the track lacks that tag.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
