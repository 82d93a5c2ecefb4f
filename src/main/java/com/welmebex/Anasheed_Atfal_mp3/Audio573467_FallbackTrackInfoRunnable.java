/*
 * Runs for the owning Audio573467 screen when no tags are available. It closes dialog 3, clears
 * the owner's track task, writes the captured item's title and description into the owner's shared
 * trackInfo fields, blanks the fetched ones, and opens dialog 2 with showingTrackInfo set.
 */
package com.welmebex.Anasheed_Atfal_mp3;

/**
 * Shows the item's own title and description with every fetched field blank.
 */
final class Audio573467_FallbackTrackInfoRunnable implements Runnable {
	final Audio573467 owner;
	final AudioItem nowPlaying;

	Audio573467_FallbackTrackInfoRunnable(final Audio573467 forThis, final AudioItem playingItem) {
		this.owner = forThis;
		this.nowPlaying = playingItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTrackTaskClear();
		// Here the dialog is prepared before the fields are filled, which is the reverse of the
		// order in Audio573467_TrackInfoLoadedCallback.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.nowPlaying.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.nowPlaying.description;
		this.owner.populateTrackInfoFields();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
