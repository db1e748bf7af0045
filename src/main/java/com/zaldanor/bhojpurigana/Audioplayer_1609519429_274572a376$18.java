package com.zaldanor.bhojpurigana;

/**
 * Shows only the track's title and URL, the same fields the info callback fills when info is null.
 */
final class Audioplayer_1609519429_274572a376$18 implements Runnable {

	private final AudioItem track;

	Audioplayer_1609519429_274572a376$18(Audioplayer_1609519429_274572a376 x0, final AudioItem track) {
		this.track = track;
		this.outer = x0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1609519429_274572a376.resetTrackInfo(outer);
		// setServiceCallbacks is called here before the fields are filled, not after the
		// notification.
		Audioplayer_1609519429_274572a376.setServiceCallbacks(outer);
		outer.infoTitle = track.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoUrl = track.url;
		Audioplayer_1609519429_274572a376.showNotification(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audioplayer_1609519429_274572a376 outer;

}
