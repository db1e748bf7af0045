/*
 * Error branch of the track-info flow: unlike the result paths, it leaves every track field and
 * showingTrackInfo untouched and does not call endGettingTrackInfo.
 */
package com.zaldanor.bhojpurigana;

import android.widget.Toast;

/**
 * On failure, dialog 3 is removed and a toast is shown in place of dialog 2.
 */
final class Audioplayer_1613138807_3bdcef877a_TrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity activity;

    Audioplayer_1613138807_3bdcef877a_TrackInfoErrorRunnable(AudioPlayerActivity audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
