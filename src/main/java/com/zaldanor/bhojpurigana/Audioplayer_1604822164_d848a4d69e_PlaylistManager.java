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
 * Handles requests to load, expand and save playlists in the background.
 *
 */

public class Audioplayer_1604822164_d848a4d69e_PlaylistManager
  extends IntentService {
  // Name part of the action strings and the preferences name.
  private static final String      TAG = "Audioplayer_1604822164_d848a4d69e.PlaylistManager";
  // Intent actions.
  private static final String      ACTION_LOAD   = "com.zaldanor.bhojpurigana." + TAG + ".action.LOAD";
  private static final String      ACTION_EXPAND = "com.zaldanor.bhojpurigana." + TAG + ".action.EXPAND";
  private static final String      ACTION_SAVE   = "com.zaldanor.bhojpurigana." + TAG + ".action.SAVE";
  private static final String      ACTION_CANCEL = "com.zaldanor.bhojpurigana." + TAG + ".action.CANCEL";
  // Current status of this IntentService.
  private volatile PlaylistStatus  status        = PlaylistStatus.UNKNOWN;
  // Set when a CANCEL request arrives.
  private volatile boolean         cancelled;
  // Reference to PlaylistLoader (if active).
  private volatile Playlist.PlaylistLoader
                                   loader;
  // Reference to PlaylistExpander (if active).
  private volatile Playlist.PlaylistExpander
                                   expander;
  // Sends the local result broadcasts.
  private LocalBroadcastManager
                                   broadcaster;
  // Playlist shared with the rest of the app.
  private static Playlist          currentPlaylist;

  /**
   * The name given to super() names the worker thread. Each request runs there one at a time, so
   * LOAD, EXPAND and SAVE never overlap.
   */
  public Audioplayer_1604822164_d848a4d69e_PlaylistManager() {
    super("Audioplayer_1604822164_d848a4d69e_PlaylistManager");
  }

  /**
   * A max age of 0 means a load from this intent is never reported as STALE. A LOAD intent without
   * this extra falls back to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent launchManager = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1604822164_d848a4d69e_PlaylistManager.class);
    launchManager
        .putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check.
    launchManager
        .putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);
    return launchManager;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method uses broadcaster, so it must be set here, before any intent is
    // handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel a running loader unless a save is in progress.
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // Clean up any PlaylistExpander.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns the string to be prefixed to all Intent actions.
   *
   * @return The action prefix.
   */
  public static String getActionPrefix() {
    return "com.zaldanor.bhojpurigana."+TAG+".";
  }

  /**
   * Handles the LOAD, EXPAND and SAVE actions. CANCEL is handled by onStartCommand().
   *
   * @param intent Intent whose action is one of {ACTION_LOAD, ACTION_EXPAND,
   *               ACTION_SAVE, or ACTION_CANCEL}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Only this worker thread runs the code below. CANCEL arrives on the main thread through
    // onStartCommand, which is why the shared fields are volatile.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // A LOAD intent without the max-age extra rejects files older than a day.
        final String filename = intent.getStringExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME");
        final long maxAgeMillisecs = intent.getLongExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS",
          DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          // If the load fails, status is left as STALE, NOT_FOUND or ERROR_LOADING. If the loader
          // reports hasFailed without throwing, status stays LOADING. The not-loaded broadcast
          // carries that status name.
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // cancelled is only ever set, never cleared, for the life of this service instance.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // (filename, current-playlist-id)
            broadcastError(filename, null);
          } else if ((loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled())) {
            // Loader or expander was cancelled.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // (filename, current-playlist-id)
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            }
          } else {
            // Failed to load playlist.
            broadcastPlaylistNotLoaded(status.name(), filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          // Filename is missing or is "".
          // (filename, current-playlist-id)
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read the static field once so the whole expansion works on the same playlist.
        final Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist != null) {
          String currentPlaylistId = originalPlaylist.id;
          // Each res-id extra must name a string array. A missing extra gives 0, which is not a
          // valid resource id, and getStringArray then throws.
          int filesResId = intent.getIntExtra(
                  "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(
                  "com.zaldanor.bhojpurigana.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
                  "com.zaldanor.bhojpurigana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(
                 "com.zaldanor.bhojpurigana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(
          		"com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME");

          boolean saveAfterExpanding = false;
          // A null filename passes this test, because "".equals(null) is false. savePlaylist then
          // rejects it with ERROR_SAVING.
          if (!"".equals(filename)
              && intent.getBooleanExtra(
                  "com.zaldanor.bhojpurigana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false)) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          } else {
            if (originalPlaylist != null) {
              Resources resources = this.getResources();
              if (resources != null) {
                // Kept in a field so that CANCEL and onDestroy can cancel it from the main thread.
                expander = new Playlist.PlaylistExpander(
                    originalPlaylist.id,
                    originalPlaylist.name);
                if (expander != null) {
                  String[] files = resources.getStringArray(
                      filesResId);
                  String[] titles = resources.getStringArray(
                      titlesResId);
                  String[] descriptions = resources.getStringArray(
                      descriptionsResId);
                  String[] trackTypes = resources.getStringArray(
                      trackTypesResId);

                  expander.artist
                      = originalPlaylist.artist;
                  expander.album
                      = originalPlaylist.album;
                  expander.genre
                      = originalPlaylist.genre;
                  expander.artwork
                      = originalPlaylist.artwork;
                  expandedPlaylist = expander.addTracks(
                    files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // Checked before the result, so a cancelled expansion is reported as cancelled even if
          // build() returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, and runs before broadcastPlaylistExpanded replaces
            // currentPlaylist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              broadcastPlaylistExpanded(expandedPlaylist);
            }
            // Save the expanded playlist if requested.
            if (saveAfterExpanding) {
              // After this, status ends as SAVED or ERROR_SAVING, not EXPANDED.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // Failed to expand playlist (null filename, current-playlist-id).
            broadcastError(null, currentPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // No playlist to expand.
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            intent.getStringExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME"));
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled by onStartCommand().
      }
    }
  }

  /**
   * Handles CANCEL right away; every other Intent is queued for onHandleIntent().
   *
   * @param intent  The start Intent.
   * @param flags   Start flags.
   * @param startId Start id.
   * @return The result of IntentService.onStartCommand().
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is acted on here so it does not wait behind the request already running on the
      // worker thread.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // It's a CANCEL request.
        // Interrupt any loading playlist and cancel any expansion.
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // With no start id, this stops the service even while other requests are queued. Those
        // queued requests are not handled.
        stopSelf();
      }
    }

    // CANCEL is still queued like any other intent, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sets the current status of this IntentService.
   *
   * @param status
   */
  private void setStatus(PlaylistStatus status) {
    // The field serves onDestroy and the broadcasts. The stored copy serves readStatus callers
    // outside this service.
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * Saves the value of "status" in shared preferences.
   *
   * @param localKey
   * @param status
   */
  private void saveStatus(final String localKey, final PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(
      "com.zaldanor.bhojpurigana." + TAG
            , Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(localKey, status.name());
        // commit() writes before returning, so readStatus sees the new value once setStatus
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Reads the status of this IntentService from shared preferences.
   *
   * @param context
   * @return The stored status, or UNKNOWN if none is stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.zaldanor.bhojpurigana." + TAG
            , Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        // valueOf throws if the stored text is not a current constant name, for example after a
        // constant is renamed.
        returnStatus = PlaylistStatus.valueOf(
          preferences.getString("STATUS",
            PlaylistStatus.UNKNOWN.name()));
      }
    }
    return returnStatus;
  }

  /**
   * Returns true if this PlaylistManager is currently expanding.
   *
   * @param context
   * @return True if this PlaylistManager is currently expanding.
   */
  static boolean isExpanding(ContextWrapper context) {
    // The stored status outlives the service, so this reflects the last status written, not
    // whether the service is running.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if this PlaylistManager is currently loading or expanding.
   *
   * @param context
   * @return  If this PlaylistManager is currently loading or expanding.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if this PlaylistManager is currently saving or expanding.
   *
   * @param context
   * @return  If this PlaylistManager is currently saving or expanding.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Loads the playlist stored in filename. A playlist older than maxAgeMillisecs
   * (when that is above 0) is reported as STALE and not returned.
   *
   * @param filename
   * @param maxAgeMillisecs
   * @return Loaded playlist {null | Playlist}
   */
  private Playlist loadPlaylist(final String filename
                              , final long maxAgeMillisecs) {
	  PlaylistStatus loadStatus;

    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      try {
        // Getting current time in milliseconds
        long loadStartTime = System.currentTimeMillis();
        // Try to load existing playlist from filesystem.
        this.loader.load(this, filename);
        if (!this.loader.isCancelled()
          && !this.loader.hasFailed()) {
          // Age is measured from the time just before the load. Example: with a max of 86400000, a
          // file modified 25 h earlier has age 90000000 and is STALE. A negative age, from a
          // timestamp later than the start time, is also STALE.
          long age = loadStartTime - this.loader.timestamp;
          if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
            this.setStatus(PlaylistStatus.STALE);
            // Returns null with status STALE, and the LOAD handler then sends PLAYLIST_NOT_LOADED.
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          // This is the only place where "fresh" is set.
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist before broadcastPlaylistLoaded stores it as
          // currentPlaylist.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      } catch (FileNotFoundException fileNotFoundException) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first.
        loadStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioException) {
        ioException.printStackTrace();
        loadStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after one of the exceptions above.
      this.setStatus(loadStatus);
    }
    return playlist;
  }

  /**
   * Saves a playlist to the given file.
   *
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist and a null or empty filename are both rejected before any file is touched.
    if (playlist == null || filename == null
        || "".equals(filename)) {
      // Playlist or filename are missing.
      setStatus(PlaylistStatus.ERROR_SAVING);
      // (filename is optional, current-playlist-id)
      broadcastError(filename, null);
    } else {
      // While status is SAVING, onDestroy leaves the loader alone, so a running save is not
      // cancelled.
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader left from loading, so onDestroy and CANCEL now act on this saving
      // loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        // (filename is optional, current-playlist-id)
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Sends error information to receivers using a local broadcast.
   *
   * @param filename          {null | name-of-bad-file}
   * @param currentPlaylistId {null | current-playlist-id}
   */
  private void broadcastError(String filename, String currentPlaylistId) {
    Intent intent = new Intent();
    intent.setAction(
        getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status current when the broadcast is built, so callers set the status first.
    intent.putExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
    }
    if (currentPlaylistId != null) {
      intent.putExtra(
        "com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Stores the loaded playlist and broadcasts PLAYLIST_LOADED.
   *
   * @param filename Name of the loaded file.
   * @param playlist
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(
        getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Share the loaded playlist.
    currentPlaylist = playlist;
    intent.putExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Stores the expanded playlist and broadcasts PLAYLIST_EXPANDED.
   *
   * @param playlist
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Share the expanded playlist.
    currentPlaylist = playlist;
    intent.putExtra(
      "com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcasts PLAYLIST_NOT_LOADED.
   *
   * @param status   The name of the current status
   * @param filename {null | name-of-bad-file}
   */
  private void broadcastPlaylistNotLoaded(String status, String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS", status);
    // On the LOAD path this filename has already been checked as non-empty.
    intent.putExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcasts PLAYLIST_SAVED.
   *
   * @param filename
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(
        getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
          "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns the shared playlist.
   *
   * @return The shared playlist
   */
  static Playlist getCurrentPlaylist() {
    // The field is static, so it survives after this service stops and is shared by every caller
    // in the process.
    return currentPlaylist;
  }

  /**
   * Sets the shared playlist.
   *
   * @param currentPlaylist The playlist to share.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audioplayer_1604822164_d848a4d69e_PlaylistManager.currentPlaylist = currentPlaylist;
  }
}
