package com.zaldanor.bhojpurigana;

import android.widget.Toast;

final class Audioplayer_1617769038_0a1e1066bb_TrackInfoErrorRunnable implements Runnable {
    final AudioPlayerActivity this$0;

    Audioplayer_1617769038_0a1e1066bb_TrackInfoErrorRunnable(final AudioPlayerActivity audioplayer) {
    super();
    this.this$0 = audioplayer;
}

    @Override
    public final void run() {
        // The dialog is removed before the toast so that it does not stay open behind the message.
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
