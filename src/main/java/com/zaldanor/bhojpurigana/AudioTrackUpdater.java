package com.zaldanor.bhojpurigana;

/**
 * A job that updates the display with metadata from the specified track.
 */
final class AudioTrackUpdater implements Runnable {
    AudioTrackUpdater(AudioPlayerActivity player, AudioItem audio) {
        this.player = player;
        item = audio;
    }

    @Override
    public final void run()
    {
        // Same steps as AudioMetadataCallback with no metadata: only title and description come
        // from the item, and the rest is cleared.
        player.removeDialog(3);
        player.resetPlayerState();
        player.dismissLoading();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateTrackView();
        player.trackInfoReady = true;
        player.showDialog(2);
    }

    private final AudioPlayerActivity player;
    private final AudioItem item;

}
