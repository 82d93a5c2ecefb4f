package com.welmebex.Anasheed_Atfal_mp3;

/**
 * A listener for metadata fetched for a track. Contains a reference to the {@link AudioItem}
 * for the track these updates are relevant to, and the {@link Audio573472} activity to which
 * the updates are to be posted.
*/
final class MetadataListener implements MetadataFetchTask.Listener {
    final Audio573472 owner;
    final AudioItem item;

    /**
     * Constructs a {@code MetadataListener} with the specified reference to its {@code item} and 
     * {@code owner}.
     */
    MetadataListener(Audio573472 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // Applies the fetched info to this listener's own item, not to whatever track is current
        // now.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String badHtml, int code) {
        // Keep the stream url only for these two error codes
        if (code == -3 || code == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}
