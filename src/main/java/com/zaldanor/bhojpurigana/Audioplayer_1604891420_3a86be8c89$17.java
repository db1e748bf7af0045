package com.zaldanor.bhojpurigana;

final class Audioplayer_1604891420_3a86be8c89$17 implements TrackInfoCallback {
   final Audioplayer_1604891420_3a86be8c89 player;
   final AudioItem item;

   Audioplayer_1604891420_3a86be8c89$17(Audioplayer_1604891420_3a86be8c89 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed first. Dialog 2 is shown last, after every track field has been set.
      this.player.removeDialog(3);
      Audioplayer_1604891420_3a86be8c89.access$5300(this.player);
      this.player.trackTitle = this.item.title;
      if(info != null) {
         this.player.trackArtist = info.artist;
         this.player.trackAlbum = info.album;
         this.player.trackYear = info.year;
      } else {
         this.player.trackArtist = "";
         this.player.trackAlbum = "";
         this.player.trackYear = "";
      }

      this.player.trackComment = "";
      this.player.trackFileName = this.item.fileName;
      Audioplayer_1604891420_3a86be8c89.access$5100(this.player);
      this.player.showingTrackInfo = true;
      Audioplayer_1604891420_3a86be8c89.access$5500(this.player);
      this.player.showDialog(2);
   }
}
