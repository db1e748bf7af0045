package com.zaldanor.bhojpurigana;

/**
 * Shows only the track's title and URL, the same fields the info callback fills when info is null.
 */
final class Audioplayer_1609519429_274572a376$18 implements Runnable {

	private final AudioItem track;

	Audioplayer_1609519429_274572a376$18(AudioPlayerActivity x0, final AudioItem track) {
		this.track = track;
		this.outer = x0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioPlayerActivity.access$5300(outer);
		// access$5500 is called here before the fields are filled, not after the
		// notification.
		AudioPlayerActivity.access$5500(outer);
		outer.trackTitle = track.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = track.description;
		AudioPlayerActivity.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final AudioPlayerActivity outer;

}
