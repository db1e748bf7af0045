/*
 * Applies a track-info lookup result to the activity once it arrives. The lookup is ended, artist,
 * album and genre come from the TrackInfo when there is one, and title and description always come
 * from the item captured at construction. The bar text, the bar visibility and dialog 2 follow.
 */
package com.zaldanor.bhojpurigana;

final class Audioplayer_1617769038_0a1e1066bb_TrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1617769038_0a1e1066bb_TrackInfoCallback(final AudioPlayerActivity activity, final AudioItem item) {
    super();
    this.activity = activity;
    this.item = item;
}

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        if(trackInfo == null) {
            // Blank values stand in for missing info, so no field keeps data from an earlier
            // track.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        else {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        // The comment is always cleared, whether or not track info came back.
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        // The bar text is refreshed only after all six fields have been assigned for this item.
        AudioPlayerActivity.updateTrackInfoBarText(this.activity);
        // Set before showDialog(2), so the flag is already true when the dialog opens.
        this.activity.showingTrackInfo = true;
        AudioPlayerActivity.updateTrackInfoBarVisibility(this.activity);
        this.activity.showDialog(2);
    }
}
