/*
 * Loads, expands and saves a playlist on an IntentService worker thread, saving each step's status
 * to shared preferences and reporting results through local broadcasts. onHandleIntent dispatches
 * on the intent action: load reads a file through Playlist.PlaylistLoader and checks its age,
 * expand builds a larger playlist from string-array resources through Playlist.PlaylistExpander,
 * and save writes the current playlist. The static currentPlaylist is the state these steps share;
 * expand and save need it to be set already. Cancel intents are caught in onStartCommand on the
 * main thread, so they can flag the loader and expander while a job runs, and the volatile fields
 * carry those flags between threads.
 */
package com.zaldanor.bhojpurigana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Holds the same value setStatus writes to preferences; broadcastError and the not-loaded
     * broadcast read it, so they report the most recent status.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by every load and save; onStartCommand and onDestroy read it from the main thread
     * to mark a running job cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so every later load or expand
     * handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances; a successful load or expand assigns it, and other classes can
     * replace it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_STATUS = "com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * createLoadIntent always puts 0 here; an intent without this extra gets a one-day limit in
     * onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String PLAYLIST_PREFERENCES_FILE_NAME = "com.zaldanor.bhojpurigana.Audioplayer_1604267422_33f43853ed.PlaylistManager";

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String EXTRA_FILES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldanor.bhojpurigana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; the long literals keep the product in long arithmetic.
     */
    private static final long cMILLISECS_IN_1_DAY = 24l * 60l * 60l * 1000l;

    private static final String KEY_STATUS = "STATUS";

    /**
     * A constructor is required, and must call the super()
     * constructor with a name for the worker thread
     */
    public PlaylistManager() {

        super("Audioplayer_1604267422_33f43853ed_PlaylistManager");
        // This value is held only in the field; preferences keep their old status until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The intent names this class explicitly, so starting the service with it reaches the
     * ACTION_LOAD branch of onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = never stale
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file passed
     * the age check; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the LOADING status the caller set when the loader failed or was cancelled without an
     * exception.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadMillisecs = System.currentTimeMillis();
                loader.load(PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp two days earlier with a one-day limit gives an age of
                    // about 172,800,000, which exceeds 86,400,000, so the file is STALE.
                    long ageMillisecs = loadMillisecs - loader.timestamp;

                    // A limit of 0 or less turns the check off; a negative age, meaning a
                    // timestamp later than now, also counts as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // assigns currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status saved by setStatus, so any component can check progress without a service
     * instance; it returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusStr = null;

        SharedPreferences settings = context.getSharedPreferences(PlaylistManager.PLAYLIST_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            statusStr = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.zaldanor.bhojpurigana.Audioplayer_1604267422_33f43853ed.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the loader and ends in ERROR_SAVING plus
     * an error broadcast; a successful save ends in SAVED plus a saved broadcast that carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            try {
                if (loader != null) {
                    loader.save(PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updating the field and the preference together keeps broadcasts from this instance and
     * loadStatus readers elsewhere in agreement.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a loadStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The extras carry the current status name so receivers can tell which step failed; filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check to see if the PlaylistManager is expanding the items of the current
     * playlist.
     *
     * @return Whether or not an expansion is taking place.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check to see if a playlist is being loaded or expanded.
     *
     * @return Whether or not a loading is taking place.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);

        // Reports EXPANDING as loading too, so callers treat expansion as load activity.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check to see if a playlist is being saved or expanded.
     *
     * @return Whether or not a saving is taking place.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);

        // EXPANDING also counts as saving here, which fits an expand that can end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers depend on this manager; the service lifecycle runs onCreate before
        // any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so it is not cut off during teardown; a load
        // or a save started after status changed can still be flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Only an expander that is running or pending is cancelled; a finished one is left as it
        // is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Sets LOADING first, so isLoading reports true for the whole load, including the
                // argument check.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (86,400,000 ms) when the intent has no age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, cMILLISECS_IN_1_DAY);

                boolean error = false;
                if (filename == null || "".equals(filename)) {
                    error = true;
                }

                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, so a cancelled load is
                    // reported as CANCELLED_LOADING even if a playlist came back, and
                    // currentPlaylist is left unchanged; an expander cancelled by an earlier job
                    // also sends this branch.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader stopped without one of those.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    } else if (playlist != null) {
                        // Send a notification the playlist has been loaded.
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean error = false;
                Playlist playlist = null;
                String playlistId = null;

                // Expansion builds on the current playlist; without one, the final else branch
                // reports ERROR_EXPANDING with a null playlist id.
                Playlist origPlaylist = getCurrentPlaylist();
                if (origPlaylist != null) {
                    playlistId = origPlaylist.id;

                    // A missing extra leaves 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which this method does not catch.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty; a
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist == null) {
                        error = true;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            error = true;
                        } else {
                            // Stored in the field before addTracks and build run, so a cancel
                            // intent on the main thread can reach this expander mid-build.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (expander == null) {
                                error = true;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The artist, album, genre and artwork are
                                // carried over from the original playlist.
                                expander.artist = origPlaylist.artist;
                                expander.album = origPlaylist.album;
                                expander.genre = origPlaylist.genre;
                                expander.artwork = origPlaylist.artwork;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancelled expansion never replaces currentPlaylist
                    // or starts a save.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        error = true;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // switched to it.
                        AudioService.onPlaylistExpanded(playlist);
                        // Send a notification the playlist has been expanded.
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Switched before the broadcast so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        // Status then moves from EXPANDED to SAVING, and on to SAVED or
                        // ERROR_SAVING, each step stored through setStatus.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    // This also covers a build that returned null without being cancelled.
                    if (error) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    error = true;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING
                // and broadcasts the filename.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null ? intent.getAction() : null);

        // IntentService queues intents and handles them one at a time, so a cancel handled in
        // onHandleIntent would only arrive after the running job ended; catching it here lets it
        // flag the loader and expander at once.
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
