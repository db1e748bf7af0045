/*
 * Error path for a track-info lookup: it only closes dialog 3 and toasts the
 * unable_to_get_track_info string, leaving the activity's track fields and showingTrackInfo as
 * they were.
 */
package com.zaldanor.bhojpurigana;

import android.widget.Toast;

final class Audioplayer_1617769038_0a1e1066bb_TrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity activity;

    Audioplayer_1617769038_0a1e1066bb_TrackInfoErrorRunnable(final AudioPlayerActivity audioplayer) {
    super();
    this.activity = audioplayer;
}

    @Override
    public final void run() {
        // The dialog is removed before the toast so that it does not stay open behind the message.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
