/*
 * Adapts MetadataFetcher callbacks for one AudioPlayerActivity and the AudioItem being fetched.
 * Loaded metadata goes to postTrackInfo together with that item. An unreadable-file or bad-URL
 * status is stored on the activity as downloadError.
 */
package com.zaldanor.bhojpurigana;

final class Audioplayer_1604891420_3a86be8c89_DownloadListener implements MetadataFetcher.DownloadListener {
	final AudioPlayerActivity player;
	final AudioItem item;

	Audioplayer_1604891420_3a86be8c89_DownloadListener(AudioPlayerActivity player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(AudioMetadata meta) {
		AudioPlayerActivity.postTrackInfo(player, item, meta);
	}

	@Override
	public final void onStatus(String message, int result) {
		// Only results -3 and -1 store the message. Any other result leaves downloadError
		// unchanged.
		if (result == MetadataFetcher.UNREADABLE || result == MetadataFetcher.BAD_URL) {
			player.downloadError = message;
		}
	}
}
