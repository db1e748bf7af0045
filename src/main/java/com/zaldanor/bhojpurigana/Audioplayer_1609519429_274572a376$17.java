package com.zaldanor.bhojpurigana;

/**
 * When info is null, artist, album and year become empty strings. Title and URL always come from
 * the track.
 */
final class Audioplayer_1609519429_274572a376$17 implements TrackInfoCallback {

	private final AudioItem track;

	Audioplayer_1609519429_274572a376$17(AudioPlayerActivity x0, final AudioItem track) {
		this.track = track;
		this.outer = x0;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		AudioPlayerActivity.access$5300(outer);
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
		AudioPlayerActivity.access$5100(outer);
		// Set before showDialog(2), so the dialog sees that track info is being shown.
		outer.showingTrackInfo = true;
		AudioPlayerActivity.access$5500(outer);
		outer.showDialog(2);
	}

	private final AudioPlayerActivity outer;
}
