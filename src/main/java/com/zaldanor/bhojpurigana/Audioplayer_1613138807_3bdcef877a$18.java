package com.zaldanor.bhojpurigana;

/**
 * The resulting fields match the null-TrackInfo path of the TrackInfoCallback, but here
 * access$5500 runs before the fields are set, not after.
 */
final class Audioplayer_1613138807_3bdcef877a$18 implements Runnable {
    final AudioPlayerActivity this$0;

    final AudioItem item;

    Audioplayer_1613138807_3bdcef877a$18(AudioPlayerActivity audioplayer, AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this.this$0);
        AudioPlayerActivity.access$5500(this.this$0);
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        AudioPlayerActivity.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
