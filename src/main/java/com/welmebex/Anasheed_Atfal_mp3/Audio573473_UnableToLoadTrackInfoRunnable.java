/*
 * Ends a failed tag read for the Audio573473 screen by removing dialog 3 and showing a long toast,
 * without changing any track-info field.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.widget.Toast;

final class Audio573473_UnableToLoadTrackInfoRunnable
  implements Runnable
{
    final Audio573473 outer;

    Audio573473_UnableToLoadTrackInfoRunnable(Audio573473 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
