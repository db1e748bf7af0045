package com.zaldanor.bhojpurigana;

import android.widget.Toast;

/**
 * On failure, dialog 3 is removed and a toast is shown in place of dialog 2.
 */
final class Audioplayer_1613138807_3bdcef877a_TrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity this$0;

    Audioplayer_1613138807_3bdcef877a_TrackInfoErrorRunnable(AudioPlayerActivity audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
