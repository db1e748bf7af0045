/*
 * Fills the activity's track fields from the stored track alone, then shows dialog 2 with artist,
 * album, genre and comment blank.
 */
package com.zaldanor.bhojpurigana;

/**
 * Shows only the track's title and URL, the same fields the info callback fills when info is null.
 */
final class Audioplayer_1609519429_274572a376_NoTrackInfoRunnable implements Runnable {

	private final AudioItem track;

	Audioplayer_1609519429_274572a376_NoTrackInfoRunnable(AudioPlayerActivity activity, final AudioItem track) {
		this.track = track;
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioPlayerActivity.endGettingTrackInfo(outer);
		// updateTrackInfoBarVisibility is called here before the fields are filled, not after the
		// notification.
		AudioPlayerActivity.updateTrackInfoBarVisibility(outer);
		outer.trackTitle = track.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = track.description;
		// Runs after every field is set, so it sees this track's title and description.
		AudioPlayerActivity.updateTrackInfoBarText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final AudioPlayerActivity outer;

}
