/*
 * Builds the activity's track info from an AudioItem when no lookup result is available. It closes
 * dialog 3, calls endGettingTrackInfo, copies title and description from the item, and sets
 * artist, album, genre and comment to empty strings. It then calls updateTrackInfoBarText, sets
 * showingTrackInfo and opens dialog 2. Each run overwrites every track field, so nothing from a
 * previous track survives.
 */
package com.zaldanor.bhojpurigana;

/**
 * Fills in the track info of an audio item from the item alone.
 */
final class Audioplayer_1605040973_c29de22561_NoTrackInfoRunnable implements Runnable {
    
    /** The outer. */
    final AudioPlayerActivity outer;
    
    /** The item. */
    final AudioItem item;

    /**
     * Instantiates a new runnable.
     *
     * @param activity the activity
     * @param audioItem the audio item
     */
    Audioplayer_1605040973_c29de22561_NoTrackInfoRunnable(AudioPlayerActivity activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // This fills the same fields as the track info callback does when it gets no trackInfo.
        // The difference is that updateTrackInfoBarVisibility runs here before those fields are set.
        outer.removeDialog(3);

        AudioPlayerActivity.endGettingTrackInfo(outer);
        // Sees the track fields and showingTrackInfo as they were before this run.
        AudioPlayerActivity.updateTrackInfoBarVisibility(outer);

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";

        outer.trackComment = "";

        outer.trackDescription = item.description;

        // updateTrackInfoBarText runs before showingTrackInfo is set to true, the same order the track info
        // callback uses.
        AudioPlayerActivity.updateTrackInfoBarText(outer);
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

}
