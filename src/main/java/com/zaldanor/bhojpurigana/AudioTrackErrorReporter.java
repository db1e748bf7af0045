package com.zaldanor.bhojpurigana;

import android.widget.Toast;

/**
 * An implementation that reports that metadata could not be found.
 */
final class AudioTrackErrorReporter implements Runnable {
    AudioTrackErrorReporter(AudioPlayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final AudioPlayerActivity player;
}
