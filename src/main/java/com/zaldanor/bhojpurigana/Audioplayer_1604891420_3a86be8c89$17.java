package com.zaldanor.bhojpurigana;

final class Audioplayer_1604891420_3a86be8c89$17 implements TrackInfoCallback {
   final AudioPlayerActivity player;
   final AudioItem item;

   Audioplayer_1604891420_3a86be8c89$17(AudioPlayerActivity player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed first. Dialog 2 is shown last, after every track field has been set.
      this.player.removeDialog(3);
      AudioPlayerActivity.access$5300(this.player);
      this.player.trackTitle = this.item.title;
      if(info != null) {
         this.player.trackArtist = info.artist;
         this.player.trackAlbum = info.album;
         this.player.trackGenre = info.genre;
      } else {
         this.player.trackArtist = "";
         this.player.trackAlbum = "";
         this.player.trackGenre = "";
      }

      this.player.trackComment = "";
      this.player.trackDescription = this.item.description;
      AudioPlayerActivity.access$5100(this.player);
      this.player.showingTrackInfo = true;
      AudioPlayerActivity.access$5500(this.player);
      this.player.showDialog(2);
   }
}
