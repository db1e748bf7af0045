package com.zaldanor.bhojpurigana;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class PlayerTrackInfoErrorRunnable implements Runnable {

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	PlayerTrackInfoErrorRunnable(AudioPlayerActivity activity)
	{
		owner = activity;
	}
	
	final AudioPlayerActivity owner;
}
