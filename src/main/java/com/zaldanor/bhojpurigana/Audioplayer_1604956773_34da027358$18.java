package com.zaldanor.bhojpurigana;

/**
 * Fills only title and path, leaves the other fields empty, and opens dialog 2 like $17 does with
 * a null trackInfo.
 */
final class Audioplayer_1604956773_34da027358$18 implements Runnable {

	final AudioPlayerActivity outer;
	final AudioItem item;

	Audioplayer_1604956773_34da027358$18(final AudioPlayerActivity this$0, final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		AudioPlayerActivity.access$5300(outer);

		AudioPlayerActivity.access$5500(outer);
		outer.trackTitle = this.item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = this.item.description;
		AudioPlayerActivity.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
