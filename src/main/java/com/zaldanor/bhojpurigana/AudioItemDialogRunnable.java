package com.zaldanor.bhojpurigana;

/** Runnable for a stream item that is submitted to the GUI 
 * thread when track info cannot be retrieved.
 */
final class AudioItemDialogRunnable implements Runnable
{
    AudioItemDialogRunnable( AudioPlayerActivity player,
                             AudioItem item )
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        // Close track info dialog.
        player.removeDialog(3);
        player.startPlaybackAnimation();
        // Update controls
        player.updateControls();
        // Copy stream title and clear track info of pending playback.
        player.pendingStreamTitle = item.title;
        // The track fields are emptied because this path runs when no track info is available.
        player.pendingArtist = "";
        player.pendingTrackTitle = "";
        player.pendingAlbum = "";
        // Clear stream flags.
        player.pendingStreamFlags = "";
        player.pendingStream = item.stream;
        // All the pending fields are assigned before playback is prepared.
        player.prepareStartPlayback();
        // Set after updateControls() has already run, so that refresh does not see it.
        player.showStreamControls = true;
        // Display start playback dialog.
        player.showDialog(2);
    }
    
    final AudioPlayerActivity player;
    final AudioItem item;
}
