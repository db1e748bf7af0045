/*
 * Holds only the activity it acts on. Unlike the success paths, it leaves the track fields, the
 * lookup state and the track-info bar untouched.
 */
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
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	PlayerTrackInfoErrorRunnable(AudioPlayerActivity activity)
	{
		owner = activity;
	}
	
	final AudioPlayerActivity owner;
}
