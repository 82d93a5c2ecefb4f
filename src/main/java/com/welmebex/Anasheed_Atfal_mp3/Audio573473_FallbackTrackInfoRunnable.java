/*
 * Used by the Audio573473 screen when no tags can be read: it writes the captured item into the
 * screen's shared track-info fields and opens dialog 2.
 */
package com.welmebex.Anasheed_Atfal_mp3;

final class Audio573473_FallbackTrackInfoRunnable
  implements Runnable
{
    final Audio573473 outer;
    final AudioItem item;

    Audio573473_FallbackTrackInfoRunnable(Audio573473 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Artist, album, year and
        // shoutcast are cleared so earlier values do not appear.
        outer.removeDialog(3);
        outer.trackInfoTrackTaskClear();
        // Here the dialog is prepared before the fields change, the reverse of the order in
        // Audio573473_TrackInfoLoadedCallback.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
