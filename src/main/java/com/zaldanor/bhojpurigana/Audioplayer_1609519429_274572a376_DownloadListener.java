/*
 * Carries one track's metadata download results back to the activity. Loaded metadata goes to
 * postTrackInfo with the stored track, and UNREADABLE or BAD_URL statuses leave their message in
 * downloadError.
 */
package com.zaldanor.bhojpurigana;

/**
 * Listener for one track's download. A completed download is passed to the outer class's
 * postTrackInfo together with that track.
 */
final class Audioplayer_1609519429_274572a376_DownloadListener implements MetadataFetcher.DownloadListener {

	private final AudioItem track;

	Audioplayer_1609519429_274572a376_DownloadListener (AudioPlayerActivity activity, final AudioItem track) {
		this.track = track;
		this.outer = activity;
	}

	@Override
	public final void onMetadataLoaded(AudioMetadata result) {
		AudioPlayerActivity.postTrackInfo(outer, track, result);
	}

	@Override
	public final void onStatus(String message, int result) {
		// remember the message when the download ended with an error code
		if (result == MetadataFetcher.UNREADABLE
			|| result == MetadataFetcher.BAD_URL) {
			outer.downloadError = message;
		}
	}

	/**
	 * Declared after the methods but assigned in the constructor like track, and both stay fixed
	 * for the listener's life.
	 */
	private final AudioPlayerActivity outer;
}
