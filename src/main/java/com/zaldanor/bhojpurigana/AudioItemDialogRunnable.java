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
        AudioPlayerActivity.endGettingTrackInfo(player);
        // Update controls
        AudioPlayerActivity.updateTrackInfoBarVisibility(player);
        // Copy stream title and clear track info of pending playback.
        player.trackTitle = item.title;
        // The track fields are emptied because this path runs when no track info is available.
        player.trackArtist = "";
        player.trackGenre = "";
        player.trackAlbum = "";
        // Clear stream flags.
        player.trackComment = "";
        player.trackDescription = item.description;
        // All the pending fields are assigned before playback is prepared.
        AudioPlayerActivity.updateTrackInfoBarText(player);
        // Set after updateTrackInfoBarVisibility() has already run, so that refresh does not see it.
        player.showingTrackInfo = true;
        // Display start playback dialog.
        player.showDialog(2);
    }
    
    final AudioPlayerActivity player;
    final AudioItem item;
}
