package com.zaldanor.bhojpurigana;

import android.widget.Toast;

/** Runnable currently only closes track info progress dialog and displays 
 * a toast relaying the error.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final AudioPlayerActivity player;
    /**
     * The activity is both the dialog owner and the Toast context. run() touches the UI, so it
     * must run on the GUI thread.
     */
    TrackInfoErrorRunnable(AudioPlayerActivity player)
    {
        this.player = player;
    }
    
    @Override
    public final void run()
    {
        // Close track info dialog.
        player.removeDialog(3);
        // Display toast relaying error.
        Toast.makeText(player, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG)
             .show();
    }
}
