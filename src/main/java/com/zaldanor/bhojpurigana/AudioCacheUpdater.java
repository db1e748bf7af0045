/*
 * Marks one URL as downloaded in a named cache file and writes the file back, on the worker thread
 * of a foreground IntentService. It then reports SAVED or ERROR as a local broadcast. It works on
 * the registered map when there is one, so the map in memory and the file stay in step.
 */
package com.zaldanor.bhojpurigana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is no longer
 * the current one, and saves that file. The map registered under the name is updated if there is
 * one, else the file's own items (none when it is missing). Every broadcast carries the start
 * intent's extras, KEY and the autoplay ones among them.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.zaldanor.bhojpurigana.AudioCacheUpdater.action.SET_DOWNLOADED";

	public static final String BROADCAST_SAVED = "com.zaldanor.bhojpurigana.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.zaldanor.bhojpurigana.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Started through startForegroundService, so it goes foreground for every start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The file name comes from an extra keyed by a literal string, not by an AudioCacheService
		// constant.
		final String fileName = intent.getStringExtra("com.zaldanor.bhojpurigana.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String action = BROADCAST_SAVED;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// With no registered map, a standalone map is read, changed and written back, so the
			// change reaches the file without touching any map in memory.
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				// Checked first so that a missing file gives an empty map instead of a
				// FileNotFoundException.
				if (getFileStreamPath(fileName).exists()) {
					map.load(this, fileName);
				}
			}
			// Path and availability are set before the state, so a status listener told of
			// DOWNLOADED already finds both in place.
			map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			map.setAvailable(key, true);
			map.setState(key, CacheItem.State.DOWNLOADED);
			map.save(this, fileName);
		} catch (IOException e) {
			action = BROADCAST_ERROR;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
	}
}
