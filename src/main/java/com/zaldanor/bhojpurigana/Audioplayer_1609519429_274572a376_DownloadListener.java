package com.zaldanor.bhojpurigana;

/**
 * Listener for one track's download. A completed download is passed to the outer class's
 * postTrackInfo together with that track.
 */
final class Audioplayer_1609519429_274572a376_DownloadListener implements MetadataFetcher.DownloadListener {

	private final AudioItem track;

	Audioplayer_1609519429_274572a376_DownloadListener (AudioPlayerActivity x0, final AudioItem track) {
		this.track = track;
		this.outer = x0;
	}

	@Override
	public final void onMetadataLoaded(AudioMetadata result) {
		AudioPlayerActivity.postTrackInfo(outer, track, result);
	}

	@Override
	public final void onStatus(String localFile, int result) {
		// remember the file when the download ended with an error code
		if (result == -3
			|| result == -1) {
			outer.downloadError = localFile;
		}
	}

	private final AudioPlayerActivity outer;
}
