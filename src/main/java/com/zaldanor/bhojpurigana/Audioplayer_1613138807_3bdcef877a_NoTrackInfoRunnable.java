package com.zaldanor.bhojpurigana;

/**
 * The resulting fields match the null-TrackInfo path of the TrackInfoCallback, but here
 * updateTrackInfoBarVisibility runs before the fields are set, not after.
 */
final class Audioplayer_1613138807_3bdcef877a_NoTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity this$0;

    final AudioItem item;

    Audioplayer_1613138807_3bdcef877a_NoTrackInfoRunnable(AudioPlayerActivity audioplayer, AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(this.this$0);
        AudioPlayerActivity.updateTrackInfoBarVisibility(this.this$0);
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        AudioPlayerActivity.updateTrackInfoBarText(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
