/*
 * Shows dialog 2 for an item whose track info could not be fetched, filling the activity's fields
 * from the item and blanking the rest.
 */
package com.zaldanor.bhojpurigana;

final class Audioplayer_1617769038_0a1e1066bb_NoTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1617769038_0a1e1066bb_NoTrackInfoRunnable(final AudioPlayerActivity activity, final AudioItem item) {
    super();
    this.activity = activity;
    this.item = item;
}

    @Override
    public final void run() {
        // Same outcome as a null track info result: the title and path come from the item, and the
        // other fields are blank.
        this.activity.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(this.activity);
        // The info bar visibility is updated here while showingTrackInfo still has its old value;
        // the flag only becomes true further down.
        AudioPlayerActivity.updateTrackInfoBarVisibility(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        AudioPlayerActivity.updateTrackInfoBarText(this.activity);
        // Set before showDialog(2), as in the track info callback.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
