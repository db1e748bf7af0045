/*
 * A single-method interface, so a lambda can implement it.
 */
package com.zaldanor.bhojpurigana;

/**
 * Told of every state change of a cache item. The key is the item's URL.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.State status);
}
