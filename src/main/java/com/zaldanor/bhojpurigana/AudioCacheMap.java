/*
 * Holds one cache's items keyed by URL in a bounded least-recently-used map, and writes or reads
 * them as a fixed binary layout in an app-private file. The setters create a missing item as they
 * go, so setting anything for a new URL adds it and may evict the eldest item; the getters never
 * add one. An evicted item that was downloaded has its file deleted through FileDeleter. State
 * changes reach the status listener while the map's lock is still held.
 */
package com.zaldanor.bhojpurigana;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URL. Past its capacity the least recently used item is dropped and its
 * file deleted. Every method holds the map's lock, because the loader, saver and updater use maps
 * on their own threads.
 */
public class AudioCacheMap {
	/**
	 * Told, on the main thread, whether the file of a dropped item could be deleted.
	 */
	public interface DeleteListener {
		void onDeleted(String url, String path, boolean success);
	}

	/**
	 * Stands for no map; only compared by identity.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read inside the eviction callback when it runs, so it can be set after construction; while
	 * it is null, deletions go unreported.
	 */
	DeleteListener deleteListener;
	/**
	 * Told of every change of an item's state.
	 */
	StatusListener statusListener;
	private final int capacity;
	/**
	 * In access order, so the eldest entry is the least recently used one.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Example: with capacity 2, putting a third URL makes the size 3, so the least
			// recently touched of the three is removed; because of access order, a get counts as a
			// touch.
			if (size() <= capacity) {
				return false;
			}
			final String url = eldest.getKey();
			final String path = eldest.getValue().path;
			if (eldest.getValue().available) {
				new FileDeleter(success -> {
					if (deleteListener != null) {
						deleteListener.onDeleted(url, path, success);
					}
				}).execute(path);
			}
			return true;
		}
	};

	AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * The item of key, added if the map lacks it. A null key gets a throwaway item.
	 */
	private CacheItem item(String key) {
		if (key == null) {
			return CacheItem.empty();
		}
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	synchronized void setProgress(String key, int progress, CacheItem.State state) {
		item(key).progress = progress;
		// Goes through setState so the listener fires only on a real change; taking the same lock
		// again from setState is allowed in Java.
		setState(key, state);
	}

	synchronized void setState(String key, CacheItem.State state) {
		CacheItem item = item(key);
		// Enum values compare by identity, so setting the same state a second time sends no second
		// notification.
		if (item.state != state) {
			item.state = state;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	}

	synchronized void setAvailable(String key, boolean available) {
		item(key).available = available;
	}

	synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	/**
	 * An unknown key gives CacheItem.empty().
	 */
	synchronized CacheItem getItem(String key) {
		// On this access-ordered map even a plain get moves key to the most recently used end.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * True while the item's file is downloaded, whatever its state.
	 */
	boolean isDownloaded(String key) {
		return getItem(key).available;
	}

	CacheItem.State getState(String key) {
		return getItem(key).state;
	}

	String getPath(String key) {
		return getItem(key).path;
	}

	/**
	 * The name of the item's local file, or empty.
	 */
	String getFileName(String key) {
		return new File(getPath(key)).getName();
	}

	/**
	 * The cache folder, "audio" in the app's cache directory.
	 */
	String getDirectory() {
		return new File(AudioPlayerApplication.context.getCacheDir(), "audio").getAbsolutePath();
	}

	/**
	 * The file in getDirectory for key: a hash of the URL, so that two URLs ending alike differ,
	 * and its last path segment, e.g. "5e4f2a1b-song.mp3".
	 */
	String newPath(String key) {
		// The encoded path keeps its percent escapes, so a segment such as "a%20b.mp3" appears in
		// the file name as written.
		String path = Uri.parse(key).getEncodedPath();
		String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
		// hashCode can be negative; toHexString prints it in unsigned 32-bit form, so the prefix
		// is always hex digits with no minus sign.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getAbsolutePath();
	}

	/**
	 * Puts other's items into this map, replacing those of the same URL.
	 */
	void mergeFrom(AudioCacheMap other) {
		// Copies other under its own lock, then writes into this map under this map's lock, so the
		// two locks are never held at the same time.
		final Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/**
	 * Writes every item, least recently used first, to the app-private file fileName.
	 */
	synchronized void save(Context context, String fileName) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			// Layout: the item count, then for each item its URL, state name, progress,
			// availability flag and path; load reads back exactly this order.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().state.name());
				out.writeInt(entry.getValue().progress);
				out.writeBoolean(entry.getValue().available);
				out.writeUTF(entry.getValue().path);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Adds the items written by save to this map. A missing file throws FileNotFoundException.
	 */
	synchronized void load(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			// Items come back in saved order, least recently used first, so the access order is
			// rebuilt; a count above capacity evicts the earliest items while they load.
			for (int count = in.readInt(); count > 0; count--) {
				final String key = in.readUTF();
				CacheItem item = new CacheItem();
				// For a state name the enum lacks, valueOf throws IllegalArgumentException rather
				// than IOException.
				item.state = CacheItem.State.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.available = in.readBoolean();
				item.path = in.readUTF();
				items.put(key, item);
			}
		} finally {
			in.close();
		}
	}
}
