/*
 * Completes a tag read for the Audio573473 screen. It closes dialog 3, clears the pending track
 * task, copies the captured item's title and description and any tags that were read into the
 * screen's shared fields, and opens dialog 2.
 */
package com.welmebex.Anasheed_Atfal_mp3;

final class Audio573473_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
    final Audio573473 outer;
    final AudioItem item;

    Audio573473_TrackInfoLoadedCallback(Audio573473 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // A null trackInfo clears artist, album and year instead of keeping values from a previous
        // item. The shoutcast field is always cleared before dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTrackTaskClear();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoFields();
        outer.showingTrackInfo = true;
        // Prepared after populateTrackInfoFields and after the flag is set, so the dialog is built
        // from the values just written.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
