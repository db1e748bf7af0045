/*
 * The listener gets onMetadataLoaded after any onStatus call, with null metadata when reading
 * failed, so a null result marks the end of a failed attempt.
 */
package com.zaldanor.bhojpurigana;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads one track's tags on its own thread and reports to its listener on that thread: the tags,
 * or a status -1 (the URL is not one the retriever takes) or -3 (the track could not be read)
 * followed by null.
 */
final class MetadataFetcher extends Thread {

	/**
	 * Called on the fetcher's thread.
	 */
	interface DownloadListener {

		void onStatus(String message, int status);

		void onMetadataLoaded(AudioMetadata audiometadata);
	}

	MetadataFetcher(String url, DownloadListener listener)
	{
		super("MetadataFetcher");
		this.url = url;
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		AudioMetadata metadata = null;
		try
		{
			// The headers map is empty, so no extra request headers go with the URL.
			retriever.setDataSource(url, new HashMap<String, String>());
			// A tag the track lacks comes back from extractMetadata as null and is passed on as
			// null.
			metadata = new AudioMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		} catch(IllegalArgumentException e)
		{
			listener.onStatus(e.getMessage(), BAD_URL);
		} catch(RuntimeException e)
		{
			// The retriever throws a plain RuntimeException when it cannot open or read the track.
			listener.onStatus(e.getMessage(), UNREADABLE);
		} finally
		{
			try
			{
				retriever.release();
			} catch(IOException e)
			{
				// The tags are already read; a failed release changes nothing for the listener.
			}
		}
		// Reached after success and after either failure, with metadata still null in the failure
		// cases.
		listener.onMetadataLoaded(metadata);
	}

	static final int BAD_URL = -1;
	static final int UNREADABLE = -3;

	private final String url;
	private final DownloadListener listener;
}
