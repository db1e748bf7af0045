/*
 * Runs on an IntentService worker thread, one start intent at a time. It reads the named cache
 * file into a fresh map sized by AudioCacheService.defaultCacheSize and hands that map to the
 * service's registry. It then reports the outcome as a local broadcast.
 */
package com.zaldanor.bhojpurigana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService under that name before it reports LOADED. Every broadcast carries the start
 * intent's extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED = "com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action = BROADCAST_LOADED;
		try {
			// The map has no delete listener, so when a file holds more items than the capacity,
			// the evicted items' files are deleted and no one is told.
			final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.load(this, fileName);
			// Reached only when load returns without throwing, so a partly read file is never
			// registered; the broadcast below is still sent after an IOException.
			AudioCacheService.registerCacheMap(fileName, map);
		} catch (FileNotFoundException e) {
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			action = BROADCAST_ERROR;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
	}
}
