package com.welmebex.Anasheed_Atfal_mp3;

/**
 * Shows the track info dialog with only the data the {@link AudioItem} itself has. Contains
 * a reference to the {@link AudioItem} for the track, and the {@link Audio573472} activity
 * where this is to be posted.
*/
final class FallbackTrackInfoRunnable implements Runnable {
	final Audio573472 owner;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio573472 owner, AudioItem item) {
    	this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, as in TrackInfoLoadedCallback.
        owner.removeDialog(3);

        owner.trackInfoTrackTaskClear();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        // Fields that have no data are blanked, so values from a previously shown track are not
        // reused.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoFields();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
