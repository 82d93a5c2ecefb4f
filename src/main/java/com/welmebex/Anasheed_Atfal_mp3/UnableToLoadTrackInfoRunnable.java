package com.welmebex.Anasheed_Atfal_mp3;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded. Contains a reference to 
 * the {@link Audio573472} activity where this is to be posted.
*/
final class UnableToLoadTrackInfoRunnable implements Runnable {
	final Audio573472 owner;

	UnableToLoadTrackInfoRunnable(Audio573472 owner) {
    	this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here too, so it does not stay open when no info dialog follows.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
