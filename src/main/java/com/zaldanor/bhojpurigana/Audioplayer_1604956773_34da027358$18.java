package com.zaldanor.bhojpurigana;

/**
 * Fills only title and path, leaves the other fields empty, and opens dialog 2 like $17 does with
 * a null trackInfo.
 */
final class Audioplayer_1604956773_34da027358$18 implements Runnable {

	final Audioplayer_1604956773_34da027358 outer;
	final AudioItem item;

	Audioplayer_1604956773_34da027358$18(final Audioplayer_1604956773_34da027358 this$0, final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Audioplayer_1604956773_34da027358.access$5300(outer);

		Audioplayer_1604956773_34da027358.access$5500(outer);
		outer.trackTitle = this.item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = this.item.path;
		Audioplayer_1604956773_34da027358.access$5100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
