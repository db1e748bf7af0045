/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records a PlaylistStatus, which
 * setStatus keeps in a field and also commits to private SharedPreferences, so the static
 * getStatus helpers can read progress from any ContextWrapper. Loading sets the shared static
 * currentPlaylist through the loaded broadcast. Expanding builds a new playlist from
 * currentPlaylist plus string-array resources, and saving writes currentPlaylist, so both need a
 * playlist set first by a load, an expand or setCurrentPlaylist. Cancellation skips the queue:
 * onStartCommand raises a flag and marks the active loader or expander cancelled on the main
 * thread.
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
 * An {@link IntentService} subclass for handling asynchronous Playlist task requests in
 * an IntentService. Includes methods to load, save, expand playlists, and to
 * cancel playlist tasks.
 */
public class Audioplayer_1615795418_3613f32c4c_PlaylistManager extends IntentService {
      /**
       * Ends with a dot so every name built from it is dotted; for example ACTION_LOAD becomes
       * "com.zaldanor.bhojpurigana.Audioplayer_1615795418_3613f32c4c.PlaylistManager.action.LOAD".
       */
      private static final String PACKAGE_NAME = "com.zaldanor.bhojpurigana.";
      /**
       * TAG is joined into the action, broadcast and preference names, so changing it renames all
       * of them and leaves any status stored under the old preferences name unread.
       */
      private static final String TAG = "Audioplayer_1615795418_3613f32c4c.PlaylistManager";

      // IntentService actions
      private static final String ACTION_LOAD = PACKAGE_NAME + TAG + ".action.LOAD";
      private static final String ACTION_EXPAND = PACKAGE_NAME + TAG + ".action.EXPAND";
      private static final String ACTION_SAVE = PACKAGE_NAME + TAG + ".action.SAVE";
      private static final String ACTION_CANCEL = PACKAGE_NAME + TAG + ".action.CANCEL";

      // IntentService extras
      private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
      private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
      private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

      /**
       * EXTRA_FILENAME is used in requests and also in loaded, saved, not-loaded and error
       * broadcasts. The max age is read only for loads and the save flag only for expands.
       */
      private static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
      private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
      private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

      // IntentService broadcasts
      private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + TAG + ".broadcast.PLAYLIST_LOADED";
      private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + TAG + ".broadcast.PLAYLIST_NOT_LOADED";
      private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + TAG + ".broadcast.PLAYLIST_EXPANDED";
      private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + TAG + ".broadcast.PLAYLIST_SAVED";
      private static final String BROADCAST_ERROR = PACKAGE_NAME + TAG + ".broadcast.ERROR";

      // IntentService broadcast extras
      private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
      private static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";

      // Preference keys
      private static final String PREFERENCES_NAME = PACKAGE_NAME + TAG;
      private static final String KEY_STATUS = "STATUS";

      /**
       * Static, so it outlives each service instance. Expand and save requests read it; the loaded
       * and expanded broadcasts and setCurrentPlaylist replace it.
       */
      private static Playlist currentPlaylist;
      /**
       * These fields are volatile because onStartCommand and onDestroy run on the main thread
       * while onHandleIntent writes them on the worker thread.
       */
      private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

      /**
       * Set only by a cancel intent in onStartCommand; checked by the load and expand handlers.
       */
      private volatile boolean cancelled;
      /**
       * Holds the task in progress so the main thread can cancel it; loads and saves both reuse
       * this field.
       */
      private volatile Playlist.PlaylistLoader loader;
      private volatile Playlist.PlaylistExpander expander;

      private LocalBroadcastManager broadcastManager;

      /**
       * IntentService uses this name for its worker thread.
       */
      public Audioplayer_1615795418_3613f32c4c_PlaylistManager() {
            super("Audioplayer_1615795418_3613f32c4c_PlaylistManager");
      }

      /**
       * Create a new intent to asynchronously load a playlist from
       * a local file into memory.
       * @param context The context of the caller.
       * @param filename The name of the playlist file.
       */
      static Intent createLoadIntent(Context context, String filename) {
            // The age limit is 0, which turns off the staleness check in loadPlaylist; an intent
            // without this extra would get one day from onHandleIntent instead.
            Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615795418_3613f32c4c_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return intent;
      }

