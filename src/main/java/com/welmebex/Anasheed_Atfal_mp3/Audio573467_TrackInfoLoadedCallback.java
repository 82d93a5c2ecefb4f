/*
 * Receives the tags read for the item captured at construction and writes them, along with that
 * item's title and description, into the owner's shared trackInfo fields before dialog 2 opens.
 * Dialog 3 is removed and the owner's track task cleared first, whether or not any tags arrived.
 */
package com.welmebex.Anasheed_Atfal_mp3;

final class Audio573467_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio573467 owner;
	final AudioItem nowPlaying;

	Audio573467_TrackInfoLoadedCallback(final Audio573467 forThis, final AudioItem onAudioItem) {
		this.owner = forThis;
		this.nowPlaying = onAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTrackTaskClear();
		// Title and description always come from the captured item. Artist, album and year are
		// blank when trackInfo is null.
		this.owner.trackInfoTitle = this.nowPlaying.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.nowPlaying.description;
		// populateTrackInfoFields reads the fields just assigned, so it has to come after every
		// assignment above.
		this.owner.populateTrackInfoFields();
		// The flag is set and the text refreshed before showDialog(2), so the dialog opens with
		// current values.
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
