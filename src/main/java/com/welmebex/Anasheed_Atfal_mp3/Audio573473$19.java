package com.welmebex.Anasheed_Atfal_mp3;

import android.widget.Toast;

final class Audio573473$19
  implements Runnable
{
    final Audio573473 outer;

    Audio573473$19(Audio573473 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
