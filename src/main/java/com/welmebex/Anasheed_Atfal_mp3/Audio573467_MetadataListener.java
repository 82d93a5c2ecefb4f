/*
 * Routes the outcome of a MetadataFetchTask back to the Audio573467 screen. A result goes to
 * showTrackInfo together with the captured item, while an error opens no dialog and shows nothing,
 * at most storing its message.
 */
package com.welmebex.Anasheed_Atfal_mp3;

/**
 * Bound to the item that was playing when the fetch began. The result is shown for that item even
 * if playback has moved on.
 */
final class Audio573467_MetadataListener implements MetadataFetchTask.Listener {
	final Audio573467 owner;
	final AudioItem nowPlaying;

	Audio573467_MetadataListener(final Audio573467 forThis, final AudioItem playingItem) {
		this.owner = forThis;
		this.nowPlaying = playingItem;
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 keep the stream url as lastBadHtml; other errors are ignored.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = message;
		}
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		this.owner.showTrackInfo(this.nowPlaying, shoutcastInfo);
	}
}
