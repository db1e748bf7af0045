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
    public final void onMetadata(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        player.resetPlayerState();
        player.infoTitle = item.title;

        // A null trackInfo yields empty strings rather than nulls, so updateTrackView never sees
        // null artist, album or genre.
        if (null != trackInfo)
        {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        }
        else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }

        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateTrackView();
        // The ready flag is set after the view update and before the loading indicator is
        // dismissed and dialog 2 is shown.
        player.trackInfoReady = true;
        player.dismissLoading();
        player.showDialog(2);
    }

    private final AudioPlayerActivity player;
    private final AudioItem item;

}
