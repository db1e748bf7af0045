/*
 * A one-shot error report for the track-info flow: the activity given to the constructor is its
 * only state, and each run closes dialog 3 and raises the unable_to_get_track_info message.
 */
package com.zaldanor.bhojpurigana;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the outer object serves as the Toast context.
 */
final class Audioplayer_1609519429_274572a376_TrackInfoErrorRunnable implements Runnable {

	Audioplayer_1609519429_274572a376_TrackInfoErrorRunnable(AudioPlayerActivity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final AudioPlayerActivity outer;

}
