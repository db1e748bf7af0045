/*
 * Applies a track-info result for one AudioItem. It closes dialog 3, calls endGettingTrackInfo,
 * and copies title and description from the item and artist, album and genre from info or empty
 * strings. It then clears the comment, calls the bar updates and opens dialog 2.
 */
package com.zaldanor.bhojpurigana;

/**
 * When info is null, artist, album and year become empty strings. Title and URL always come from
 * the track.
 */
final class Audioplayer_1609519429_274572a376_TrackInfoCallback implements TrackInfoCallback {

	private final AudioItem track;

	Audioplayer_1609519429_274572a376_TrackInfoCallback(AudioPlayerActivity activity, final AudioItem track) {
		this.track = track;
		this.outer = activity;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		AudioPlayerActivity.endGettingTrackInfo(outer);
		outer.trackTitle = track.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = track.description;
		AudioPlayerActivity.updateTrackInfoBarText(outer);
		// Set before showDialog(2), so the dialog sees that track info is being shown.
		outer.showingTrackInfo = true;
		// Runs after showingTrackInfo is true, so the visibility update sees the new state.
		AudioPlayerActivity.updateTrackInfoBarVisibility(outer);
		outer.showDialog(2);
	}

	private final AudioPlayerActivity outer;
}
