/*
 * Saves one registered cache map to its app-private file on an IntentService worker thread, one
 * start intent at a time. The service runs in the foreground under the audio cache notification,
 * whose builder AudioCacheUpdater reuses. The outcome goes out as a SAVED or ERROR local
 * broadcast.
 */
package com.zaldanor.bhojpurigana;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app-private file of that
 * name. Every broadcast carries the start intent's extras, FILENAME among them.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED = "com.zaldanor.bhojpurigana.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.zaldanor.bhojpurigana.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started through startForegroundService, so it goes foreground for every start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The foreground notification of the saver and the updater, in AudioCacheService's channel.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Looked up by file name, the same key AudioCacheLoader registers maps under.
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Starts as ERROR, so a missing map and a failed write both report ERROR with no extra
		// branch.
		String action = BROADCAST_ERROR;
		// the map can be gone from the registry by now, e.g. merged away
		if (map != null) {
			try {
				// save holds the map's lock for the whole write, so changes from other threads
				// wait until the file is complete.
				map.save(this, fileName);
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		// putExtras copies every extra of the start intent, so receivers can tell which file the
		// broadcast is about.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
	}
}
