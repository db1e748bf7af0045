/*
 * Reports a failed track-info request by closing dialog 3 and showing a long toast instead of
 * opening dialog 2.
 */
package com.zaldanor.bhojpurigana;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audioplayer_1605040973_c29de22561_TrackInfoErrorRunnable implements Runnable {
    
    /** The outer. */
    final AudioPlayerActivity outer;

    /**
     * Instantiates a new runnable.
     *
     * @param activity the activity
     */
    Audioplayer_1605040973_c29de22561_TrackInfoErrorRunnable(AudioPlayerActivity activity) {
        super();
        // Only the activity is held, and no AudioItem is kept, because nothing is copied into the
        // track fields.
        outer = activity;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Only dialog 3 is removed. The track fields and showingTrackInfo keep their earlier
        // values.
        outer.removeDialog(3);
        // outer serves as the Context for the toast, and the message comes from a string resource.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