      private Playlist loadPlaylist(String filename, long maxAgeMillis) {
            Playlist playlist = null;
            loader = new Playlist.PlaylistLoader();
            if (loader != null) try {
                  // The clock is read before load, so the time spent loading is not counted in the
                  // elapsed age.
                  long systemTimeNow = System.currentTimeMillis();
                  loader.load(this, filename);
                  // If the loader reports cancelled or failed without throwing, no status is set
                  // here and null is returned, leaving the outcome to the caller's cancellation
                  // check.
                  if (! (loader.isCancelled() || loader.hasFailed())) {
                        long elapsedMillis = systemTimeNow - loader.timestamp;
                        // NOTE: maxAgeMillis == 0 means ignore age check
                        if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                              setStatus(PlaylistStatus.STALE);
                              return playlist;
                        } else {
                              playlist = loader.getPlaylist(this);
                              setStatus(PlaylistStatus.FRESH);
                              // AudioService gets the playlist here, before the caller sends the
                              // loaded broadcast.
                              AudioService.onPlaylistLoaded(playlist);
                        }
                  }
            } catch (FileNotFoundException ignore) {
                  // A missing file does not produce an error broadcast: playlist stays null, so
                  // the caller sends not-loaded carrying NOT_FOUND.
                  setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                  e.printStackTrace();
                  setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
      }

      /**
       * These checks read the committed preference rather than the field, so they work from any
       * component; they turn false once a task records a later status such as FRESH, EXPANDED or
       * SAVED.
       */
      static boolean isExpanding(ContextWrapper context) {
            return getStatus(context) == PlaylistStatus.EXPANDING;
      }

