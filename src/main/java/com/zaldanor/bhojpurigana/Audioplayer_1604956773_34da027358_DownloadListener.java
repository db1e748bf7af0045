/*
 * Ties a metadata download to one AudioItem: loaded metadata goes to postTrackInfo with that item,
 * and the message of an UNREADABLE or BAD_URL status is stored in the activity's downloadError.
 */
package com.zaldanor.bhojpurigana;

/**
 * Download callback bound to one AudioItem. onStatus ignores the item, and only onMetadataLoaded
 * forwards it.
 */
final class Audioplayer_1604956773_34da027358_DownloadListener implements MetadataFetcher.DownloadListener {

	final AudioPlayerActivity outer;
	final AudioItem item;

	Audioplayer_1604956773_34da027358_DownloadListener(AudioPlayerActivity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final AudioMetadata metadata) {

		// Passes the captured item along with the metadata so the outer class knows which item it
		// belongs to.
		AudioPlayerActivity.postTrackInfo(outer, item, metadata);
	}

	@Override
	public final void onStatus(final String message, final int errCode) {

		// Only codes -3 and -1 keep the reported value.
		if (errCode == MetadataFetcher.UNREADABLE || errCode == MetadataFetcher.BAD_URL) {
			// A later matching status overwrites any earlier message, and other statuses leave
			// downloadError as it was.
			outer.downloadError = message;
		}
	}
}
