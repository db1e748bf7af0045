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
 * PlaylistManager manages background tasks for manipulating playlists, including loading, expanding, and saving
 * playlists.
 *
 */
public class Audioplayer_1604956773_34da027358_PlaylistManager extends IntentService {

    /** The playlist io. */
    private volatile Playlist.PlaylistLoader playlistIo;

    /** The expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** The status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The cancelled. */
    private volatile boolean cancelled;

    /** The broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** The loaded playlist. */
    private static Playlist loadedPlaylist;

    /** The Constant ACTION_PREFIX. */
    private static final String ACTION_PREFIX = "com.zaldanor.bhojpurigana.Audioplayer_1604956773_34da027358.PlaylistManager.";

    /** Prefix of the extras sent with actions and broadcasts. */
    private static final String EXTRA_PREFIX = "com.zaldanor.bhojpurigana.PlaylistManager.";

    /** Name of the shared preferences holding the status. */
    private static final String PREFERENCES_NAME = "com.zaldanor.bhojpurigana.Audioplayer_1604956773_34da027358.PlaylistManager";

    /** The action: load the playlist. */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** The action: expand the playlist. */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** The action: save the playlist. */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** The action: cancel. */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast when the playlist is loaded.
     *
     * The playlist's unique ID is attached as EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Broadcast when the playlist could not be loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast when the playlist is expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast when the playlist is saved.
     *
     * The filename is attached as EXTRA_FILENAME.
     */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Broadcast when an error is encountered. */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras sent with actions

    /**
     * Filename.
     *
     * Attached to ACTION_LOAD and ACTION_SAVE intents
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Resource ID of the filenames array.
     *
     * Attached to ACTION_EXPAND intents.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Resource ID of the titles array.
     *
     * Attached to ACTION_EXPAND intents.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Resource ID of the descriptions array.
     *
     * Attached to ACTION_EXPAND intents.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the track types array.
     *
     * Attached to ACTION_EXPAND intents.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * If a playlist is cached to disk, then it should only be used if it is recent enough to give a good user
     * experience. Cached playlists that are too old may have lost freshness (i.e. may have become inaccurate or even
     * invalid). Attached to ACTION_LOAD intents. Default to 1 day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** The Constant EXTRA_SAVE_AFTER_EXPANDING. */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** The Constant KEY_STATUS. */
    private static final String KEY_STATUS = "STATUS";

    // Extras received with broadcasts

    /** The Constant EXTRA_STATUS. */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** The Constant EXTRA_PLAYLIST_ID. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Instantiates a new playlist manager.
     */
    public Audioplayer_1604956773_34da027358_PlaylistManager() {
        // The name labels the single worker thread; IntentService hands intents to onHandleIntent
        // one at a time on that thread, in arrival order.
        super("Audioplayer_1604956773_34da027358_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist as a background task.
     *
     * @param context the context
     * @param resFilename the filename of the local resource to load
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String resFilename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1604956773_34da027358_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, resFilename);
        // Zero turns the freshness check off. Without this extra, onHandleIntent falls back to one
        // day, 86,400,000 ms.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No freshness check.

        return result;
    }

