/*
 * Turns a track-info lookup result into the activity's display state. It ends the lookup, copies
 * artist, album and genre from the TrackInfo or blanks them, takes title and description from the
 * bound item, refreshes the info bar text and visibility, and then opens dialog 2. Every field is
 * written on every call, so nothing from a previous track survives.
 */
package com.zaldanor.bhojpurigana;

final class Audioplayer_1613138807_3bdcef877a_TrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity activity;

    final AudioItem item;

    Audioplayer_1613138807_3bdcef877a_TrackInfoCallback(AudioPlayerActivity audioplayer, AudioItem item) {
        this.activity = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(this.activity);
        // Title and location always come from the item, never from the track info.
        this.activity.trackTitle = this.item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and comment set to empty
        // strings instead of null.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // Notes are always cleared, whatever the track info holds.
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        AudioPlayerActivity.updateTrackInfoBarText(this.activity);
        // Here the flag is already true when updateTrackInfoBarVisibility runs, the reverse of the
        // no-track-info runnable's order.
        this.activity.showingTrackInfo = true;
        AudioPlayerActivity.updateTrackInfoBarVisibility(this.activity);
        this.activity.showDialog(2);
    }
}
