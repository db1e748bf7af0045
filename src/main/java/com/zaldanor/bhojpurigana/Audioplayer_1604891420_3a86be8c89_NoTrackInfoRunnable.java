/*
 * When no track info is available, fills the activity's track fields from the AudioItem alone and
 * leaves artist, album, genre and comment empty, then swaps dialog 3 for dialog 2.
 */
package com.zaldanor.bhojpurigana;

final class Audioplayer_1604891420_3a86be8c89_NoTrackInfoRunnable implements Runnable {
   final AudioPlayerActivity player;
   final AudioItem item;

   Audioplayer_1604891420_3a86be8c89_NoTrackInfoRunnable(AudioPlayerActivity player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   /**
    * Gives the same fields as a null TrackInfo in the info callback, except that
    * updateTrackInfoBarVisibility runs before the fields are set.
    */
   @Override
   public final void run() {
      this.player.removeDialog(3);
      AudioPlayerActivity.endGettingTrackInfo(this.player);
      AudioPlayerActivity.updateTrackInfoBarVisibility(this.player);
      this.player.trackTitle = this.item.title;
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackGenre = "";
      this.player.trackComment = "";
      this.player.trackDescription = this.item.description;
      // The bar text is refreshed only after all six fields are set, so it shows the item's title
      // and description and blanks the rest.
      AudioPlayerActivity.updateTrackInfoBarText(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
