package com.welmebex.Anasheed_Atfal_mp3;

/**
 * Bound to the item that was playing when the fetch began. The result is shown for that item even
 * if playback has moved on.
 */
final class Audio573467$16 implements com.welmebex.Anasheed_Atfal_mp3.MetadataFetchTask.Listener {
	final Audio573467 this$0;
	final AudioItem val$nowPlaying;

	Audio573467$16(final Audio573467 forThis, final AudioItem playingItem) {
		this.this$0 = forThis;
		this.val$nowPlaying = playingItem;
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 keep the stream url as lastBadHtml; other errors are ignored.
		if (code == -3 || code == -1) {
			this.this$0.lastBadHtml = message;
		}
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		this.this$0.showTrackInfo(this.val$nowPlaying, shoutcastInfo);
	}
}
