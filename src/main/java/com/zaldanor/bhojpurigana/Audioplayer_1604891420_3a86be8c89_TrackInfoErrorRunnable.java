/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a long toast, leaving the
 * activity's track fields untouched.
 */
package com.zaldanor.bhojpurigana;

import android.widget.Toast;

final class Audioplayer_1604891420_3a86be8c89_TrackInfoErrorRunnable implements Runnable {
   final AudioPlayerActivity player;

   Audioplayer_1604891420_3a86be8c89_TrackInfoErrorRunnable(AudioPlayerActivity player) {
      this.player = player;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      // Dialog 3 is removed and dialog 2 is not shown.
      Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