      static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      }

      static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      }

      /**
       * An absent key yields UNKNOWN.
       */
      static PlaylistStatus getStatus(ContextWrapper context) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
                  status = PlaylistStatus.valueOf(sharedPreferences.getString(Audioplayer_1615795418_3613f32c4c_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
            return status;
      }

      static Playlist getCurrentPlaylist() {
            return currentPlaylist;
      }

      /**
       * The field is set first because broadcastError and broadcastPlaylistNotLoaded read it for
       * EXTRA_STATUS; the preference copy serves the static getters.
       */
      private void setStatus(PlaylistStatus status) {
            this.status = status;
            saveStatus(KEY_STATUS, status);
      }

      /**
       * Every action and broadcast name starts with this string, including its trailing dot.
       */
      public static String getPrefix() {
            return PACKAGE_NAME + TAG + ".";
      }

      /**
       * commit() writes synchronously, so the status is stored before the caller's next step.
       */
      private void saveStatus(String key, PlaylistStatus value) {
            SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            if (sharedPreferences != null) {
                  SharedPreferences.Editor editor = sharedPreferences.edit();
                  if (editor != null)  {
                        editor.putString(key, value.name());
                        editor.commit();
                  }
            }
      }

      static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
      }

      /**
       * Also replaces currentPlaylist so later expand or save requests work on the loaded
       * playlist; playlist must be non-null because its id is read.
       */
      private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
      }

      /**
       * Replaces currentPlaylist with the expanded one, so a following save writes the expanded
       * tracks.
       */
      private void broadcastPlaylistExpanded(Playlist playlist) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
      }

      private void broadcastPlaylistSaved(String filename) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
      }

      /**
       * Filename and id are added only when non-null, so receivers must allow either to be absent.
       */
      private void broadcastError(String filename, String playlistId) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_ERROR);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                  localIntent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                  localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(localIntent);
      }

      private void broadcastPlaylistNotLoaded(String filename) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
      }

      /**
       * A null playlist or a null or empty filename gives ERROR_SAVING without touching storage.
       * Otherwise the playlist is wrapped in a loader kept in the field, where a cancel intent can
       * reach it.
       */
      private void savePlaylist(Playlist playlist, String filename) {
            if (playlist == null || filename == null || "".equals(filename)) {
                  setStatus(PlaylistStatus.ERROR_SAVING);
                  broadcastError(filename, null);
            } else {
                  setStatus(PlaylistStatus.SAVING);
                  loader = new Playlist.PlaylistLoader(playlist);
                  if (loader != null) try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                  } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                  }
            }
      }

      @Override
      public void onCreate() {
            super.onCreate();
            // IntentService calls onCreate before any onHandleIntent, so the manager exists before
            // the first broadcast.
            broadcastManager = LocalBroadcastManager.getInstance(this);
      }

      @Override
      public void onDestroy() {
            // A save in progress is left to finish; a load is marked cancelled by setting its
            // state directly, and a pending or running expander is cancelled.
            if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
                  loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null && (expander.isPending() || expander.isRunning()))
                  expander.cancel();
            super.onDestroy();
      }

      @Override
      protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                  final String action = intent.getAction();
                  if (ACTION_LOAD.equals(action)) {
                        Playlist playlist;
                        setStatus(PlaylistStatus.LOADING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // One day is the default when the extra is absent; createLoadIntent always
                        // passes 0.
                        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                        if (filename == null || "".equals(filename)) {
                              setStatus(PlaylistStatus.ERROR_LOADING);
                              broadcastError(filename, null);
                        } else {
                              playlist = loadPlaylist(filename, maxAgeMillis);
                              // Any of the three cancellation signals turns the result into
                              // CANCELLED_LOADING, even if a playlist was loaded.
                              if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                                    broadcastError(filename, null);
                              } else if (playlist != null)
                                    broadcastPlaylistLoaded(playlist, filename);
                              else
                                    broadcastPlaylistNotLoaded(filename);
                        }
                  } else if (ACTION_EXPAND.equals(action)) {
                        setStatus(PlaylistStatus.EXPANDING);
                        Playlist playlist = null;
                        // Captured once so the whole expansion uses one playlist even if
                        // currentPlaylist is replaced meanwhile.
                        Playlist originalPlaylist = currentPlaylist;
                        if (originalPlaylist == null) {
                              setStatus(PlaylistStatus.ERROR_EXPANDING);
                              broadcastError(null, null);
                        } else {
                              String originalPlaylistId = originalPlaylist.id;
                              // Array resources holding the files and their metadata
                              final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                              final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                              final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                              final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                              final String filename = intent.getStringExtra(EXTRA_FILENAME);
                              // A null filename passes the empty-string test, so with the flag set
                              // savePlaylist later receives null and reports ERROR_SAVING.
                              final boolean saveAfter = !"".equals(filename)
                                      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                              // Checked once before building; a cancel that arrives during the
                              // build is caught by the expander check below.
                              if (cancelled) {
                                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                    broadcastError(null, originalPlaylist.id);
                                    return;
                              } else {
                                    final Resources resources = originalPlaylist != null ? getResources() : null;
                                    if (resources != null) {
                                          // The new expander keeps the original id and name, and
                                          // is stored in the field so onStartCommand or onDestroy
                                          // can cancel it mid-build.
                                          expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                          if (expander != null) {
                                                final String[] filesArray = resources.getStringArray(filesResId);
                                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                                final Playlist.PlaylistExpander playlistExpander = expander;
                                                // Copying these keeps the original's artist, album,
                                                // genre and artwork on the expanded playlist.
                                                playlistExpander.artist = originalPlaylist.artist;
                                                playlistExpander.album = originalPlaylist.album;
                                                playlistExpander.genre = originalPlaylist.genre;
                                                playlistExpander.artwork = originalPlaylist.artwork;
                                                playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                          }
                                    }
                              }
                              // Cancellation during the build takes precedence over a built
                              // playlist.
                              if (expander != null && expander.isCancelled()) {
                                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                    broadcastError(null, originalPlaylistId);
                              } else {
                                    if (playlist != null) {
                                          setStatus(PlaylistStatus.EXPANDED);
                                          // AudioService receives the expanded playlist, as the
                                          // broadcast does.
                                          AudioService.onPlaylistExpanded(playlist);
                                          broadcastPlaylistExpanded(playlist);
                                          // Saves the expanded playlist, which the broadcast just
                                          // made currentPlaylist, under the request's filename.
                                          if (saveAfter) {
                                                savePlaylist(playlist, filename);
                                          }
                                    } else {
                                          setStatus(PlaylistStatus.ERROR_EXPANDING);
                                          broadcastError(null, originalPlaylistId);
                                    }
                              }
                        }
                  } else if (ACTION_SAVE.equals(action)) {
                        // savePlaylist sets the status again, to SAVING or to ERROR_SAVING for bad
                        // input.
                        setStatus(PlaylistStatus.SAVING);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(currentPlaylist, filename);
                  } else if (ACTION_CANCEL.equals(action)) {
                        // Ignore cancel command here (handled in onStartCommand)
                  }
            }
      }

      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                  final String action = intent.getAction();
                  // Cancel is handled here because IntentService runs intents one at a time;
                  // queued behind a long load, it would only reach onHandleIntent after that load
                  // finished.
                  if (ACTION_CANCEL.equals(action)) {
                        cancelled = true;
                        if (loader != null) {
                              loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                        }
                        if (expander != null) {
                              expander.cancel();
                        }
                        // Stopping the service leads to onDestroy; the handler still running on
                        // the worker sees the flags through its cancellation checks.
                        stopSelf();
                  }
            }
            // The superclass call still queues the cancel intent, and onHandleIntent then ignores
            // it.
            return super.onStartCommand(intent, flags, startId);
      }
}
