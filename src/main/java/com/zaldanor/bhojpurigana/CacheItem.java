/*
 * A mutable record of state, progress, availability and local path, with public fields and no
 * checks of its own.
 */
package com.zaldanor.bhojpurigana;

/**
 * What the cache knows of one URL. Only AudioCacheMap changes it, under the map's lock.
 */
public class CacheItem {
	public enum State {
		QUEUED,
		READY,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * A new item starts READY, not QUEUED, with progress 0 and not available.
	 */
	public State state = State.READY;
	public int progress;
	/**
	 * True while the downloaded file is in the cache folder.
	 */
	public boolean available;
	/**
	 * Local file, or empty before a download is queued.
	 */
	public String path = "";

	/**
	 * A fresh item, given for a URL the cache does not hold.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
