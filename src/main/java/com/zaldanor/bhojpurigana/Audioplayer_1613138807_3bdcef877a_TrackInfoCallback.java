package com.zaldanor.bhojpurigana;

final class Audioplayer_1613138807_3bdcef877a_TrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity this$0;

    final AudioItem item;

    Audioplayer_1613138807_3bdcef877a_TrackInfoCallback(AudioPlayerActivity audioplayer, AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        AudioPlayerActivity.endGettingTrackInfo(this.this$0);
        // Title and location always come from the item, never from the track info.
        this.this$0.trackTitle = this.item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and comment set to empty
        // strings instead of null.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        // Notes are always cleared, whatever the track info holds.
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        AudioPlayerActivity.updateTrackInfoBarText(this.this$0);
        this.this$0.showingTrackInfo = true;
        AudioPlayerActivity.updateTrackInfoBarVisibility(this.this$0);
        this.this$0.showDialog(2);
    }
}
