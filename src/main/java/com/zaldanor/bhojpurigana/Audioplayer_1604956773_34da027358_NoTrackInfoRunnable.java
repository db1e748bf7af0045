/*
 * Shows track info built from the item alone: it closes dialog 3, calls endGettingTrackInfo, sets
 * title and description from the item, blanks artist, album, genre and comment, and opens dialog
 * 2.
 */
package com.zaldanor.bhojpurigana;

/**
 * Fills only title and path, leaves the other fields empty, and opens dialog 2 like the track-info
 * callback does with a null trackInfo.
 */
final class Audioplayer_1604956773_34da027358_NoTrackInfoRunnable implements Runnable {

	final AudioPlayerActivity outer;
	final AudioItem item;

	Audioplayer_1604956773_34da027358_NoTrackInfoRunnable(final AudioPlayerActivity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		AudioPlayerActivity.endGettingTrackInfo(outer);

		// Runs before showingTrackInfo is set to true below, so it sees the flag's earlier value.
		AudioPlayerActivity.updateTrackInfoBarVisibility(outer);
		outer.trackTitle = this.item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = this.item.description;
		AudioPlayerActivity.updateTrackInfoBarText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
