package com.zaldanor.bhojpurigana;

final class Audioplayer_1604891420_3a86be8c89$18 implements Runnable {
   final Audioplayer_1604891420_3a86be8c89 player;
   final AudioItem item;

   Audioplayer_1604891420_3a86be8c89$18(Audioplayer_1604891420_3a86be8c89 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   /**
    * Gives the same fields as a null TrackInfo in the info callback, except that access$5500 runs
    * before the fields are set.
    */
   @Override
   public final void run() {
      this.player.removeDialog(3);
      Audioplayer_1604891420_3a86be8c89.access$5300(this.player);
      Audioplayer_1604891420_3a86be8c89.access$5500(this.player);
      this.player.trackTitle = this.item.title;
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackYear = "";
      this.player.trackComment = "";
      this.player.trackFileName = this.item.fileName;
      Audioplayer_1604891420_3a86be8c89.access$5100(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
