package com.zaldanor.bhojpurigana;

final class Audioplayer_1617769038_0a1e1066bb_NoTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem val$a;

    Audioplayer_1617769038_0a1e1066bb_NoTrackInfoRunnable(final AudioPlayerActivity activity, final AudioItem item) {
    super();
    this.this$0 = activity;
    this.val$a = item;
}

    @Override
    public final void run() {
        // Same outcome as a null track info result: the title and path come from the item, and the
        // other fields are blank.
        this.this$0.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(this.this$0);
        AudioPlayerActivity.updateTrackInfoBarVisibility(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$a.description;
        AudioPlayerActivity.updateTrackInfoBarText(this.this$0);
        // Set before showDialog(2), as in the track info callback.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
