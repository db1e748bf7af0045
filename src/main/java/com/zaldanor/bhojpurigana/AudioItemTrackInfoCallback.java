package com.zaldanor.bhojpurigana;

/** Callback displays dialog and destructures trackinfo for a select stream item. */
final class AudioItemTrackInfoCallback implements TrackInfoListener
{
    AudioItemTrackInfoCallback( AudioPlayerActivity player,
                                AudioItem item )
    {
        this.player = player;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo result)
    {
        // Close track info dialog.
        player.removeDialog(3);
        player.startPlaybackAnimation();
        // Copy title of stream from select stream dialog.
        player.pendingStreamTitle = item.title;
        // A null result leaves empty strings in the track fields rather than null.
        if (result != null)
        {
            // Copy track info to pending playback.
            player.pendingArtist = result.artist;
            player.pendingTrackTitle = result.trackTitle;
            player.pendingAlbum = result.album;
        }
        else
        {
            // Wipe track info of pending playback.
            player.pendingArtist = "";
            player.pendingTrackTitle = "";
            player.pendingAlbum = "";
        }
        // Clear stream flags of pending playback.
        player.pendingStreamFlags = "";
        // Assign stream item to pending playback.
        player.pendingStream = item.stream;
        // All the pending fields are assigned before playback is prepared.
        player.prepareStartPlayback();
        // Display stream playback controls.
        player.showStreamControls = true;
        // showStreamControls is set first, so this refresh shows the stream controls.
        player.updateControls();
        // Display start playback dialog.
        player.showDialog(2);
    }
    
    final AudioPlayerActivity player;
    final AudioItem item;
}
