/*
 * Fills the activity's track fields from the item alone when no track info can be had: title and
 * description come from the item, artist, album, genre and comment become empty strings, and
 * dialog 2 opens.
 */
package com.zaldanor.bhojpurigana;

/**
 * The resulting fields match the null-TrackInfo path of the TrackInfoCallback, but here
 * updateTrackInfoBarVisibility runs before the fields are set, not after.
 */
final class Audioplayer_1613138807_3bdcef877a_NoTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity activity;

    final AudioItem item;

    Audioplayer_1613138807_3bdcef877a_NoTrackInfoRunnable(AudioPlayerActivity audioplayer, AudioItem item) {
        this.activity = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(this.activity);
        AudioPlayerActivity.updateTrackInfoBarVisibility(this.activity);
        // Artist, album, genre and comment are blanked rather than left alone, so values from a
        // previously shown track cannot reach dialog 2.
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        AudioPlayerActivity.updateTrackInfoBarText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
