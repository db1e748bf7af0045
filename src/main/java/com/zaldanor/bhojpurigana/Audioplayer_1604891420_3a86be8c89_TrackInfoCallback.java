/*
 * Fills the activity's track fields from the captured item and an optional TrackInfo, then shows
 * dialog 2. Artist, album and genre come from info when it is non-null and are otherwise set to
 * empty strings, while title and description always come from the item.
 */
package com.zaldanor.bhojpurigana;

final class Audioplayer_1604891420_3a86be8c89_TrackInfoCallback implements TrackInfoCallback {
   final AudioPlayerActivity player;
   final AudioItem item;

   Audioplayer_1604891420_3a86be8c89_TrackInfoCallback(AudioPlayerActivity player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed first. Dialog 2 is shown last, after every track field has been set.
      this.player.removeDialog(3);
      AudioPlayerActivity.endGettingTrackInfo(this.player);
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

      // trackComment is cleared on both paths, so a comment left from a previous track is never
      // kept.
      this.player.trackComment = "";
      this.player.trackDescription = this.item.description;
      AudioPlayerActivity.updateTrackInfoBarText(this.player);
      this.player.showingTrackInfo = true;
      AudioPlayerActivity.updateTrackInfoBarVisibility(this.player);
      this.player.showDialog(2);
   }
}
