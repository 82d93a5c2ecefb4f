package com.welmebex.Anasheed_Atfal_mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast instead of opening the info dialog.
 */
final class Audio573467$19 implements Runnable {
	final Audio573467 this$0;

	Audio573467$19(final Audio573467 forThis) {
		this.this$0 = forThis;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
