package com.welmebex.Anasheed_Atfal_mp3;

/**
 * A callback that shows the track info dialog once the track info has been loaded. Contains
 * a reference to the {@link AudioItem} for the track whose info is loaded, and the
 * {@link Audio573472} activity where this is to be posted.
*/
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio573472 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio573472 owner, AudioItem item) {
    	this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        owner.trackInfoTrackTaskClear();

        if (info != null) {
            // The title and description always come from the item, whether or not info was loaded.
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoTitle = item.title;
            // Blank values instead of leftovers, so fields from an earlier track never show with
            // this one.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, since a loaded TrackInfo supplies no value for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();

        owner.showDialog(2);
    }
}
