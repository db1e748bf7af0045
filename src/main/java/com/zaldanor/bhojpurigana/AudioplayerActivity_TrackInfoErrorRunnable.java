/*
 * Runs on the main thread after a track's metadata could not be read; it removes the progress
 * dialog and shows a long toast.
 */
package com.zaldanor.bhojpurigana;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info could not be fetched.
 */
final class AudioplayerActivity_TrackInfoErrorRunnable
    implements Runnable
{

    AudioplayerActivity_TrackInfoErrorRunnable(AudioPlayerActivity audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        // Removed rather than dismissed, so the next tap builds a new progress dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioPlayerActivity owner;
}
