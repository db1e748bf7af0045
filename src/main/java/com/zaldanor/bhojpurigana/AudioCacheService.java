/*
 * Keeps an in-memory map from audio source URLs to local download state, named by a persisted
 * cache file, and runs every slow step in another started service: FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDeleter. Clients reach it either by
 * binding (AudioCacheApi through ServiceBinder) or by start intents handled in onStartCommand. The
 * four inner receivers registered in onCreate take the helper services' local broadcasts, update
 * the active cache and re-broadcast the outcome under this service's own BROADCAST_* actions.
 * currentFileName ties the active cache to a file, loadingFileName and savingFileName drop
 * duplicate requests, and pendingUrls with activeDownloads keep the service in the foreground
 * while downloads run. lastChangedTime against lastSavedTime decides whether a save is due, and
 * the static cacheMaps holds each file's map by name.
 */
package com.zaldanor.bhojpurigana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi, so a bound client calls the same methods that onStartCommand reaches
 * through start intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Actions for onStartCommand; START and SET_ITEM only start the service and change no state.
	 */
	public static final String ACTION_START = "com.zaldanor.bhojpurigana.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.zaldanor.bhojpurigana.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.zaldanor.bhojpurigana.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.zaldanor.bhojpurigana.AudioCache.action.DELETE";
	public static final String ACTION_LOAD_CACHE = "com.zaldanor.bhojpurigana.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.zaldanor.bhojpurigana.AudioCache.action.SAVE_CACHE";

	/**
	 * Each of these is sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so a
	 * receiver's IntentFilter must list that category as well as the action to match.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.zaldanor.bhojpurigana.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.zaldanor.bhojpurigana.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.zaldanor.bhojpurigana.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_LOADED = "com.zaldanor.bhojpurigana.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DELETED = "com.zaldanor.bhojpurigana.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.zaldanor.bhojpurigana.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_STATUS_CHANGE = "com.zaldanor.bhojpurigana.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "com.zaldanor.bhojpurigana.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED = "com.zaldanor.bhojpurigana.AudioCache.broadcast.SAVED";

	/**
	 * Tags downloader and updater requests with the cache file current at request time, so the
	 * replies can be compared with currentFileName.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zaldanor.bhojpurigana.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_FILENAME = "com.zaldanor.bhojpurigana.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.zaldanor.bhojpurigana.extra.FROM_URI";
	public static final String EXTRA_KEY = "com.zaldanor.bhojpurigana.extra.KEY";
	public static final String EXTRA_ERROR_MESSAGE = "com.zaldanor.bhojpurigana.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.zaldanor.bhojpurigana.extra.FILE";
	public static final String EXTRA_STATUS = "com.zaldanor.bhojpurigana.extra.STATUS";
	public static final String EXTRA_TO_PATH = "com.zaldanor.bhojpurigana.extra.TO_PATH";
	public static final String EXTRA_PATH = "com.zaldanor.bhojpurigana.extra.PATH";
	public static final String EXTRA_OVERWRITE = "com.zaldanor.bhojpurigana.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.zaldanor.bhojpurigana.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.zaldanor.bhojpurigana.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.zaldanor.bhojpurigana.extra.ONLY_IF_CHANGED";

	/**
	 * Size argument for every AudioCacheMap this service constructs.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Static, so every instance in the process shares it; stays null until the first
	 * registerCacheMap, which is why each reader checks for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Empty until the first selectFile; selectFile treats an empty name as no file chosen yet and
	 * keeps the in-memory cache when switching.
	 */
	private String currentFileName = "";
	/**
	 * A cache file to load once the running save replies; each saver outcome loads it and resets
	 * it to empty.
	 */
	private String pendingFileName = "";

	/**
	 * Names of the save and load in flight: a second request for the same name is dropped, and
	 * replies for any other name are ignored until the field is reset to "".
	 */
	private String savingFileName;
	private String loadingFileName;

	/**
	 * Called after the STATUS_CHANGE broadcast in statusListener whenever it is non-null.
	 */
	private @Nullable StatusListener externalStatusListener;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of started downloads that put the service in the foreground; onDownloadDone counts
	 * down and leaves the foreground at zero.
	 */
	private int activeDownloads;
	/**
	 * URLs whose download was requested or reported running; set back to null when it empties, so
	 * every helper handles null.
	 */
	private Set<String> pendingUrls;

	private AudioCacheSaverReceiver saverReceiver;
	private @Nullable AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Both are System.currentTimeMillis values; a change newer than the last save means the cache
	 * has unsaved changes.
	 */
	private long lastSavedTime;
	private long lastChangedTime;

	/**
	 * Given to each map this service takes over, so a map's file deletions become DELETED or ERROR
	 * broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (url, path, success) -> {
		if (success) {
			broadcastDeleted(url, path);
		} else {
			broadcastError(url, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Built during field initialization, before statusListener exists, so this map gets its status
	 * listener only in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * Every item status change stamps lastChangedTime, so the next saveIfChanged saves; the
	 * broadcast carries the State enum name and the item key.
	 */
	private StatusListener statusListener = (key, status) -> {
		lastChangedTime = System.currentTimeMillis();
		Intent b = new Intent();
		b.setAction(BROADCAST_STATUS_CHANGE);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(EXTRA_STATUS, status.name());
		b.putExtra(EXTRA_FILE, key);
		// broadcastManager is assigned in onCreate, so this listener may only fire after that.
		broadcastManager.sendBroadcast(b);
		if (externalStatusListener != null) {
			externalStatusListener.onStatusChanged(key, status);
		}
	};

	/**
	 * Resetting to null on empty keeps isPending a cheap null check when nothing is in flight.
	 */
	private void removePending(String url) {
		if (pendingUrls != null) {
			pendingUrls.remove(url);
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}

	/**
	 * A null URL yields false rather than a set lookup.
	 */
	private boolean isPending(final String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * ArraySet is created lazily on the first add; adding a URL already in it changes nothing.
	 */
	private void addPending(final String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Starts AudioCacheLoader for the name, and its reply comes back to AudioCacheLoaderReceiver;
	 * loadingFileName is set before startService so a repeat call for the same name is dropped
	 * until the receiver resets it.
	 */
	final void loadFile(final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			// don't spam the service with multiple calls for the same file
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;
			startService(service);
			// This load satisfies any load waiting for the save to finish, so that wait is
			// cleared.
			if (fileName.equals(pendingFileName)) {
				// note that an empty string is never equal to a name or we wouldn't get to here
				pendingFileName = "";
			}
		}
	}

	/**
	 * Tells clients the named cache file has been loaded, or merged in by mergeAndDelete.
	 */
	private void broadcastLoaded(final String fileName) {
		Intent loaded = new Intent();
		loaded.setAction(BROADCAST_LOADED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(loaded);
	}

	/**
	 * Runs when the loader replies to a MERGE_AND_DELETE request and returns false, changing
	 * nothing, unless a map is registered under fileName. Otherwise that map absorbs the active
	 * cache's entries, becomes the active cache under currentFileName, and has its file deleted
	 * and its name forgotten. Example: current "a", merge "b": b's map takes a's entries, is
	 * registered as "a", the file "b" is deleted, notfound_b is set, and "b" leaves cacheMaps.
	 */
	private boolean mergeAndDelete(final String fileName) {
		// called from the loader's onReceive
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
			final AudioCacheMap result = getCacheMap(fileName);
			if (result != null) {
				if (result != null) {
					result.deleteListener = deleteListener;
					result.statusListener = statusListener;
					// Skips the merge when both references are one object, so a map is never
					// merged into itself.
					if (result != cache && cache != null) {
						result.mergeFrom(cache);
					}
					cache = result;
					// register the merged cache under the current file name
					registerCacheMap(currentFileName, cache);
				}
				// getFileStreamPath resolves the name inside the app's private files directory;
				// deletion runs on FileDeleter and only when the file exists.
				File file = getFileStreamPath(fileName);
				final String toPath = file.getAbsolutePath();
				if (file.exists()) {
					FileDeleter fileDeleter = new FileDeleter(new MergeDeleteCallback(this, toPath));
					fileDeleter.execute(toPath);
				}
				// The not-found mark makes queueMergeAndDelete skip this name from now on.
				markNotFound(this, fileName);
				// Dropping the entry keeps cacheMaps from holding the map that was just merged
				// away.
				if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(fileName);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * A file with no registered map gets a registered map plus a load request: the outgoing cache
	 * if retainCache, else a fresh empty one. An existing map is reused, and retainCache merges the
	 * outgoing cache into it. currentFileName changes last.
	 */
	private void switchCache(final String fileName, boolean retainCache) {
		// A file with no registered map gets one at once, and the loader's later LOADED reply for
		// the same name runs switchCache again, which then finds that map.
		AudioCacheMap result = getCacheMap(fileName);
		if (result == null) {
			if (!retainCache || cache == null) {
				cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			}
			cache.statusListener = statusListener;
			registerCacheMap(fileName, cache);
			loadFile(fileName);
		} else {
			// Listeners are reassigned on a reused map so its changes reach this instance's
			// broadcasts and save tracking.
			result.deleteListener = deleteListener;
			result.statusListener = statusListener;
			if (retainCache && cache != null && result != cache) {
				result.mergeFrom(cache);
			}
			cache = result;
		}
		currentFileName = fileName;
	}

	/**
	 * Null or empty names are ignored. A null map removes the entry instead of storing null, which
	 * ConcurrentHashMap rejects with an exception.
	 */
	public static void registerCacheMap(final String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap(final String fileName) {
		return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
	}

	/**
	 * Stores a "notfound_" + name boolean in the SharedPreferences file named after this class,
	 * the same file queueMergeAndDelete reads; apply writes it asynchronously.
	 */
	private static void markNotFound(final Context context, final String fileName) {
		// marks the file so that later merge requests for it are skipped
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					String key = "notfound_" + fileName;
					edit.putBoolean(key, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Saves the active cache under currentFileName only when a status change is newer than the
	 * last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFileName);
		}
	}

	private boolean hasUnsavedChanges() {
		return lastChangedTime > lastSavedTime;
	}

	/**
	 * Saves whatever map is active under the given name; callers must pass the name that map
	 * belongs to.
	 */
	private void saveCache(final String fileName) {
		startSaving(fileName, cache);
	}

	/**
	 * Asks the loader to load another cache file with the MERGE_AND_DELETE flag, and the loader
	 * receiver then calls mergeAndDelete. The current file and names marked not found are skipped.
	 * loadingFileName is left alone, so this does not block a normal load.
	 */
	public void queueMergeAndDelete(@NonNull final String fileName) {
		if (fileName.length() > 0) {
			// skip files already marked as not found by an earlier merge attempt
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if (prefs != null) {
					String key = "notfound_" + fileName;
					notFound = prefs.getBoolean(key, false);
				}
			}
			if (!notFound && !fileName.equals(currentFileName)) {
				Intent service = new Intent(this, AudioCacheLoader.class);
				service.putExtra(EXTRA_FILENAME, fileName);
				service.putExtra("com.zaldanor.bhojpurigana.extra.MERGE_AND_DELETE", true);
				startService(service);
			}
		}
	}

	/**
	 * Selecting the current name does nothing. Selecting from an empty current name keeps the
	 * in-memory entries in the new file's cache. Otherwise the outgoing cache is registered and
	 * saved under its own name first. Example: current "a", select "b" with no map for "b": a's
	 * map is saved as "a", a new empty map is registered as "b", a load of "b" starts, and
	 * currentFileName becomes "b".
	 */
	public void selectFile(@NonNull final String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(fileName, true);
					return;
				}
				// save the current cache to disk before switching to the new one
				// let's make sure there's a registered map for the one we're switching away from
				registerCacheMap(currentFileName, cache);
				saveCache(currentFileName);
			}
			// Also reached with a null cache, as after onDestroy, in which case nothing is saved
			// before switching.
			switchCache(fileName, false);
		}
	}

	/**
	 * Returns "" when there is no active cache.
	 */
	@Override
	public @Nullable String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	final void broadcastDeleted(String key, String path) {
		Intent deleted = new Intent();
		deleted.setAction(BROADCAST_DELETED);
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra(EXTRA_FROM_URI, key);
		deleted.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(deleted);
	}

	/**
	 * This and the other forwarding methods below do nothing, or return a default, once onDestroy
	 * has set cache to null.
	 */
	@Override
	public void setProgress(final String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	@Override
	public void setProgress(final String key, int progress, CacheItem.State state) {
		if (cache != null) {
			cache.setProgress(key, progress, state);
		}
	}

	@Override
	public void setState(@Nullable final String key, CacheItem.State state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}

	@Override
	public void setAvailable(@Nullable final String key, boolean avail) {
		if (cache != null) {
			cache.setAvailable(key, avail);
		}
	}

	/**
	 * Plain download: no overwrite, no autoplay, no autoplay intent.
	 */
	@Override
	public boolean download(@Nullable final String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, when a download was started, or when the file
	 * is already cached. Returns false when offline or when the URL is null or empty. A start
	 * sends the URL, the target path, the autoplay data, the current cache file name and a
	 * timestamp to FileDownloader.
	 */
	@Override
	public boolean download(@Nullable final String fromUri, boolean overwrite, boolean autoPlay, @Nullable PendingIntent intent) {
		if (isPending(fromUri)) {
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A download starts when overwriting, when the item isn't marked downloaded, or when
			// its recorded file is gone from disk. Example: an item marked downloaded whose file
			// was removed fails the exists() check and is fetched again.
			if (overwrite || !cache.isDownloaded(fromUri) || !(new File(cache.getPath(fromUri)).exists())) {
				if (NetworkUtils.isOnline()) {
					// QUEUED is set first so cancelDownload can reach this request before the
					// downloader reports DOWNLOADING.
					cache.setState(fromUri, CacheItem.State.QUEUED);
					(new File(cache.getDirectory())).mkdirs(); // ensure we have a tgt directory
					// Allocates a fresh target path and records it on the item; the downloader
					// receives the path read back from the cache.
					final String toUri = cache.newPath(fromUri);
					cache.setPath(fromUri, toUri);
					Intent service = new Intent(this, FileDownloader.class);
					service.putExtra(EXTRA_FROM_URI, fromUri);
					service.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
					service.putExtra("com.zaldanor.bhojpurigana.extra.ACCEPT_HEADER", "audio/*");
					service.putExtra(EXTRA_AUTOPLAY, autoPlay);
					// The downloader's replies carry this name back, and FileDownloaderReceiver
					// compares it with currentFileName to route the result.
					service.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
					service.putExtra("com.zaldanor.bhojpurigana.extra.TIMESTAMP", System.currentTimeMillis());
					if (intent != null) {
						service.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
					}
					service.putExtra(EXTRA_OVERWRITE, false);
					// prevent downloading html file or error message as an mp3
					ArrayList<String> unacceptable = new ArrayList<>();
					unacceptable.add("text/html");
					service.putStringArrayListExtra("com.zaldanor.bhojpurigana.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					startService(service);
					// Only a request that starts a download goes foreground and adds one to
					// activeDownloads.
					startForegroundNotification(getNotificationBuilder().setContentText("").build());
					// broadcast downloading once downloader tells us it's actually starting
					addPending(fromUri);
				} else {
					// no network, don't start downloading
					return false;
				}
			} else {
				// already have it and not overwriting
				cache.setState(fromUri, CacheItem.State.READY);
				// Cached and not overwriting: the item goes to READY and clients get
				// ALREADY_IN_CACHE with its local path, with no foreground notification.
				broadcastAlreadyInCache(fromUri, cache.getPath(fromUri));
			}
			return true;
		}
		// invalid request
		return false;
	}

	/**
	 * DOWNLOADED names the source URL and the local path it was written to.
	 */
	final void broadcastDownloaded(String fromUri, String toUri) {
		Intent downloaded = new Intent();
		downloaded.setAction(BROADCAST_DOWNLOADED);
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(EXTRA_FROM_URI, fromUri);
		downloaded.putExtra(EXTRA_TO_PATH, toUri);
		broadcastManager.sendBroadcast(downloaded);
	}

	final void broadcastAlreadyInCache(final String fromUri, final String toUri) {
		Intent downloaded = new Intent();
		downloaded.setAction(BROADCAST_ALREADY_IN_CACHE);
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(EXTRA_FROM_URI, fromUri);
		downloaded.putExtra(EXTRA_TO_PATH, toUri);
		broadcastManager.sendBroadcast(downloaded);
	}

	/**
	 * Error for a specific item or path, with a readable message.
	 */
	final void broadcastError(final String key, final String message) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Error with no message and an empty EXTRA_FILE, for failures not tied to one item.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The key goes under EXTRA_FILENAME because the callers pass cache file names from the saver
	 * and loader.
	 */
	final void broadcastCancelled(String key) {
		Intent cancel = new Intent();
		cancel.setAction(BROADCAST_CANCELLED);
		cancel.addCategory(Intent.CATEGORY_DEFAULT);
		cancel.putExtra(EXTRA_FILENAME, key);
		broadcastManager.sendBroadcast(cancel);
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING items and changes no state here; the downloader's
	 * CANCELLED reply sets CANCELLED and ends the foreground count.
	 */
	@Override
	public void cancelDownload(@Nullable final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			final CacheItem.State state = cache.getState(fromUri);
			if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				Intent service = new Intent("com.zaldanor.bhojpurigana.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				service.putExtra(EXTRA_FROM_URI, fromUri);
				service.putExtra("com.zaldanor.bhojpurigana.extra.TIMESTAMP", System.currentTimeMillis());
				service.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(service);
			}
		}
	}

	/**
	 * Returns true when the item is marked downloaded, even with an empty path. Returns false when
	 * offline, for a null or empty key, when the item isn't downloaded, or with no cache. The
	 * delete runs on FileDeleter, and its callback marks the item unavailable and READY and
	 * broadcasts. If the file is already gone, the item is updated at once with no broadcast.
	 */
	@Override
	public boolean deleteCached(@Nullable final String key) {
		if (cache != null) {
			if (key != null && key.length() > 0) {
				if (NetworkUtils.isOnline()) {
					if (cache.isDownloaded(key)) {
						final String path = cache.getPath(key);
						if (path != null && path.length() > 0) {
							final File f = new File(path);
							if (f.exists()) {
								final FileDeleter fileDeleter = new FileDeleter(success -> {
									if (success) {
										cache.setAvailable(key, false);
										cache.setState(key, CacheItem.State.READY);
										broadcastDeleted(key, path);
										return;
									}
									broadcastError(key, getString(R.string.unable_to_delete_file, path));
								});
								fileDeleter.execute(path);
							} else {
								cache.setAvailable(key, false);
								cache.setState(key, CacheItem.State.READY);
							}
						}
						return true;
					}
				} else {
					// no network, nothing is deleted
					return false;
				}
			}
		} // else we have no reference to cache or null key
		return false;
	}

	/**
	 * With no active cache, callers get CacheItem.empty() rather than null.
	 */
	@Override
	public CacheItem getItem(@Nullable final String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public boolean isCached(@Nullable final String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	@Override
	public boolean isDownloaded(@Nullable final String key) {
		if (cache != null) {
			return cache.isDownloaded(key);
		}
		return false;
	}

	@Override
	public String getPath(@Nullable final String key) {
		if (cache != null) {
			return cache.getPath(key);
		}
		return "";
	}

	@Override
	public String getFileName(@NonNull final String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	/**
	 * Clamping at zero keeps an extra completion from driving the count negative. Example: two
	 * started downloads give 2; the first done leaves 1 and the notification stays; the second
	 * gives 0, saves if changed and removes the notification.
	 */
	private void onDownloadDone() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Each call counts one download; startForeground with the same id replaces the notification
	 * already shown.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Skips null or empty names, a null map, or a name already being saved. The map is registered
	 * under the name before the saver starts. ContextCompat.startForegroundService uses
	 * startForegroundService on Android O and later, where the started service must call
	 * startForeground promptly.
	 */
	private void startSaving(final String fileName, final AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
			Intent service = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, map);
			service.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, service);
		}
	}

	/**
	 * Called for a download that finished for a cache file other than the current one.
	 * AudioCacheUpdater records it in that file, and its reply reaches AudioCacheUpdaterReceiver.
	 * Nothing is sent if the file name, key or path is missing.
	 */
	private void startSetDownloaded(final String fileName, final String key, final String path, Intent intent) {
		// called from the downloader's onReceive
		if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
			return;
		}
		final Intent service = new Intent("com.zaldanor.bhojpurigana.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			// Copies all of the downloader's extras, autoplay flag and intent included, so they
			// travel with the update request.
			service.putExtras(intent.getExtras());
		}
		service.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
		service.putExtra(EXTRA_KEY, key);
		service.putExtra(EXTRA_PATH, path);
		ContextCompat.startForegroundService(this, service);
	}

	// ---- FileDownloader receiver ----
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Each branch acts only when the reply's cache file is current or the URL is in the active
		 * cache, so a download started under an earlier file can still update an entry that was
		 * carried over.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// False when the download was requested while another cache file was current, or when
			// the reply has no cache file name.
			final boolean isCurrentAudioCache = fileName != null && fileName.equals(currentFileName);

			if ("com.zaldanor.bhojpurigana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// download is now actually executing in the downloader's thread
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentAudioCache || cache.contains(fromUri))) {
					String toUri = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setState(fromUri, CacheItem.State.DOWNLOADING);
					// Adds the URL even if download() already did; the set ignores duplicates.
					addPending(fromUri);
					Intent downloading = new Intent();
					downloading.setAction(BROADCAST_DOWNLOADING);
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra(EXTRA_FROM_URI, fromUri);
					downloading.putExtra(EXTRA_TO_PATH, toUri);
					broadcastManager.sendBroadcast(downloading);
					// don't set available here -- not yet
				}
			}
			if ("com.zaldanor.bhojpurigana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentAudioCache || cache.contains(fromUri)) {
						String toUri = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setAvailable(fromUri, true);
						cache.setState(fromUri, CacheItem.State.DOWNLOADED);
						// Autoplay fires here for downloads the active cache knows; a canceled
						// PendingIntent is ignored.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoPlay != null) {
								try {
									autoPlay.send();
								} catch (PendingIntent.CanceledException e) {
									// OK, nothing to autoplay
								}
							}
						}
						// Read before removePending, so only downloads that counted toward
						// activeDownloads call onDownloadDone.
						boolean hadActiveItem = isCurrentAudioCache || isPending(fromUri);
						removePending(fromUri);
						broadcastDownloaded(fromUri, toUri);
						if (hadActiveItem) {
							onDownloadDone();
						}
					}
					// downloads made for another cache file are stored in that file by the updater
					if (!isCurrentAudioCache) {
						// The path from the downloader's reply is what the updater records for
						// that key.
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						startSetDownloaded(fileName, fromUri, path, intent);
					}
				}
			}
			// Progress only updates the notification; the byte counts are cast to int for
			// NotificationCompat's setProgress(max, progress, indeterminate).
			if ("com.zaldanor.bhojpurigana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentAudioCache || cache.contains(fromUri))) {
					// show the download progress in the notification
					long progress = intent.getLongExtra("com.zaldanor.bhojpurigana.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.zaldanor.bhojpurigana.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					String baseName = "";
					if (path != null) {
						// Shows only the file name, e.g. a path ending "/music/song.mp3" gives
						// "song.mp3".
						baseName = baseName(path);
					}
					Notification notification = getNotificationBuilder()
							.setContentText(baseName)
							.setProgress((int) total, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.zaldanor.bhojpurigana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentAudioCache || cache.contains(fromUri))) {
					// A cancelled item stays in the cache marked CANCELLED; only the pending and
					// foreground bookkeeping is undone.
					cache.setState(fromUri, CacheItem.State.CANCELLED);
					boolean hadActiveItem = isCurrentAudioCache || isPending(fromUri);
					if (hadActiveItem) {
						removePending(fromUri);
						onDownloadDone();
					}
				}
			}
			if ("com.zaldanor.bhojpurigana.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// The downloader's message is passed on with the URL when there is one; otherwise
				// the bare error broadcast is sent.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentAudioCache || cache.contains(fromUri))) {
					cache.setState(fromUri, CacheItem.State.ERROR);
					final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						Intent error = new Intent();
						error.setAction(BROADCAST_ERROR);
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra(EXTRA_ERROR_MESSAGE, message);
						error.putExtra(EXTRA_FILE, fromUri);
						broadcastManager.sendBroadcast(error);
					} else {
						broadcastError();
					}
					boolean hadActiveItem = isCurrentAudioCache || isPending(fromUri);
					if (hadActiveItem) {
						removePending(fromUri);
						onDownloadDone();
					}
				}
			}
		}
	}

	// ---- AudioCacheSaver receiver ----
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Replies count only for the file in savingFileName. SAVED records the save time and tells
		 * clients, and every outcome clears savingFileName and starts any load waiting for the
		 * save.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldanor.bhojpurigana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					// Stamped when the reply arrives, so hasUnsavedChanges stays false until the
					// next status change.
					lastSavedTime = System.currentTimeMillis();
					Intent saved = new Intent();
					saved.setAction(BROADCAST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(saved);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.zaldanor.bhojpurigana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {

					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.zaldanor.bhojpurigana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {

					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	// ---- AudioCacheUpdater receiver ----
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * SAVED means a download for another cache file was recorded in that file. Clients get
		 * DOWNLOADED and autoplay fires; a key still pending here also ends its foreground count.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldanor.bhojpurigana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
						PendingIntent autoPlay = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (autoPlay != null) {
							try {
								autoPlay.send();
							} catch (PendingIntent.CanceledException e) {
								// OK, nothing to autoplay
							}
						}
					}
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						onDownloadDone();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			// Cancellation and error only undo the pending and foreground bookkeeping for keys
			// this instance still tracks.
			if ("com.zaldanor.bhojpurigana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						onDownloadDone();
					}
				}
			}
			if ("com.zaldanor.bhojpurigana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						onDownloadDone();
					}
				}
			}
		}
	}

	/**
	 * Cuts at the last '/' and falls back to the last '\\'. Examples: "a/b/c.mp3" gives "c.mp3",
	 * "c.mp3" comes back unchanged, and "dir/" gives "".
	 */
	private static String baseName(final String path) {
		if (path == null) {
			return "";
		}
		String result = path;
		int lastPathSeparatorPosition = result.lastIndexOf('/');
		if (lastPathSeparatorPosition < 0) {
			lastPathSeparatorPosition = result.lastIndexOf('\\');
		}
		if (lastPathSeparatorPosition >= 0) {
			result = result.substring(lastPathSeparatorPosition + 1);
		}
		return result;
	}

	/**
	 * Built once and reused, so content text and progress set by one build carry into the next
	 * unless set again. The "audio_cache" channel id matches the channel created in onCreate.
	 * setOnlyAlertOnce keeps progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// ---- AudioCacheLoader receiver ----
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * LOADED is handled differently for merge requests and for direct loads; FILE_NOT_FOUND
		 * and ERROR for a direct load clear loadingFileName and send an error broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					// Merge replies leave loadingFileName alone because queueMergeAndDelete never
					// set it.
					if (intent.getBooleanExtra("com.zaldanor.bhojpurigana.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current one and delete its file
						if (mergeAndDelete(fileName)) {
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A direct load counts only if its file is still current.
						// switchCache(name, true) then uses the map registered under that name and
						// merges the in-memory entries into it when it is a different object.
						if (fileName.equals(currentFileName)) {
							switchCache(fileName, true);
							if (fileName.equals(pendingFileName)) { // note that an empty string will never make it to here
								pendingFileName = "";
							}
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {

					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			if ("com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra("com.zaldanor.bhojpurigana.extra.MERGE_AND_DELETE", false);
				if (merge) {
					// A merge target that doesn't exist is marked so queueMergeAndDelete won't
					// request it again.
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else {
					// cache load call made directly
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			if ("com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra("com.zaldanor.bhojpurigana.extra.MERGE_AND_DELETE", false);
				// A failed merge request is ignored, and the name stays unmarked, so a later
				// queueMergeAndDelete may try it again.
				if (!merge) {
					// cache load call made directly
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * On Android O and later, notifications must name an existing channel, so the low-importance
	 * "audio_cache" channel is created first, hidden on the lock screen and without badge, lights
	 * or vibration. The cache is replaced if it is null or the AudioCacheMap.EMPTY instance, and
	 * statusListener is attached.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;
		//noinspection ConstantConditions
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.zaldanor.bhojpurigana.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.zaldanor.bhojpurigana.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.zaldanor.bhojpurigana.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.zaldanor.bhojpurigana.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.zaldanor.bhojpurigana.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.zaldanor.bhojpurigana.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.zaldanor.bhojpurigana.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.zaldanor.bhojpurigana.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.zaldanor.bhojpurigana.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.zaldanor.bhojpurigana.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.zaldanor.bhojpurigana.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.zaldanor.bhojpurigana.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so helper replies no longer reach this
	 * instance. The listeners are detached and cache set to null last, after saveIfChanged has
	 * read it, and from then on the API methods return their defaults.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Adds nothing to the base behaviour.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless new
	 * start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_START.equals(action)) {
			// nothing to do, this only starts the service
		} else if (ACTION_SAVE_CACHE.equals(action)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no name given and no current file, the name stays empty and startSaving ignores
			// it.
			if (fileName == null || fileName.length() == 0) {
				// if no explicit file, save current
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			// EXTRA_ONLY_IF_CHANGED turns this into saveIfChanged for the chosen file name.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (ACTION_LOAD_CACHE.equals(action)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				// if no explicit file, load current
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			// loadFile drops a null or empty name and repeats of the load in flight.
			loadFile(fileName);
		} else if (ACTION_SET_ITEM.equals(action)) {
			// nothing to do
		} else if (ACTION_DOWNLOAD.equals(action)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The autoplay PendingIntent is optional; download() only forwards it when non-null.
			PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoPlay, pendingIntent);
		} else if (ACTION_DELETE.equals(action)) {
			final String key = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(key);
		}
		// else nothing, unknown command
		return Service.START_NOT_STICKY;
	}

	/**
	 * Adds nothing to the base behaviour.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) { // we want a rebind, so this needs to return true
		return true;
	}
}
