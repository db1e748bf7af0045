/*
 * Fills the player's track fields from the item alone, with no fetched metadata. It closes dialog
 * 3, ends the track-info fetch, refreshes the info bar, then shows dialog 2.
 */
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
        player.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(player);
        AudioPlayerActivity.updateTrackInfoBarVisibility(player);
        player.trackTitle = item.title;
        // Blanked so the info bar cannot show metadata left over from an earlier track.
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        AudioPlayerActivity.updateTrackInfoBarText(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    private final AudioPlayerActivity player;
    private final AudioItem item;

}
