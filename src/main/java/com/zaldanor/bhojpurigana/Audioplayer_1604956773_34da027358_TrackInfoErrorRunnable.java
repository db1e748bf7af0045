/*
 * Ends a failed track-info lookup with a long toast from the unable_to_get_track_info string,
 * without touching the activity's track fields or showingTrackInfo.
 */
package com.zaldanor.bhojpurigana;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of opening dialog 2.
 */
final class Audioplayer_1604956773_34da027358_TrackInfoErrorRunnable implements Runnable {

	final AudioPlayerActivity outer;

	Audioplayer_1604956773_34da027358_TrackInfoErrorRunnable(AudioPlayerActivity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
