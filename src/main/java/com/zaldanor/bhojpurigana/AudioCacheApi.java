/*
 * Declares what a bound client can ask of the audio cache service. It can set an item's progress,
 * state and availability, and start or cancel a download. It can also delete a cached track and
 * look up an item, its cache state, its local path or its file name. Every call names the item by
 * its URL key. Most keys are marked @Nullable; getFileName's key is marked @NonNull, and the
 * two-argument setProgress's key carries no mark.
 */
package com.zaldanor.bhojpurigana;

import android.app.PendingIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What AudioCacheService offers to bound clients. Keys are the URLs the tracks are downloaded
 * from.
 */
public interface AudioCacheApi {
	@Nullable String getCacheDirectory();

	void setProgress(String key, int progress);

	void setProgress(String key, int progress, CacheItem.State state);

	void setState(@Nullable String key, CacheItem.State state);

	void setAvailable(@Nullable String key, boolean avail);

	boolean download(@Nullable String fromUri);

	/**
	 * Returns false when the request starts nothing: no URL, or no network. The results arrive
	 * as broadcasts.
	 */
	boolean download(@Nullable String fromUri, boolean overwrite, boolean autoPlay, @Nullable PendingIntent intent);

	void cancelDownload(@Nullable String fromUri);

	boolean deleteCached(@Nullable String key);

	CacheItem getItem(@Nullable String key);

	boolean isCached(@Nullable String key);

	boolean isDownloaded(@Nullable String key);

	String getPath(@Nullable String key);

	String getFileName(@NonNull String key);
}
