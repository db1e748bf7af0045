/*
 * Applies a track-info result for one AudioItem by copying the item and the optional TrackInfo
 * into the activity's track fields and opening dialog 2. endGettingTrackInfo runs right after
 * dialog 3 is closed, before any field is written. updateTrackInfoBarText runs once all fields are
 * set, and updateTrackInfoBarVisibility runs after showingTrackInfo becomes true.
 */
package com.zaldanor.bhojpurigana;

final class Audioplayer_1604956773_34da027358_TrackInfoCallback implements TrackInfoCallback {

	final AudioPlayerActivity outer;
	final AudioItem item;

	Audioplayer_1604956773_34da027358_TrackInfoCallback(AudioPlayerActivity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Closes dialog 3 before filling the track fields and opening dialog 2.
		outer.removeDialog(3);
		AudioPlayerActivity.endGettingTrackInfo(outer);
		outer.trackTitle = item.title;

		if(trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			// A null trackInfo still opens dialog 2, with empty artist, album and genre instead of
			// leaving earlier values.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		AudioPlayerActivity.updateTrackInfoBarText(outer);
		// Set before showDialog(2), so it is already true when the dialog opens.
		outer.showingTrackInfo = true;
		AudioPlayerActivity.updateTrackInfoBarVisibility(outer);
		outer.showDialog(2);
	}
}
