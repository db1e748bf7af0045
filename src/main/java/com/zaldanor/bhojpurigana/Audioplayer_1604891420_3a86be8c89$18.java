package com.zaldanor.bhojpurigana;

final class Audioplayer_1604891420_3a86be8c89$18 implements Runnable {
   final AudioPlayerActivity player;
   final AudioItem item;

   Audioplayer_1604891420_3a86be8c89$18(AudioPlayerActivity player, AudioItem item) {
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
      AudioPlayerActivity.access$5300(this.player);
      AudioPlayerActivity.access$5500(this.player);
      this.player.trackTitle = this.item.title;
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackGenre = "";
      this.player.trackComment = "";
      this.player.trackDescription = this.item.description;
      AudioPlayerActivity.access$5100(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
