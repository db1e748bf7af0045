/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread.
 * onHandleIntent picks the job from the intent action and reports each outcome through local
 * broadcasts. Loading reads a saved playlist through Playlist.PlaylistLoader and publishes it as
 * the shared static current playlist. Expanding builds a new playlist on top of that current
 * playlist from four string-array resources, and can then save it to a file. Every status change
 * goes through setStatus, which also persists it to shared preferences; readStatus and the
 * isLoading, isExpanding and isSaving helpers read it from there. A cancel request is caught in
 * onStartCommand before it is queued, and it flags the running loader or expander to stop.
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
 * IntentService queues each start request and handles it on its worker thread. The volatile fields
 * below are written there and are read on the main thread by onStartCommand and onDestroy.
 */
public class Audioplayer_1617769038_0a1e1066bb_PlaylistManager extends IntentService
{

    // Intent actions
    private static final String ACTION_LOAD = "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.action.SAVE";
    /**
     * Requests the expansion of the shared current playlist; the file, title, description and
     * track-type resource ids and the optional save-after flag travel as extras.
     */
    private static final String ACTION_EXPAND = "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.action.CANCEL";
    /**
     * From here on the actions name outgoing local broadcasts rather than incoming requests.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.broadcast.ERROR";

    // Intent parameters
    private static final String EXTRA_FILENAME = "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME";
    /**
     * Carried by the loaded and expanded broadcasts, and by error broadcasts from a failed
     * expansion.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS";
    /**
     * Read only by the load action. A missing extra defaults to one day, and zero or a negative
     * value turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The expand action honours this unless the file name extra is empty. The name then goes to
     * savePlaylist, which rejects a null or empty name with ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldanor.bhojpurigana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each of the four resource-id extras names a string array, and a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldanor.bhojpurigana.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Every ACTION_ string above starts with this prefix, so a receiver can match broadcasts by
     * it.
     */
    public static String getActionPrefix() {
        return "com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager.";
    }
    // Data sharing
    private static Playlist currentPlaylist = null;
    // private members
    private volatile Playlist.PlaylistLoader storage = null;
    /**
     * Set by the expand branch and kept afterwards, so a cancel or onDestroy can reach the
     * expander of the running or last expansion.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel request. The load branch checks it after loading finishes, and the expand
     * branch checks it before building.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audioplayer_1617769038_0a1e1066bb_PlaylistManager()
    {
        // IntentService uses the simple class name as the name of its worker thread.
        super(Audioplayer_1617769038_0a1e1066bb_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit load request with a max age of 0, so loadPlaylist accepts a saved
     * playlist of any age. A request without that extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1617769038_0a1e1066bb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading fails or is refused. It sets NOT_FOUND,
     * ERROR_LOADING or STALE for the cases it detects. On success it sets FRESH and hands the
     * playlist to AudioService before returning.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // A fresh loader is made for each call and kept in the field, so a cancel arriving in
        // onStartCommand can mark it CANCELLED while load runs.
        storage = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (storage != null) {
            try
            {
                // Taken before load, so the age is measured from when the request started.
                // Example: a saved timestamp of 1,000 and a now of 90,000,000 give an age of
                // 89,999,000 ms. That is above the one-day default of 86,400,000, so the playlist
                // is STALE.
                final long now = System.currentTimeMillis();

                storage.load(this, fileName);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // verify that the saved playlist isn't too old
                    long age = now - storage.timestamp;

                    // A negative age means the saved timestamp lies after now, and that also
                    // counts as stale. With a max age of 0, both checks are skipped.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        // saved playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last-known status of the active playlist
     *
     * @param wrapper The class which is wrapping the application context.
     * @return A PlaylistStatus value.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        // Reads the status that setStatus persisted, so code outside the service can see it. It
        // gives UNKNOWN when nothing has been stored yet or no preferences object is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and STATUS key that saveStatusPreference writes.
        final SharedPreferences prefs = wrapper.getSharedPreferences("com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Replaces the shared playlist that the save and expand actions work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING then SAVED with a saved broadcast, or ends as
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) { // invalid parameters
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the given playlist for writing, and it replaces any loader left in
            // the field by an earlier load.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null) {
                try {
                    storage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(fileName);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }

    }

    /**
     * Updates the field first, so a broadcast sent right after carries the new status. It then
     * persists the status for readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        // store the new status
        this.status = status;
        saveStatusPreference("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);   // the playlist that was saved
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatusPreference(final String prefName, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.zaldanor.bhojpurigana.Audioplayer_1617769038_0a1e1066bb.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the next step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, plus whichever of the file name and playlist id is non-null.
     * Receivers tell load, expand and save failures apart by the status value.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());    // load/expand/save
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);   // file being attempted
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);   // the playlist whose expansion failed
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        // Reads the persisted status, so it reflects the last step of the latest request rather
        // than whether the service is alive.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        // EXPANDING also counts as saving here, because an expand request may end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags a running load or save to stop, unless the status is SAVING, in which case an
     * in-progress save is left alone. It also cancels a running or pending expansion.
     */
    @Override
    public void onDestroy() {
        // If a playlist is being loaded or expanded, tell those objects to stop.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Each branch sets an in-progress status first, then a final status, and sends a broadcast for
     * the outcome.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set the load-status and store it in the preferences.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (fileName == null || "".equals(fileName)) {
                    // load-file not specified, so don't try to load anything
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Cancellation is checked after loading. A load that a cancel reached while it
                    // ran reports CANCELLED_LOADING, and its result is dropped.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {  // nothing went wrong
                        if (playlist != null) { // send a broadcast that the playlist was loaded and is ready to use
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only by a successful load.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, fileName);   // the playlist that was loaded
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // the loaded playlist's id
                            broadcastManager.sendBroadcast(i);
                        }
                    } else { // an error occurred
                        // Covers the stale, not-found, read-error and silent-failure cases; the
                        // status name sent here tells them apart.
                        final Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);   // the playlist that failed to load
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist from the given string-array resources.
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local, so a concurrent setCurrentPlaylist cannot swap the playlist
                // during the expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    Playlist playlist = null;
                    final String loadedPlaylistId = loadedPlaylist.id;
                    final Resources resources = getResources();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = (!("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (resources != null) {
                        // The expander starts from the current playlist's id and name and copies
                        // its artist, album, genre and artwork. It then receives the tracks from
                        // the four arrays.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = loadedPlaylist.artist;
                            expander.album = loadedPlaylist.album;
                            expander.genre = loadedPlaylist.genre;
                            expander.artwork = loadedPlaylist.artwork;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel that reached the expander during the build wins over any built
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so a receiver that calls getCurrentPlaylist sees the expanded
                            // version.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // the expanded playlist's id
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {   // re-save the expanded playlist
                            // The save moves the final status on to SAVED or ERROR_SAVING, in
                            // place of EXPANDED.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to the given file.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist is at this moment. If none has been loaded or
                // set, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling {@link
     * Context#startService(Intent)}, providing the arguments it supplied and a unique integer token
     * representing the start request.
     *
     * @param intent  The Intent supplied to {@link Context#startService(Intent)}, as given.  This
     *                may be null if the service is being restarted after its process has gone away,
     *                and it had previously returned anything except {@link #START_STICKY_COMPATIBILITY}.
     * @param flags   Additional data about this start request.  Currently either 0, {@link
     *                #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to start.  Use with {@link
     *                #stopSelfResult(int)}.
     * @return The return value indicates what semantics the system should use for the service's
     * current started state.  It may be one of the constants associated with the {@link
     * #START_CONTINUATION_MASK} bits.
     * @see #stopSelfResult(int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when a request arrives, before IntentService queues it. This is
        // how a cancel can reach work already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;   // signal that the service should stop working

                // If a playlist is being loaded or expanded, tell those objects to stop.
                if (storage != null) {
                    // The loader is flagged directly through its state field, which its
                    // isCancelled reads.
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent still goes to super.onStartCommand below, and onHandleIntent
                // does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
