/*
 * Routes the outcome of a MetadataFetchTask to the Audio573473 screen. onResult hands the result
 * and the item captured at construction to showTrackInfo, so the dialog describes that item even
 * if playback has changed since.
 */
package com.welmebex.Anasheed_Atfal_mp3;

/**
 * Receives metadata fetch results for a single AudioItem.
 */
final class Audio573473_MetadataListener
  implements MetadataFetchTask.Listener
{
    final Audio573473 outer;
    final AudioItem item;

    Audio573473_MetadataListener(Audio573473 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the stream url. Other codes are ignored.
        if ((code == -3) || (code == -1))
        {
            outer.lastBadHtml = response;
        }
    }
}
