/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each step's
 * PlaylistStatus is written to SharedPreferences so other components can poll it through the
 * static helpers, and results go out as LocalBroadcastManager broadcasts. Load reads a file
 * through Playlist.PlaylistLoader and can reject it by age. Expand builds a fuller playlist from
 * four string-array resources, starting from the static currentPlaylist, and may then save it.
 * Save writes currentPlaylist to a file. Cancel intents are handled in onStartCommand on the main
 * thread, which sets volatile flags that the worker checks between steps.
 */
package com.zaldanor.bhojpurigana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605040973_c29de22561_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.zaldanor.bhojpurigana.Audioplayer_1605040973_c29de22561.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zaldanor.bhojpurigana.Audioplayer_1605040973_c29de22561.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zaldanor.bhojpurigana.Audioplayer_1605040973_c29de22561.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zaldanor.bhojpurigana.Audioplayer_1605040973_c29de22561.PlaylistManager.action.CANCEL";

	/**
	 * Static, so it outlives each short-lived service instance in the process; expand and save
	 * depend on an earlier load or on setCurrentPlaylist having filled it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status set, read by broadcastError and onDestroy; the persisted
	 * copy is what getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by onStartCommand on the main thread and read by the worker. It is never reset, so later
	 * loads or expands on the same instance also report cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1605040973_c29de22561_PlaylistManager() {
		super("Audioplayer_1605040973_c29de22561_PlaylistManager");
	}

	/**
	 * A max age of 0 makes the staleness test in loadPlaylist fail its maxCacheAge > 0 check, so
	 * any file that reads successfully is accepted. Without this extra, onHandleIntent falls back
	 * to one day.
	 */
	static Intent createLoadIntent(Context context, String f) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605040973_c29de22561_PlaylistManager.class);
		intent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", f);
		intent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on the fresh path, which also sets FRESH and notifies AudioService.
	 * On stale, missing or unreadable files it returns null with a matching status. On a cancelled
	 * or failed loader with no exception, it returns null and the status stays LOADING.
	 */
	private Playlist loadPlaylist(String f, long maxCacheAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load, so the time spent reading does not count toward the age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, f);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxCacheAge 86,400,000 (one day) and a timestamp 90,000,000 ms
					// before timeNow, the age exceeds the limit, so the status becomes STALE and p
					// stays null.
					long timeSinceLastUpdate = timeNow - loader.timestamp;
					// A negative age means timestamp is later than now; that is also treated as
					// stale.
					if (maxCacheAge > 0 && (timeSinceLastUpdate < 0 || timeSinceLastUpdate > maxCacheAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the persisted status so any component can query it without binding; returns UNKNOWN
	 * when nothing has been stored. valueOf throws IllegalArgumentException if the stored string
	 * is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zaldanor.bhojpurigana.Audioplayer_1605040973_c29de22561.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.zaldanor.bhojpurigana.Audioplayer_1605040973_c29de22561.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name is rejected with ERROR_SAVING and an error broadcast
	 * before any loader is created.
	 */
	private void savePlaylist(Playlist playlist, String f) {
		if (playlist == null || f == null || "".equals(f)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return; // should never happen
		}
		try {
			loader.save(this, f);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(f);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
		}
	}

	/**
	 * Updates both copies. The field feeds broadcasts and onDestroy, while preferences feed the
	 * static queries.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so getStatus sees the new value once this
	 * returns.
	 */
	private void saveStatus(String what, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.zaldanor.bhojpurigana.Audioplayer_1605040973_c29de22561.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(what, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed. Null filename or id
	 * extras are left out rather than sent as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1605040973_c29de22561_PlaylistManager.getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not marked cancelled while the status is SAVING, so a save in progress is left
	 * to finish its state.
	 */
	@Override
	public void onDestroy() {
		// if we are killing the service, clean up the loader or expander object
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			Playlist playlist = null;
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file name is checked, so an empty name briefly
				// shows LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String f = intent.getStringExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME");
				long maxCacheAge = intent.getLongExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (f != null && !"".equals(f)) {
					playlist = loadPlaylist(f, maxCacheAge);
					// The expander check covers an expander left on this instance by an earlier
					// expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(f, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(f, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the loaded one.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", f);
						loadedIntent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}

				} else {
					// The status extra holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
					// loader stopped without throwing.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", f);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; its id and metadata seed the expander.
				final Playlist unexpanded = currentPlaylist;
				if (unexpanded != null) {
					String unexpandedId = unexpanded.id;
					playlist = null;
					// Each of the four array IDs must name an existing string-array resource for
					// getStringArray to return.
					int filesResId = intent.getIntExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String f = intent.getStringExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME");
					// Because "".equals(null) is false, a null name still allows saving;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(f) &&
							intent.getBooleanExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// expand the playlist from the string array resources
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
							if (expander != null) {
								String[] tracks = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.artist = unexpanded.artist;
								expander.album = unexpanded.album;
								expander.artwork = unexpanded.artwork;
								expander.genre = unexpanded.genre;
								playlist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander can be cancelled from onStartCommand while addTracks or build
					// runs on this thread.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded result, not the unexpanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// savePlaylist replaces the persisted EXPANDED status with SAVING and then
						// SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, f);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or ERROR_SAVING, so this first write only marks
				// the save as started.
				setStatus(PlaylistStatus.SAVING);
				final String f = intent.getStringExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, f);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand(), which calls stopSelf()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
	 * expander the worker is still using. The CANCEL intent is still queued by super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation checks
				// for any loader or expander still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
