/*
 * Runs as an IntentService that loads a playlist file, expands the loaded playlist with tracks
 * from string-array resources, or saves it, and reports each outcome through local broadcasts.
 * Work intents run one at a time on the service's worker thread. Cancel intents are acted on in
 * onStartCommand, which sets flags that the worker thread checks. Each step records its status in
 * the volatile field and in SharedPreferences through setStatus, so the static isLoading, isSaving
 * and isExpanding checks can read it from any context. The static loadedPlaylist links the steps:
 * a successful load sets it, expand reads and replaces it, and save writes it.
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

/**
 * This is an IntentService.  It loads, expands and saves playlists
 * and broadcasts the results locally.
 */
public class Audioplayer_1609519429_274572a376_PlaylistManager extends IntentService {
	/**
	 * The preferences file and key that setStatus writes to and readStatus reads from; the value
	 * stored is the status enum's name.
	 */
	private final static String PREFS_NAME = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";
	
	/**
	 * The action and broadcast strings equal getActionPrefix() followed by "action." or
	 * "broadcast." and a name.
	 */
	public final static String ACTION_CANCEL = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.action.CANCEL";
	public final static String ACTION_LOAD = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.action.SAVE";
	private final static String BROADCAST_PLAYLIST_LOADED = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The extra keys use a shorter prefix than the actions, so they cannot be built from
	 * getActionPrefix().
	 */
	public final static String EXTRA_FILENAME = "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldanor.bhojpurigana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand on the main thread marks this loader CANCELLED while the
	 * worker thread may still be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so a playlist loaded by one intent stays available to later expand and save intents,
	 * even across service instances within the process.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set only by ACTION_CANCEL and never reset here, so every later load or expand on the same
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1609519429_274572a376_PlaylistManager() {
		super("Audioplayer_1609519429_274572a376_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent =
			new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1609519429_274572a376_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it loads fully and passes the age test; otherwise it returns
	 * null. Staleness gives STALE, and exceptions give NOT_FOUND or ERROR_LOADING. A cancelled or
	 * failed load without an exception leaves the LOADING status that the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// The time is taken before load(), so the time spent reading the file does not
				// count towards the playlist's age.
				final long timeNow = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() &&
					!playlistFile.hasFailed()) {
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// the age exceeds the limit and the status becomes STALE.
					long playlistAge = timeNow - playlistFile.timestamp;
					
					/*
					 * With a maximum age set, a playlist older than that age, or one
					 * dated in the future, is reported as stale and not returned.
					 */
					if (maxAgeMillisecs <= 0 ||
						(!(playlistAge < 0) && !(playlistAge > maxAgeMillisecs))) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// Returning inside the try means the error status below is reached only through
				// one of the catch blocks.
				return playlist;
			}
			catch (FileNotFoundException exception) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException exception) {
				exception.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			/*
			 * Something went wrong while trying to read the file, so record why.
			 */
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null &&
			preferences.contains(PREFS_STATUS)) {
			String name =
				preferences.getString(
					PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.zaldanor.bhojpurigana.Audioplayer_1609519429_274572a376.PlaylistManager.";
	}

	/**
	 * Lets a caller provide the playlist for later expand or save intents without a load intent.
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts an error.
	 * Otherwise the status moves through SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
		}

		// Kept in the shared field so that onStartCommand and onDestroy can cancel the loader
		// during a save.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Keeps the in-memory and persisted status in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(
			String key,
			PlaylistStatus status) {
		SharedPreferences preferences =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename,
								final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return Audioplayer_1609519429_274572a376_PlaylistManager.loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	/**
	 * A running expansion counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status ||
			   PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// A running expansion also counts as saving.
		return PlaylistStatus.SAVING == status ||
			   PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager, which is created before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING. A pending or running
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {		
				if (playlistFile.isLoading() ||
					playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() ||
				playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This is the main work of the class.
	 * 
	 * Depending on the action of the incoming intent, it will cause
	 * the specified playlist to be loaded, will expand the loaded
	 * playlist, or else will save a previously-loaded playlist.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent sets it to 0,
				// which disables the check.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null ||
					"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checking cancellation first reports CANCELLED_LOADING whenever the flag, the
					// loader or the expander is cancelled, even if a playlist came back.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {			
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							// The shared playlist is replaced only on a successful load; failures
							// leave the previous one in place.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed or was cancelled
						// without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			/*
			 * Expands the loaded playlist with the track files, titles, descriptions
			 * and track types taken from the given string array resources.
			 */
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					// A missing extra gives 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean save = ("".equals(filename) == false &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id, name, artist, album, genre and artwork of
							// the loaded playlist, so only the tracks differ in the result.
							playlistExpander =
								new Playlist.PlaylistExpander(loadedPlaylist.id,
													 loadedPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.artist = loadedPlaylist.artist;
								playlistExpander.album = loadedPlaylist.album;
								playlistExpander.genre = loadedPlaylist.genre;
								playlistExpander.artwork = loadedPlaylist.artwork;
								// The four arrays are passed side by side and build a new
								// playlist.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (playlistExpander != null &&
						playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {			
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							// Replacing the shared playlist means a later ACTION_SAVE writes the
							// expanded version.
							Audioplayer_1609519429_274572a376_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on the same worker thread after the expanded broadcast,
						// before the next queued intent.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}				
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Without a loaded playlist there is no id to report, so the error carries
					// only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist the last successful load, expand or setLoadedPlaylist
				// call left in the static field.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
				;
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * busy. The cancel intent is still queued through super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
