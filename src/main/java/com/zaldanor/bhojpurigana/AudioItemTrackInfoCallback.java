package com.zaldanor.bhojpurigana;

/** Callback displays dialog and destructures trackinfo for a select stream item. */
final class AudioItemTrackInfoCallback implements TrackInfoCallback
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
        AudioPlayerActivity.endGettingTrackInfo(player);
        // Copy title of stream from select stream dialog.
        player.trackTitle = item.title;
        // A null result leaves empty strings in the track fields rather than null.
        if (result != null)
        {
            // Copy track info to pending playback.
            player.trackArtist = result.artist;
            player.trackGenre = result.genre;
            player.trackAlbum = result.album;
        }
        else
        {
            // Wipe track info of pending playback.
            player.trackArtist = "";
            player.trackGenre = "";
            player.trackAlbum = "";
        }
        // Clear stream flags of pending playback.
        player.trackComment = "";
        // Assign stream item to pending playback.
        player.trackDescription = item.description;
        // All the pending fields are assigned before playback is prepared.
        AudioPlayerActivity.updateTrackInfoBarText(player);
        // Display stream playback controls.
        player.showingTrackInfo = true;
        // showingTrackInfo is set first, so this refresh shows the stream controls.
        AudioPlayerActivity.updateTrackInfoBarVisibility(player);
        // Display start playback dialog.
        player.showDialog(2);
    }
    
    final AudioPlayerActivity player;
    final AudioItem item;
}
