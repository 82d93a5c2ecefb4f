package com.welmebex.Anasheed_Atfal_mp3;

/**
 * Shows the item's own title and description with every fetched field blank.
 */
final class Audio573467$18 implements Runnable {
	final Audio573467 this$0;
	final AudioItem val$nowPlaying;

	Audio573467$18(final Audio573467 forThis, final AudioItem playingItem) {
		this.this$0 = forThis;
		this.val$nowPlaying = playingItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTrackTaskClear();
		// Here the dialog is prepared before the fields are filled, which is the reverse of the
		// order in Audio573467$17.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$nowPlaying.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$nowPlaying.description;
		this.this$0.populateTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
