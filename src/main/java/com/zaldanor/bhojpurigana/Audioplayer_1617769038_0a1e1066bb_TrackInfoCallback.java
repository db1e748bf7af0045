package com.zaldanor.bhojpurigana;

final class Audioplayer_1617769038_0a1e1066bb_TrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity this$0;
    final AudioItem val$a;

    Audioplayer_1617769038_0a1e1066bb_TrackInfoCallback(final AudioPlayerActivity activity, final AudioItem item) {
    super();
    this.this$0 = activity;
    this.val$a = item;
}

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        if(trackInfo == null) {
            // Blank values stand in for missing info, so no field keeps data from an earlier
            // track.
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        else {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        }
        // The comment is always cleared, whether or not track info came back.
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$a.description;
        AudioPlayerActivity.updateTrackInfoBarText(this.this$0);
        // Set before showDialog(2), so the flag is already true when the dialog opens.
        this.this$0.showingTrackInfo = true;
        AudioPlayerActivity.updateTrackInfoBarVisibility(this.this$0);
        this.this$0.showDialog(2);
    }
}