    /**
     * Loads a playlist.
     *
     * @param resFilename the filename of the local resource to load
     * @param maxAgeMillis the number of milliseconds after which a locally cached copy of a playlist should be
     *            considered too stale to be useful
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String resFilename, long maxAgeMillis) {
        Playlist result = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo == null) {
            return result;
        }

        try {
            // The time is taken before loading, so a slow load does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistIo.load(this, resFilename);
            if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                // The task was cancelled or aborted; no playlist is returned.
            } else {
                // The playlist was loaded; check whether it is fresh enough.
                boolean playlistFreshenessOkay = true;

                // Are we checking the freshness of the playlist?
                if (maxAgeMillis > 0) {
                    // Calculate and check the age of the data set.
                    long ageMillis = now - playlistIo.timestamp;
                    // A negative age means the timestamp is later than now, and that counts as
                    // stale too. With a one-day limit, a timestamp 90,000,000 ms old is stale.
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        playlistFreshenessOkay = false;
                    }
                }

                if (playlistFreshenessOkay) {
                    // Only a fresh playlist is returned. A stale one gives null, and the caller
                    // broadcasts NOT_LOADED with status STALE.
                    result = playlistIo.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Send the Playlist object to the foreground service.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of IOException, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Gets the saved status of the PlaylistManager.
     *
     * @param contextWrapper the context wrapper
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This reads the same file and key that saveStatus writes, so other components can query
        // the status without a service instance.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                String playlistStatusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // Status names are persisted. Renaming a PlaylistStatus constant makes valueOf
                // throw IllegalArgumentException for a value written before.
                result = PlaylistStatus.valueOf(playlistStatusName);
            }
        }

        return result;
    }

    /**
     * Gets the action prefix.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the loaded playlist.
     *
     * <p>
     * This is an external way to inject a Playlist instance.
     *
     * @param playlist the loaded playlist to use
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // The field is static, so the playlist is shared by every caller in the process and
        // outlives any one service instance.
        loadedPlaylist = playlist;
    }

    /**
     * Save playlist to disk.
     *
     * @param playlist the playlist
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename all end the same way:
        // ERROR_SAVING and an error broadcast. Nothing is written.
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if (filename == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if ("".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // onDestroy checks for SAVING and leaves the loader running, so this must be set before
        // the save starts.
        setStatus(PlaylistStatus.SAVING);

        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo == null) {
            return;
        }

        // Save file within this thread.
        try {
            // The save runs on the worker thread, so the next queued intent waits until it
            // finishes.
            playlistIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Sets the status.
     *
     * @param playlistStatus the new status
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // Every change goes to disk with commit(), which writes synchronously, so readStatus
        // elsewhere sees the new value at once.
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Broadcast that the playlist has been saved to disk.
     *
     * @param filename the filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        // broadcastManager is set in onCreate, which runs before any intent is handled. Local
        // broadcasts reach only receivers in this process.
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Save the status of the PlaylistManager.
     *
     * @param key the key for the preference.
     * @param status the status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Broadcast that an error has occured.
     *
     * Add the filename or playlist ID as extras, one at a time.
     *
     * @param filename the filename
     * @param playlistId the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // This sends the status field as it is now, so callers set the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This is an external way to retrieve the loaded playlist.
     *
     * @return the loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Indicates if the playlist is expanding.
     *
     * @param contextWrapper the context wrapper
     * @return true if the playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, not a live service. The value stays as last
        // written until some action sets it again.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is loading or expanding.
     *
     * @param contextWrapper the context wrapper
     * @return true, if the playlist is in the process of loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Is saving or expanding.
     *
     * @param contextWrapper the context wrapper
     * @return true, if the playlist is in the process of saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Stop getting data from the playlist source.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null) {
                if (playlistIo.isLoading() || playlistIo.isSaving()) {
                    // The loader is stopped by setting its state. load() and the checks after it
                    // read that state through isCancelled().
                    playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // Stop expanding the playlist.
        if (expander != null) {
            if (expander.isRunning()) {
                expander.cancel();
            } else if (expander.isPending()) {
                expander.cancel();
            }
        }

        // super.onDestroy stops the IntentService worker, so the cancel signals are sent before
        // it.
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so every load request passes through
            // LOADING, even one rejected at once.
            setStatus(PlaylistStatus.LOADING);

            String resFilename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (resFilename == null) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(resFilename, null);
                return;
            }

            if ("".equals(resFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(resFilename, null);
                return;
            }

            Playlist playlist = loadPlaylist(resFilename, maxAgeMillis);

            // Cancellation can come from three places: the flag set in onStartCommand, the loader
            // state, or the expander. If any one is set, CANCELLED_LOADING replaces the status
            // that loadPlaylist set.
            if (!cancelled && (playlistIo == null || !playlistIo.isCancelled())
                    && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is set before the broadcast, so a receiver that
                        // calls getLoadedPlaylist gets this one.
                        loadedPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, resFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // This is the status that loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING if the loader ended with no exception and no
                    // playlist.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, resFilename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(resFilename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a playlist from an earlier load or from setLoadedPlaylist. Without
            // one, the result is ERROR_EXPANDING.
            Playlist playlist = getLoadedPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // All four IDs default to 0, which is not a valid resource. getStringArray then throws
            // Resources.NotFoundException, so senders must supply every array.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off here. A null filename gets through this check,
            // and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Note: A request to cancel may be made in between the execution of each
            // line of code within the following conditional statement.
            Playlist expandedPlaylist = null;
            // The flag is read only once, before expanding. A cancel that arrives during build()
            // is caught by the expander check below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources r = getResources();
                if (r != null) {
                    // The expander is kept in a field so that onStartCommand and onDestroy, on the
                    // main thread, can cancel it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {

                        String[] filenames = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        expander.artist = playlist.artist;
                        expander.artwork = playlist.artwork;
                        expander.album = playlist.album;
                        expander.genre = playlist.genre;
                        expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (expander != null) {
                // A cancelled expansion returns before loadedPlaylist is touched, so the last
                // loaded playlist stays current.
                if (expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Send the Playlist object to the foreground service.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the loaded one before the broadcast and
                    // before any save.
                    loadedPlaylist = expandedPlaylist;

                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // to SAVING, then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, but only after its checks pass. Setting it here
            // marks the request as soon as it starts.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getLoadedPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives. A cancel takes effect
            // while an earlier request is still running, instead of waiting in the queue behind
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() has no start ID, so it asks the service to stop whatever else is
                // queued.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued. When it reaches onHandleIntent, it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
