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
 * This class supports the loading and saving of a Playlist to and from
 * Internal Storage, using a worker thread that performs all of its
 * tasks sequentially. It notifies any interested parties when playlist
 * loading, saving, and expanding (see below) have completed, using broadcasts.
 *
 * EXPAND builds a new playlist from the current one and string array resources,
 * followed by a save if the "SAVE_AFTER_EXPANDING" extra is set to true.
 */
public class Audioplayer_1604893465_50166ff600_PlaylistManager extends IntentService {

    /**
     * Action names use this longer prefix and extra keys use the shorter one below, so senders and
     * receivers must use these exact constants.
     */
    private static final String PACKAGE_PREFIX = "com.zaldanor.bhojpurigana.Audioplayer_1604893465_50166ff600.PlaylistManager.";
    private static final String EXTRA_PACKAGE_PREFIX = "com.zaldanor.bhojpurigana.PlaylistManager.";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PACKAGE_PREFIX = PACKAGE_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_ERROR = BROADCAST_PACKAGE_PREFIX + "ERROR";

    /**
     * SharedPreferences file name. saveStatusToPrefs and readStatus must both use it, or readers
     * only ever see UNKNOWN.
     */
    private static final String STATUS_STORE = "com.zaldanor.bhojpurigana.Audioplayer_1604893465_50166ff600.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so the last loaded or expanded playlist stays reachable through getCurrentPlaylist
     * after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set in onCreate()
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The same field holds the saving loader (see savePlaylist), which is why onDestroy checks for
     * SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel intent and read by the worker between steps.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1604893465_50166ff600_PlaylistManager() {
        super(Audioplayer_1604893465_50166ff600_PlaylistManager.class.getSimpleName());
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Prepares an Intent to load a playlist file for Audioplayer. The
     * maximum age of playlist files to load is set to zero (i.e.
     * playlist files can be of any age).
     *
     * @param context The Context to be used.
     * @param filename The playlist file to load.
     * @return Returns the created Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604893465_50166ff600_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. Leaving this extra out gives the 24-hour
        // default instead: 24*60*60*1000 = 86,400,000 ms, which fits in an int.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * onCreate() override for the PlaylistManager service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy() override for the PlaylistManager service.
     */
    @Override
    public void onDestroy() {
        // Skipped while saving, so destroying the service does not mark a loader that is in the
        // middle of a save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle an Intent sent to the PlaylistManager service.
     *
     * @param intent The Intent to be handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // Loading a playlist.

            if (ACTION_LOAD.equals(action)) {

                // Let interested entities know that we are loading a playlist.

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the maximum age of the playlist file to load.

                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails before any loader is created. With a null name the
                // error broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Loading was cancelled.

                if (cancelRequested || (loader != null) && loader.isCancelled() || (expander != null) &&
                        expander.isCancelled()) {
                    // Checked after loadPlaylist returns, so a cancelled load reports ERROR with
                    // CANCELLED_LOADING rather than NOT_LOADED, and currentPlaylist is left
                    // unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Either broadcast that the playlist has been successfully loaded, or that
                // the attempt failed.

                if (playlist == null) {
                    // This covers STALE, NOT_FOUND and ERROR_LOADING, all set inside loadPlaylist;
                    // the status name tells receivers which one happened.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful load.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }

                // Expanding the current playlist.

            } else if (ACTION_EXPAND.equals(action)) {

                // Set the PlaylistStatus to Expanding.

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // Local snapshot of the static field, so a setCurrentPlaylist call during
                // expansion does not change the playlist being expanded.
                Playlist currPlaylist = currentPlaylist;

                // All four IDs must be supplied. A missing one stays 0, and getStringArray then
                // throws Resources.NotFoundException.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, so savePlaylist later rejects it with
                // ERROR_SAVING after the EXPANDED broadcast.
                final boolean saveAfterExpanding = !"".equals
                        (filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured so the cancel and error broadcasts below can name the playlist that was
                // being expanded.
                playlistId = currPlaylist.id;

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;

                } else if (currPlaylist != null) {

                    // Get an android.content.res.Resources object. This object
                    // is needed to read the string arrays.

                    Resources res = getResources();
                    if (res != null) {

                        // Stored in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        this.expander = new Playlist.PlaylistExpander
                                (currPlaylist.id, currPlaylist.name);
                        if (this.expander != null) {

                            String[] files = res.getStringArray(filesResID);
                            String [] titles = res.getStringArray(titlesResID);

                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);

                            // Establish the defaults for creating the new AudioItem objects.

                            expander.artist = currPlaylist.artist;
                            expander.album = currPlaylist.album;
                            expander.genre = currPlaylist.genre;
                            expander.artwork = currPlaylist.artwork;

                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // If the user has cancelled while expanding, then broadcast this event.

                if ((this.expander != null) && this.expander.isCancelled()) {
                    // Checked before the success branch, so a cancelled expansion never replaces
                    // currentPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // If the Playlist could not be expanded, then broadcast an error.
                // Otherwise, broadcast that the playlist was expanded. Saving errors
                // are broadcast from within savePlaylist().

                if (playlist != null) {
                    // AudioService is handed the expanded playlist before currentPlaylist switches
                    // to it.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the AudioService know that this playlist has been expanded.

                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs only after EXPANDED has been broadcast, so the status then moves
                    // on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                // Save the currently loaded playlist.

            } else if (ACTION_SAVE.equals(action)) {

                // Let interested entities know that we are saving a playlist.
                setStatus(PlaylistStatus.SAVING);

                // If no playlist is loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand().
            }
        }
    }

    /**
     * Handles cancel requests right away, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
               // onStartCommand runs before the intent is queued, so these flags reach the worker
               // while an earlier load or expand is still running.
               cancelRequested = true;
               if(loader != null) {
                   loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
               }
               if(expander != null) {
                   expander.cancel();
               }
               stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; when it reaches onHandleIntent it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the specified Playlist.
     *
     * @param playlist The Playlist to be saved.
     * @param filename The name of the Playlist file to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving reuses the loader field, so a cancel request also marks this save's loader as
        // cancelled.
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
            broadcastError(filename, null);
        }
    }

    /**
     * Set the current PlaylistStatus and store it in the SharedPreferences.
     *
     * @param status The PlaylistStatus to be stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is stored as well as kept in memory, so readStatus callers can query it
        // without a reference to the service.
        saveStatusToPrefs(KEY_STATUS, status);
    }

    /**
     * Load the specified playlist file into memory.
     *
     * @param filename The name of the file containing the playlist.
     * @param maxAgeMillisecs The maximum age of the file, or zero or less if any age is accepted.
     * @return If the playlist is loaded successfully, then the method returns a
     * Playlist object representing the playlist which was loaded. Otherwise null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null; // default returned

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before loading, so the time spent reading the file is not counted toward its
            // age.
            long nowMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // Get the number of milliseconds that have transpired since this file was last modified.
            // A negative value (e.g. after the clock was set back) counts as too old.

            long ageMillisecs = nowMillisecs - loader.timestamp;

            // Only accept the loaded playlist if it's not too old.

            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                // Example: with the default 86,400,000 ms limit, a file modified 25 hours earlier
                // is 90,000,000 ms old and is rejected.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }

        } catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch: FileNotFoundException is a subclass, and
            // the reverse order does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Read the current PlaylistStatus from SharedPreferences storage.
     *
     * @param context A Context object.
     * @return Returns the current PlaylistStatus from SharedPreferences storage. If this
     * object cannot be found in SharedPreferences storage, then PlaylistStatus.UNKNOWN is returned.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no current
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Store the specified PlaylistStatus enum value in the SharedPreferences object.
     *
     * @param key   The key by which this value is stored in the SharedPreferences object.
     * @param value The PlaylistStatus enum value.
     */
    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast to any registered BroadcastReceivers the fact that a new playlist has been saved
     * to the file system.
     *
     * @param filename The name of the file in which the playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast to any registered BroadcastReceivers the fact that an error condition occurred.
     *
     * @param filename   The name of the file that was loaded or saved.
     * @param playlistId The ID of the playlist that could not be expanded.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set just before, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist A playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604893465_50166ff600_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Get the current PlaylistStatus from a preferences store. This enables
     * callers to query easily whether a playlist is being expanded.
     *
     * @param context A context object.
     * @return A boolean value that indicates whether a playlist expansion
     * is currently taking place.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last stored status, which persists across service instances.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the current PlaylistStatus from a preferences store. This enables
     * callers to query easily whether a playlist loading or expanding operation
     * is currently taking place.
     *
     * @param context A context object.
     * @return A boolean value that indicates whether a playlist is currently
     * being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the current PlaylistStatus from a preferences store. This enables
     * callers to query easily whether a saving or expanding operation
     * is currently taking place.
     *
     * @param context A context object.
     * @return A boolean value that indicates whether a playlist is currently
     * being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
