package com.zaldanor.bhojpurigana;

/**
 * When info is null, artist, album and year become empty strings. Title and URL always come from
 * the track.
 */
final class Audioplayer_1609519429_274572a376$17 implements TrackInfoCallback {

	private final AudioItem track;

	Audioplayer_1609519429_274572a376$17(Audioplayer_1609519429_274572a376 x0, final AudioItem track) {
		this.track = track;
		this.outer = x0;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1609519429_274572a376.resetTrackInfo(outer);
		outer.infoTitle = track.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoUrl = track.url;
		Audioplayer_1609519429_274572a376.showNotification(outer);
		// Set before showDialog(2), so the dialog sees that track info is being shown.
		outer.showingTrackInfo = true;
		Audioplayer_1609519429_274572a376.setServiceCallbacks(outer);
		outer.showDialog(2);
	}

	private final Audioplayer_1609519429_274572a376 outer;
}
