package com.welmebex.Anasheed_Atfal_mp3;

final class Audio573467$17 implements com.welmebex.Anasheed_Atfal_mp3.TrackInfoCallback {
	final Audio573467 this$0;
	final AudioItem val$nowPlaying;

	Audio573467$17(final Audio573467 forThis, final AudioItem onAudioItem) {
		this.this$0 = forThis;
		this.val$nowPlaying = onAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTrackTaskClear();
		// Title and description always come from the captured item. Artist, album and year are
		// blank when trackInfo is null.
		this.this$0.trackInfoTitle = this.val$nowPlaying.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$nowPlaying.description;
		this.this$0.populateTrackInfoFields();
		// The flag is set and the text refreshed before showDialog(2), so the dialog opens with
		// current values.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
