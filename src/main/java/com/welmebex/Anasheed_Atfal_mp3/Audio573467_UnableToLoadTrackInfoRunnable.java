/*
 * Handles a failed lookup by removing dialog 3 only; the owner's trackInfo fields and its
 * showingTrackInfo flag stay as they were, and dialog 2 is not opened.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast instead of opening the info dialog.
 */
final class Audio573467_UnableToLoadTrackInfoRunnable implements Runnable {
	final Audio573467 owner;

	Audio573467_UnableToLoadTrackInfoRunnable(final Audio573467 forThis) {
		this.owner = forThis;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
