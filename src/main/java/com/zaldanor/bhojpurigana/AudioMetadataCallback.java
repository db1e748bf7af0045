package com.zaldanor.bhojpurigana;

/**
 * A callback implementation for metadata that gets information
 * about the specified track.
 */
final class AudioMetadataCallback implements TrackInfoCallback {
    AudioMetadataCallback(AudioPlayerActivity player, AudioItem audio) {
        this.player = player;
        item = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(player);
        player.trackTitle = item.title;

        // A null trackInfo yields empty strings rather than nulls, so updateTrackInfoBarText never sees
        // null artist, album or genre.
        if (null != trackInfo)
        {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackGenre = trackInfo.genre;
        }
        else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }

        player.trackComment = "";
        player.trackDescription = item.description;
        AudioPlayerActivity.updateTrackInfoBarText(player);
        // The ready flag is set after the view update and before the loading indicator is
        // dismissed and dialog 2 is shown.
        player.showingTrackInfo = true;
        AudioPlayerActivity.updateTrackInfoBarVisibility(player);
        player.showDialog(2);
    }

    private final AudioPlayerActivity player;
    private final AudioItem item;

}
