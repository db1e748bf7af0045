/*
 * Bridges MetadataFetcher's download callbacks to an AudioPlayerActivity for one AudioItem. Error
 * statuses are written into the activity's downloadError field, and loaded metadata goes through
 * the activity's static postTrackInfo with the item.
 */
package com.zaldanor.bhojpurigana;

/**
 * Stores download errors on the owner and passes loaded metadata for item back to the activity.
 */
final class PlayerDownloadListener implements MetadataFetcher.DownloadListener {

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 store the message in downloadError; other statuses are dropped.
		if(i == MetadataFetcher.UNREADABLE || i == MetadataFetcher.BAD_URL)
			owner.downloadError = s;
	}

	@Override
	public final void onMetadataLoaded(AudioMetadata audiometadata)
	{
		AudioPlayerActivity.postTrackInfo(owner, item, audiometadata);
	}

	PlayerDownloadListener(AudioPlayerActivity activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
	
	final AudioPlayerActivity owner;
	final AudioItem item;
}
