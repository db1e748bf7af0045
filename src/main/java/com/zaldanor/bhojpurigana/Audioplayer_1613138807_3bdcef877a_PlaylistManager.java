/*
 * Background service that loads a playlist file, expands a playlist from string-array resources,
 * or saves the current playlist, and reports each outcome by local broadcast. Each status change
 * goes both to the status field and to shared preferences, so readStatus, isLoading, isExpanding
 * and isSaving work from any context. The current playlist lives in a static field:
 * broadcastLoaded and broadcastExpanded set it before sending, and EXPAND and SAVE read it, so a
 * LOAD or setCurrentPlaylist must come first to give them anything to work on. Loaded and expanded
 * playlists are also handed to AudioService.
 */
package com.zaldanor.bhojpurigana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, because a queued intent would only be handled after the
 * running job finishes.
 */
public class Audioplayer_1613138807_3bdcef877a_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each EXPAND and kept after it ends, so onStartCommand and onDestroy can cancel
	 * the expand in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the reader during a LOAD and, once savePlaylist replaces it, the writer during a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Nothing in this class sets it back to false, so after a CANCEL every later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * This is static so the playlist outlives each service instance. It is set by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onCreate and used by every broadcast method.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Builds an explicit LOAD intent aimed at this class for the given file name.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent i = new Intent(ACTION_LOAD, 
							  null, 
							  context,
							  Audioplayer_1613138807_3bdcef877a_PlaylistManager.class);
		;i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no age limit on the cached file
		return i;
	}
	/**
	 * Returns UNKNOWN when no status was ever saved. valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cx)
	{
		PlaylistStatus s=  PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	/**
	 * Every ACTION_ constant below, for requests and broadcasts alike, begins with this string;
	 * the EXTRA_ constants use a different, shorter prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.";
	}

	// Sticky status across service invocations
	private void setStatus(PlaylistStatus s)
	{
		// The field is written before the save so that broadcasts sent later in this pass, which
		// read status.name(), carry the new value.
		status = s;
		saveStatus(KEY_STATUS, status);
	}
	private void saveStatus(String k, PlaylistStatus s)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(k, s.name());
				// commit writes synchronously, so a readStatus call on any thread sees the new
				// value once this returns.
				e.commit();
			}
		}	
	}
	public Audioplayer_1613138807_3bdcef877a_PlaylistManager()
	{
		// This name is given to the worker thread.
		super("Audioplayer_1613138807_3bdcef877a_PlaylistManager");
	}
	@Override 
	public void onCreate()
	{
		// onHandleIntent only ever runs after onCreate returns, so broadcastManager is set before
		// any broadcast.
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override 
	public void onDestroy()
	{
		// Cleanup long-running background tasks
		if (status != PlaylistStatus.SAVING)
		{
			// savePlaylist reuses the loader field as the writer, so it is left alone while SAVING
			// and the save can finish.
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override 
	protected void onHandleIntent(Intent intent)
	{
		// Without an intent there is nothing to act on, and the stored status is left as it was.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the file name is checked, so isLoading is true for the
			// whole attempt.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day applies only when the extra is absent; createLoadIntent always sends 0,
			// which turns the age check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                    DateUtils.DAY_IN_MILLIS
									);
			// A null or empty file name ends the attempt as ERROR_LOADING without touching the
			// loader; the error broadcast carries the name only when it is not null.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAge);
			// A cancel that arrives during loading discards the result, even when a playlist was
			// read.
			if (cancelled || 
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result without cancellation reports the status loadPlaylist set: STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (p != null)
				broadcastLoaded(filename, p);
			else broadcastNotLoaded(filename);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
            final Playlist p = Audioplayer_1613138807_3bdcef877a_PlaylistManager.getCurrentPlaylist();
			// With no current playlist the error broadcast carries neither a file name nor a
			// playlist id.
			if (p == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = p.id;
			// Missing ids default to 0, and getStringArray throws Resources.NotFoundException for
			// 0, so callers must supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename still gets here and ends as
			// ERROR_SAVING in savePlaylist.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			// A cancel received before this point skips the resource reads entirely.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			}
			else
			{
				Resources res = getResources();
				if (res != null)
				{
					// The new expander goes into the shared field before any track is added, so a
					// CANCEL from the main thread reaches this expand.
					expander = new Playlist.PlaylistExpander(p.id, p.name);
					if (expander != null)
					{
						String[] srcFiles = res.getStringArray(filesResId);
						String[] srcTitles = res.getStringArray(titlesResId);
						String[] srcDesc = res.getStringArray(descriptionsResId);
						String[] srcTrackTypes = res.getStringArray(trackTypesResId);
						// Album, artist, genre and artwork are copied from the current playlist,
						// so the expanded playlist keeps them.
						expander.album = p.album;
						expander.artist = p.artist;
						expander.genre = p.genre;
						expander.artwork = p.artwork;
						// A null from build is reported below as ERROR_EXPANDING.
						expanded = expander.addTracks(srcFiles, srcTitles, srcDesc, srcTrackTypes).build();
					}
				}
			}
			// Checked after build, so a CANCEL that arrived while tracks were being added
			// outweighs a finished result.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null)
			{
				// EXPANDED is stored before the optional save, which then moves the status on to
				// SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist before the broadcast, and the broadcast makes it
                // the current playlist.
                AudioService.onPlaylistExpanded(expanded);
				if (expanded != null)
					broadcastExpanded(expanded);
				// The save runs on this same worker thread, so the next queued intent waits until
				// it ends.
				if (saveAfterExpanding)
					savePlaylist(expanded, filename);
			}
			else 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if it is null, savePlaylist reports
            // ERROR_SAVING.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand
		}
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Takes effect at once for the job running on the worker thread. The cancel intent
				// is still queued by super and is ignored in onHandleIntent.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}	
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null for a cancelled, failed, missing, unreadable or stale file. The last three also
	 * store NOT_FOUND, ERROR_LOADING or STALE, while a cancel or failure reported by the loader
	 * itself leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist p = null;
		// Stored in the field before reading starts, so a CANCEL handled on the main thread can
		// mark this loader while it works.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the read itself does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					p = null;
				}
				else
				{
					// a cached playlist older than maxAge is stale; maxAge <= 0 disables the check
					long age = now  - loader.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge and
					// the playlist is STALE. A negative age, meaning a timestamp in the future, is
					// also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) 
					{
						setStatus(PlaylistStatus.STALE);
						p = null;
					}
					else
					{
						// Only this path stores FRESH and tells AudioService.
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);

					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first;
				// a missing file thus reports NOT_FOUND rather than ERROR_LOADING.
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				p = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else p = null;
		return p;
	}
	/**
	 * Writes p to the file through a PlaylistLoader built around it and reports SAVED or
	 * ERROR_SAVING by status and broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) 
	{

		// A null playlist or a null or empty file name fails before any writing; the error
		// broadcast carries the name only when it is not null.
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;			
		}
		// SAVING is stored again because the EXPAND path arrives here with EXPANDED as the status.
		setStatus(PlaylistStatus.SAVING);
		// This replaces any loader left from a load; onDestroy relies on the SAVING status to tell
		// them apart.
		loader = new Playlist.PlaylistLoader(p);
		try
		{
			if (loader != null)
				loader.save(this, filename);
			else return; // nothing saved!
			// Reached only when save returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Ignores a null playlist; onHandleIntent only calls it with a non-null one.
	 */
	private void broadcastLoaded(String filename, Playlist p)
	{
		if (p != null)
		{
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_LOADED);
			i.addCategory(CATEGORY_DEFAULT);
			// The playlist is stored before the broadcast, so receivers calling getCurrentPlaylist
			// get this playlist.
			loadedPlaylist = p;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	/**
	 * The status extra holds the enum name, such as STALE or NOT_FOUND, which
	 * PlaylistStatus.valueOf turns back into the constant.
	 */
	private void broadcastNotLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	/**
	 * Like broadcastLoaded, this makes p current before sending; callers pass only a non-null
	 * playlist.
	 */
	private void broadcastExpanded(Playlist p)
	{
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_EXPANDED);
		i.addCategory(CATEGORY_DEFAULT);
		loadedPlaylist = p;
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
	}
	/**
	 * Used for every failure and cancel; the status extra tells which, and the file name and id
	 * extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(Audioplayer_1613138807_3bdcef877a_PlaylistManager.ACTION_ERROR);
		i.addCategory(Audioplayer_1613138807_3bdcef877a_PlaylistManager.CATEGORY_DEFAULT);
		i.putExtra(Audioplayer_1613138807_3bdcef877a_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(Audioplayer_1613138807_3bdcef877a_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(Audioplayer_1613138807_3bdcef877a_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	/**
	 * Returns null until a LOAD, EXPAND or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	/**
	 * Lets other code install a playlist for a later EXPAND or SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		loadedPlaylist = p;
	}
	/**
	 * These read the stored status rather than the field, so no service instance is needed.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus s = readStatus(c);
		// EXPANDING also counts as loading.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus s = readStatus(c);
		// EXPANDING also counts as saving, since an expand can end with a save.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	/**
	 * Actions of the intents this service accepts.
	 */
	private static final String ACTION_LOAD = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys used both in requests and in outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS";  
	private static final String EXTRA_FILES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldanor.bhojpurigana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Actions of the local broadcasts sent for each outcome.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager.broadcast.ERROR";

	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
	/**
	 * In this class only KEY_STATUS is written to this preferences file.
	 */
	private static final String SHARED_PREFS_NAME = "com.zaldanor.bhojpurigana.Audioplayer_1613138807_3bdcef877a.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
}
