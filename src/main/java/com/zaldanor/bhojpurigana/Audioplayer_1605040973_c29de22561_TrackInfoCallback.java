/*
 * Applies a track-info result for one AudioItem by copying it into the activity and showing dialog
 * 2. Title and description always come from the captured item, and artist, album and genre come
 * from trackInfo when it is non-null. The comment field is cleared every time, so no TrackInfo
 * value ever reaches it. For example, with a null trackInfo and an item titled "Song", the
 * activity ends with trackTitle "Song" and empty artist, album, genre and comment.
 */
package com.zaldanor.bhojpurigana;

/**
 * Receives the track info of an audio item.
 */
final class Audioplayer_1605040973_c29de22561_TrackInfoCallback implements TrackInfoCallback {
    
    /** The outer. */
    final AudioPlayerActivity outer;
    
    /** The item. */
    final AudioItem item;

    /**
     * Instantiates a new track info callback.
     *
     * @param activity the activity
     * @param audioItem the audio item
     */
    Audioplayer_1605040973_c29de22561_TrackInfoCallback(AudioPlayerActivity activity, AudioItem audioItem) {
        super();
        // The item is fixed when the callback is built, so the artist and title come from the item
        // the request was made for.
        outer = activity;
        item = audioItem;
    }

    /* (non-Javadoc)
     * @see com.zaldanor.bhojpurigana.TrackInfoCallback#onTrackInfo(com.zaldanor.bhojpurigana.TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first and dialog 2 is shown last, so the two are never both
        // requested by this callback.
        outer.removeDialog(3);
        // Called before any field is written, while dialog 2 is only shown at the end.
        AudioPlayerActivity.endGettingTrackInfo(outer);

        outer.trackTitle = item.title;

        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            // A missing trackInfo leaves empty strings, not nulls, so the current* fields always
            // hold a string after this runs.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        outer.trackComment = "";

        outer.trackDescription = item.description;

        // The info is saved before showingTrackInfo is set, so the flag is true only once updateTrackInfoBarText
        // has run.
        AudioPlayerActivity.updateTrackInfoBarText(outer);
        outer.showingTrackInfo = true;

        // Runs after showingTrackInfo is true, so the visibility update sees the new state.
        AudioPlayerActivity.updateTrackInfoBarVisibility(outer);
        outer.showDialog(2);
    }

}
