/*
 * Runs playlist jobs one at a time on the IntentService worker thread: a load reads a playlist
 * file through Playlist.PlaylistLoader, an expand builds a new playlist from four string-array
 * resources with Playlist.PlaylistExpander, and a save writes the shared playlist out. Outcomes go
 * out as local broadcasts, and successful loads and expansions are handed to AudioService. Each
 * step passes through setStatus, which keeps the status in a field and in shared preferences so
 * the static is* methods can read it from any ContextWrapper. The static loadedPlaylist links
 * jobs: expand and save use the last playlist loaded, expanded or set.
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
 * A Service that can asynchronously load, expand and save a playlist.
 */
public class Audioplayer_1604891420_3a86be8c89_PlaylistManager extends IntentService {

    /**
     * Kept in a field so broadcastError and the not-loaded broadcast can report it. setStatus also
     * persists it so the static readers see it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     * Volatile so the worker sees the change.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance. Later load, expand and save intents
     * all share it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread. Volatile so both threads see the same object.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest expansion. onStartCommand and onDestroy cancel it from the
     * main thread, and onHandleIntent checks isCancelled on it after a load as well as after an
     * expand.
     */
    private volatile Playlist.PlaylistExpander expander;
    /** Local broadcast manager */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates a PlaylistManager.
     */
    public Audioplayer_1604891420_3a86be8c89_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1604891420_3a86be8c89_PlaylistManager");
    }

    /**
     * Creates a new load Intent with standard action properties.
     *
     * @param context  the Context to which the Intent will be directed
     * @param filename the name of the playlist file being loaded
     * @return a new load Intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // The explicit component sends the Intent to this service only, and the action selects the
        // load branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604891420_3a86be8c89_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so a load started from this Intent is
        // never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @param filename the name of the playlist file to load
     * @param maxAge the maximum age of the playlist in milliseconds.  Zero means any age is OK.
     * @return the playlist if loaded successfully, null otherwise
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        Playlist result = null;
        // Each load makes a new loader and stores it in the shared field, so a cancel from
        // onStartCommand or onDestroy reaches the loader now running and not an older one.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                // load can throw FileNotFoundException or another IOException, and the catches
                // below turn these into statuses. A cancel arriving from the main thread during
                // the load shows up afterwards through isCancelled.
                loader.load(this, filename);

                // A cancelled or failed load leaves result null and the status unchanged (still
                // LOADING when called from onHandleIntent).
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // A maxAge of zero or less accepts any age. A timestamp in the future
                    // (negative age) counts as stale. Example: maxAge 86,400,000 and a file 25
                    // hours old give age 90,000,000, so the status is STALE and null is returned.
                    if ((0 < maxAge) && ((age < 0) || (age > maxAge))) {
                        // A stale playlist is never taken out of the loader, so this returns null
                        // and onHandleIntent leaves loadedPlaylist as it was.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only after FRESH has been stored.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one. FileNotFoundException is a
                // subclass of IOException, so in the other order this catch could never be reached
                // and the code would not compile. Nothing is broadcast here; onHandleIntent
                // reports NOT_FOUND in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other read failure is printed and stored as ERROR_LOADING. As with
                // NOT_FOUND, the caller reports it.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Loads the status of the PlaylistManager.
     *
     * @param context the Context
     * @return any saved status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file is private to the app and is the same one saveStatus writes, so this sees the
        // status last stored by any instance of the service, even one no longer running.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);

        // Without a stored status, UNKNOWN is returned.
        if ((null != preferences) && preferences.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets the prefix for PlaylistManager actions.
     *
     * @return the prefix for PlaylistManager actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the loaded playlist.
     *
     * @param playlist the playlist that will be returned by getLoadedPlaylist()
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the static playlist that ACTION_EXPAND and ACTION_SAVE work on, so a caller can
        // expand or save without loading a file first. Passing null makes a later expand fail with
        // ERROR_EXPANDING and a later save fail with ERROR_SAVING.
        loadedPlaylist = playlist;
    }

    /**
     * Saves a playlist to the specified path.
     * Fires {@link #BROADCAST_PLAYLIST_SAVED} local broadcast on success.
     * Fires {@link #BROADCAST_ERROR} local broadcast on failure.
     *
     * @param playlist the playlist to be saved
     * @param filename the name of the playlist file to save to
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        // A null or empty filename, or no playlist, fails without touching storage. broadcastError
        // then leaves a null filename out of the extras.
        if ((null == playlist) ||
                (null == filename) ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is stored before the write starts. That makes isSavingOrExpanding report true
            // for the whole write and makes onDestroy leave the loader alone.
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to save and replaces, in the shared field,
            // any loader left from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null != loader) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // sees the final status.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    // Any write failure is printed and stored as ERROR_SAVING. The error broadcast
                    // then carries the filename, which is known to be non-empty here.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets and persists the status of the PlaylistManager.
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is persisted so isLoading, isExpanding and isSavingOrExpanding can read it
        // without a reference to this service. The field must be set before any broadcast that
        // reports it.
        status = newStatus;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcasts that the playlist has been saved to the specified filename.
     * Sends local broadcast with action BROADCAST_PLAYLIST_SAVED
     * and extra EXTRA_FILENAME.
     *
     * @param filename the filename of the saved playlist
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcastError, this adds no status extra: the action alone reports success, and
        // the filename says which file was written.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the status of the PlaylistManager.
     *
     * @param key   the preference key
     * @param value the status
     */
    private void saveStatus(String key,
                            PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {
                // The status is stored as the enum constant's name, and readStatus turns it back
                // with valueOf. Renaming a PlaylistStatus constant therefore breaks reading a
                // value that was stored under the old name.
                editor.putString(key, value.name());
                // commit writes synchronously; the callers shown run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that there was an error.
     * Sends local broadcast with action BROADCAST_ERROR
     * and extras EXTRA_STATUS, EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     *
     * @param filename   the filename about which there is an error (if any)
     * @param playlistId the playlist ID about which there is an error (if any)
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this so the extra names the failure.
        intent.putExtra(EXTRA_STATUS, status.name());

        // A null filename or ID is left out of the extras entirely, so a receiver should treat a
        // missing extra as unknown.
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the loaded playlist.
     *
     * @return the loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Determines whether the PlaylistManager is expanding a playlist.
     *
     * @param context the Context used to determine the status
     * @return true if the PlaylistManager is expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the field, so it works with no running service.
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Determines whether the PlaylistManager is loading or expanding a playlist.
     *
     * @param context the Context used to determine the status
     * @return true if the PlaylistManager is loading or expanding a playlist, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Example: a stored EXPANDING gives true here and from isExpanding and
        // isSavingOrExpanding. A stored LOADING gives true only here. A stored SAVED gives false
        // from all three.
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Determines whether the PlaylistManager is saving or expanding a playlist.
     *
     * @param context the Context used to determine the status
     * @return true if the PlaylistManager is saving or expanding a playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Both SAVING and EXPANDING count here, while LOADING does not.
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so broadcaster is set before
        // every send.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running, so a save in progress is not
        // cancelled by destruction.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) {
                if (loader.isLoading() || loader.isSaving()) {
                    // Only a loader that is still loading or saving is marked cancelled, so a
                    // finished loader keeps its own state.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                // Likewise, only a pending or running expander is cancelled.
                expander.cancel();
            }
        }

        // super.onDestroy runs last, after the cancels, and it ends the IntentService worker
        // thread.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (null != intent) {
            // The action picks one of four branches. An unknown or missing action does nothing and
            // leaves the status as it was.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING. The error
                // broadcast carries an empty filename but omits a null one.
                if ((null != filename) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled ||
                            (null != loader) && loader.isCancelled() ||
                            (null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist changes only on a successful load; a failed load
                            // keeps the previous one.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the playlist's ID. They reach the playlist itself
                            // through getLoadedPlaylist, which was set just above.
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoading and isSavingOrExpanding both report true
                // until the expand branch stores its outcome.
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever was last loaded, expanded or passed to setLoadedPlaylist.
                // Without one it fails with ERROR_EXPANDING.
                Playlist playlistToExpand = loadedPlaylist;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final Playlist expandedPlaylist;
                // Captured before expansion so the error broadcasts can name the source playlist.
                final String playlistId = ((null != playlistToExpand) ? playlistToExpand.id : null);

                if (playlistToExpand != null) {
                    // A missing extra gives 0, which is never a valid resource ID, so
                    // getStringArray would throw.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean isSaveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel flagged before expansion starts returns at once, without reading
                    // resources, building an expander or saving.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if ((null != playlistToExpand)) {
                        Resources res = getResources();

                        if (null != res) {
                            // The new expander takes the source playlist's ID and name and
                            // replaces the shared field, so a cancel from the main thread reaches
                            // this expansion.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                            if (null != expander) {
                                // The four resource IDs from the intent are read as string arrays
                                // and passed to addTracks in this order: files, titles,
                                // descriptions, track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypesString = res.getStringArray(trackTypesResId);
                                // The expanded playlist gets the same artist, album, genre
                                // and artwork as the source.
                                expander.artist = playlistToExpand.artist;
                                expander.album = playlistToExpand.album;
                                expander.genre = playlistToExpand.genre;
                                expander.artwork = playlistToExpand.artwork;
                                // The source playlist stays in loadedPlaylist until the success
                                // branch below replaces it, so a failed or cancelled expansion
                                // leaves it in place.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesString).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancel during expand is checked first, so it reports CANCELLED_EXPANDING
                    // rather than a result.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        // EXPANDED is stored and AudioService is told before the expanded
                        // broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing loadedPlaylist means a later ACTION_SAVE writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            // As with a load, only the ID is broadcast, and receivers reach the
                            // expanded playlist through getLoadedPlaylist.
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Runs after the expanded broadcast. The status then moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (isSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when no resources or expander were available, or when the build
                        // gave no playlist. The source playlist's ID is still reported.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing was loaded or set to expand, so there is no ID to report and both
                    // extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here, and savePlaylist stores it again if the playlist and
                // filename pass its checks; otherwise savePlaylist stores ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared loaded playlist. If none was loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // IntentService queues intents one at a time, so a cancel reaching onHandleIntent would
        // only run after the current job. Handling it here on the main thread stops the running
        // loader or expander.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                // Setting the state directly makes isCancelled true for the worker. The worker
                // checks it in loadPlaylist and onHandleIntent once load returns.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (null != expander) {
                // The worker checks expander.isCancelled after addTracks and build return, so a
                // cancelled expansion reports CANCELLED_EXPANDING.
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running.
            stopSelf();
        }

        // Every intent, cancel included, is still queued; onHandleIntent does nothing for cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /** The prefix for PlaylistManager actions and broadcasts. */
    private static final String ACTION_PREFIX
            = "com.zaldanor.bhojpurigana.Audioplayer_1604891420_3a86be8c89.PlaylistManager.";
    /**
     * An Intent action that instructs the PlaylistManager
     * to load a playlist.
     * This action requires the EXTRA_FILENAME extra.
     */
    static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    /**
     * An Intent action that instructs the PlaylistManager
     * to save a playlist.
     * This action requires the EXTRA_FILENAME extra.
     */
    static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";
    /**
     * An Intent action that instructs the PlaylistManager
     * to expand a playlist.
     * This action requires the EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
     * EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID extras
     * and may take the EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING extras.
     */
    static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    /**
     * An Intent action that instructs the PlaylistManager
     * to cancel loading or expanding a playlist.
     */
    static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";
    /**
     * An extra that specifies the filename of the playlist used by a service.
     */
    static final String EXTRA_FILENAME
            = PlaylistManager.class.getName() + ".extra.FILENAME";

    /** An extra that specifies the ID of the playlist used by a service. */
    private static final String EXTRA_PLAYLIST_ID = PlaylistManager.class.getName() + ".extra.PLAYLIST_ID";

    /** An extra that specifies the status of the PlaylistManager. */
    private static final String EXTRA_STATUS = PlaylistManager.class.getName() + ".extra.STATUS";

    /** An extra that specifies the maximum age in milliseconds of a playlist loaded from storage. */
    private static final String EXTRA_MAX_AGE_MILLISECS = PlaylistManager.class.getName() + ".extra.MAX_AGE_MILLISECS";

    /** An extra that specifies a resource ID for the array of files for the songs in a playlist. */
    static final String EXTRA_FILES_RES_ID = PlaylistManager.class.getName() + ".extra.FILES_RES_ID";

    /** An extra that specifies a resource ID for the titles for the songs in a playlist. */
    static final String EXTRA_TITLES_RES_ID = PlaylistManager.class.getName() + ".extra.TITLES_RES_ID";

    /** An extra that specifies a resource ID for the descriptions for the songs in a playlist. */
    static final String EXTRA_DESCRIPTIONS_RES_ID = PlaylistManager.class.getName() + ".extra.DESCRIPTIONS_RES_ID";

    /** An extra that specifies a resource ID for the types of the tracks in a playlist. */
    static final String EXTRA_TRACK_TYPES_RES_ID = PlaylistManager.class.getName() + ".extra.TRACK_TYPES_RES_ID";

    /** An extra that specifies whether to save the playlist when expansion is complete. */
    static final String EXTRA_SAVE_AFTER_EXPANDING = PlaylistManager.class.getName() + ".extra.SAVE_AFTER_EXPANDING";

    /** A local broadcast indicating that a playlist has been loaded. */
    static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** A local broadcast indicating that a playlist could not be loaded. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** A local broadcast indicating that a playlist has been saved. */
    private static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** A local broadcast indicating that a playlist has been expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** A local broadcast indicating that an error has occurred. */
    private static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    /** The name of the shared preferences holding the status. */
    private static final String PREFERENCES_NAME
            = "com.zaldanor.bhojpurigana.Audioplayer_1604891420_3a86be8c89.PlaylistManager";

    /** The status for the PlaylistManager. */
    static final String STATUS = "STATUS";
}
