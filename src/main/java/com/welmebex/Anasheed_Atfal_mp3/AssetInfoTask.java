/*
 * Reads the tags of a track stored inside an asset by pointing a MediaMetadataRetriever at the
 * descriptor's byte range. The resulting TrackInfo goes to the callback given at construction, and
 * so does null when any runtime failure occurs.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine reading to this asset's slice of the shared file
            // descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Both the retriever and the asset descriptor are closed on every path, including the
            // failure path that returns null.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
