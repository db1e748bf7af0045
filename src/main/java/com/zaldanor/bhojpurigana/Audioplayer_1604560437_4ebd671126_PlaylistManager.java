/*
 * Handles LOAD, EXPAND, SAVE and CANCEL requests one at a time on an IntentService worker thread,
 * and also acts on CANCEL at once on the main thread. Each request moves a status through
 * setStatus, which updates a volatile field and commits the value to shared preferences, so other
 * components can poll it through readStatus and the is-helpers. Results go out as local broadcasts
 * in the default category. A successful load or expansion first replaces the static current
 * playlist. An EXPAND needs a current playlist already in place and can be followed by a save.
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
 * Intent Service for managing the loading, expanding and saving of playlists.
 */
public class Audioplayer_1604560437_4ebd671126_PlaylistManager
extends IntentService 
{
    
    /*
     * Playlist operations barrier
     * ======================================================================== 
     */
    
    /** Loads the playlist from filename saved when it was last saved.
     *  
     * @param filename The name of the file in which the playlist is saved.
     * @param maxAgeMillis Maximum age of the saved playlist; 0 or less for no limit.
     * @return The playlist
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        // Stays null on every path except a fresh load.
        Playlist playlist = null; 
        
        // Kept in a field so that a CANCEL arriving on the main thread, or onDestroy, can mark
        // this loader cancelled while it runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load(), so the time spent loading the file is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                // Blocks this worker thread until the file is read; meanwhile CANCEL or onDestroy
                // may set the loader's state to CANCELLED from the main thread.
                loader.load(this, filename);
            
                // A cancelled or failed loader returns null and leaves the status as the caller
                // set it (LOADING).
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // A negative age means the save time is later than now. When a limit is set,
                    // such a playlist is rejected as stale. With the default limit of 86,400,000
                    // ms, a playlist saved 25 hours ago (90,000,000 ms) is STALE.
                    long timeSinceLoad = now - loader.timestamp;
                    
                    // Reject playlist if too old and maxAgeMillis set.
                    if ((0 < maxAgeMillis) &&
                        ((0 > timeSinceLoad) || (maxAgeMillis < timeSinceLoad)))
                    {
                        // STALE leaves playlist null, so the caller broadcasts PLAYLIST_NOT_LOADED
                        // with STALE. A limit of 0, as buildLoadIntent sets, skips this test, so
                        // even a save time later than now is accepted.
                        setStatus(PlaylistStatus.STALE);
                    }    
                    else
                    {
                        // AudioService is told here, but currentPlaylist is only replaced later,
                        // when broadcastLoaded runs.
                        playlist = loader.getPlaylist(this);
                        // FRESH is recorded before AudioService sees the playlist, so a readStatus
                        // during that call already returns FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }    
                }
            } catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, not as an error. The caller then
                // broadcasts PLAYLIST_NOT_LOADED because the playlist stays null.
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e)
            {
                // Only printed; receivers learn of the failure from the status below.
                e.printStackTrace();
                // Like STALE and NOT_FOUND, this ends in a PLAYLIST_NOT_LOADED broadcast unless a
                // cancel was seen.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /** Saves the playlist to filename for future re-loading from disk.
     * 
     * @param playlist The playlist to be saved.
     * @param filename The filename.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist or a null or empty filename is not attempted. The error broadcast then
        // omits the filename extra when it is null.
        if ((null == playlist)
        ||  (null == filename)
        ||  ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // No SAVED broadcast follows on this path, so a receiver waiting for one must also
            // listen for ERROR.
            broadcastError(filename, null);
        }
        else
        {
            // Recorded before the loader is replaced, so onDestroy, which reads the status field,
            // already spares this save.
            setStatus(PlaylistStatus.SAVING);

            // This replaces any load loader held in the field. onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader)
            {
            }    
            else
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED and its broadcast follow only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    // A failed write sends ERROR with ERROR_SAVING and the file name, but no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }    
        }    
    }
    
    /*
     * Playlist accessor barrier
     * ======================================================================== 
     */
    
    static Playlist getCurrentPlaylist()
    {
        // Static, so one playlist is shared by every service instance and by other classes in the
        // process.
        return currentPlaylist;
    }
    
    /** Reads the saved playlist status 
     * 
     * @return The status of the playlist as last recorded.
     */
    static PlaylistStatus readStatus( ContextWrapper c )
    {
        // Returned when the status key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences name as writeStatus; any ContextWrapper of the app, such as an activity
        // or a service, reads the one shared value.
        SharedPreferences prefs = c.getSharedPreferences("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {        
            // Checked first, so an absent key keeps UNKNOWN without any parsing.
            if (prefs.contains("STATUS"))
            {
                // valueOf needs an exact enum constant name. writeStatus only ever stores
                // status.name().
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }        
        }
        
        // Example: once a LOAD finds no file, this returns NOT_FOUND until the next request
        // changes it; the committed value outlives the service itself.
        return status;
    }
    
    static void setCurrentPlaylist( Playlist playlist )
    {
        // A partial playlist set here is what a later EXPAND request builds on.
        currentPlaylist = playlist;
    }
    
    /**
     * Convenience method for determining if playlist is currently being expanded.
     * 
     *  @param context Application context.
     *  @return True iff Playlist currently being expanded.  
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than the field, so it works without a reference to the
        // running service.
        if (PlaylistStatus.EXPANDING == Audioplayer_1604560437_4ebd671126_PlaylistManager.readStatus(context))
            return true;
        
        return false;
    }
    
    /**
     * Convenience method for determining if playlist is currently being loaded or being expanded.
     * 
     *  @param context Application context.
     *  @return True iff Playlist currently being loaded or expanded.  
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Any other status, UNKNOWN included, gives false.
        PlaylistStatus s = Audioplayer_1604560437_4ebd671126_PlaylistManager.readStatus(context); 
        if ((PlaylistStatus.LOADING   == s)
        ||  (PlaylistStatus.EXPANDING == s))
        {    
            return true;
        }    
            
        return false;
    }
    
    /**
     * Convenience method for determining if playlist is currently being saved or being expanded.
     * 
     *  @param context Application context.
     *  @return True iff Playlist currently being saved or expanded.  
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        // Example: for an EXPAND that also saves, the status runs EXPANDING, EXPANDED, SAVING,
        // SAVED, so this returns true, false, true and then false.
        PlaylistStatus s = Audioplayer_1604560437_4ebd671126_PlaylistManager.readStatus(context); 
        if ((PlaylistStatus.SAVING == s)
        ||  (PlaylistStatus.EXPANDING == s))
        {    
            return true;
        }    
            
        return false;
    }
    
    public static String getActionPrefix()
    {
        // Ends with a dot so that names such as action.LOAD can be appended; the literals in this
        // class spell the same prefix out in full.
        return "com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.";
    
    }
    
    /*
     * Status reporting barrier
     * ======================================================================== 
     */

    private void setStatus( PlaylistStatus status )
    {
        // The field supplies the STATUS extra of broadcasts. The preference makes the status
        // visible to other components through readStatus.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Takes the key as a parameter, but setStatus always passes "STATUS", the key readStatus looks
     * up.
     */
    private void writeStatus( String key, PlaylistStatus status )
    {
        //Get the settings editor.
        SharedPreferences settings = getSharedPreferences("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager", Context.MODE_PRIVATE); 
        if (settings != null)
        {
            // commit() writes synchronously, so a readStatus after setStatus returns sees the new
            // value.
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {        
                //Write new values.
                editor.putString(key, status.name());
                //Commit changes.
                editor.commit();
            }
        }        
    }
    
    /**
     * Sent only after SAVED is recorded; the extras give the file name but not the playlist id.
     */
    private void broadcastSaved( String filename )
    {
        Intent saved = new Intent();

        // Actions use the Audioplayer_1604560437_4ebd671126 prefix while extras use
        // com.zaldanor.bhojpurigana.PlaylistManager.extra keys, so receivers must match both
        // exactly as spelled.
        saved.setAction("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // Because the intent carries this category, a receiver's IntentFilter must add it too or
        // the broadcast does not match.
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers in this process.
        broadcastManager.sendBroadcast(saved);
    }
    
    /**
     * The STATUS extra comes from the field, so setStatus must be called before this.
     */
    private void broadcastError( String filename, String playlistId )
    {
        // Failures of every request type go out under this one action, so the STATUS extra is what
        // tells LOAD, EXPAND, SAVE and cancel failures apart.
        Intent error = new Intent();
        
        error.setAction("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // status is never null here: the field starts as UNKNOWN and setStatus is only ever given
        // enum constants.
        error.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
        {    
            error.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
        }    
        if (null != playlistId)
        {    
            error.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }    
        broadcastManager.sendBroadcast(error);
    }
    
    /*
     * Intent building
     * ======================================================================== 
     */
    
    /**
     * Builds intent to post to IntentService to cause this service to load the playlist.
     * 
     * @param context Application context.
     * @param filename The basename of the file in which the playlist is stored 
     * @return The built intent.
     */
    static Intent buildLoadIntent( Context context,
                                   String filename )
    {
        // An explicit intent addressed to this service class.
        Intent intent = new Intent("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.action.LOAD", 
                                   null, 
                                   context, 
                                   Audioplayer_1604560437_4ebd671126_PlaylistManager.class);
        
        // The same key that onHandleIntent reads for LOAD, EXPAND and SAVE.
        intent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
        
        // accept the playlist regardless of age
        intent.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Constructor for the playlist manager.
     */
    public Audioplayer_1604560437_4ebd671126_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1604560437_4ebd671126_PlaylistManager");
    }

    /*
     * Service lifecycle barrier
     * ======================================================================== 
     */
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this, so it must exist before any intent is handled.
        // IntentService only calls onHandleIntent after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Acts on CANCEL at once on the main thread, then queues every intent, CANCEL too, for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread. That
        // is why the cancel flags are volatile and checked by the running operation.
        if ( (null != intent)
        &&   // drop back if cancelling
            ("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            // Nothing resets this, so later LOAD and EXPAND requests handled by this instance are
            // reported as cancelled.
            cancelled = true;
            // Both stay null until this instance's first load, save or expansion sets them.
            if (null != loader)
            {
                // With cancelled also set, a load that finishes after this is reported as
                // CANCELLED_LOADING.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }    
            if (null != expander)
            {
                expander.cancel();
            }    
            // stopSelf ends the service, and its onDestroy cancels a pending or running expansion.
            stopSelf();
        }
        // intent request is queued in any case
        return super.onStartCommand(intent, flags, startId);
    }

    
    /**
     * Called when the service stops, after the last queued intent or after stopSelf from CANCEL;
     * it only marks the loader or expander cancelled and does not wait for either.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a load is cancelled.
        if ((PlaylistStatus.SAVING != status)
        &&  (null != loader)
        &&  (loader.isLoading() || loader.isSaving()))
        {
            // Same marking as CANCEL applies, but the cancelled flag is left as it is.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }        
        // Expansion is cancelled whatever the status.
        if ((null != expander)
        &&  (expander.isPending() || expander.isRunning()))
        {
            // The field keeps the last expander after its build, so this acts only while that
            // expander reports pending or running.
            expander.cancel();
        }        
        super.onDestroy();
    }
    
    /**
     * Runs queued intents in turn on the one worker thread, so LOAD, EXPAND and SAVE never
     * overlap; meanwhile only CANCEL handling and onDestroy change the volatile fields from the
     * main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing.
        if (null != intent)
        {
            final String action = intent.getAction();
            if ("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is committed first, so isLoadingOrExpanding returns true even before the
                // file name is checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME");
                // When the extra is absent, playlists older than 86,400,000 ms (24 hours) are
                // rejected. buildLoadIntent passes 0 to remove the limit.
                final long maxAgeMillis = intent
                                         .getLongExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                      DateUtils.DAY_IN_MILLIS);
                // An absent or empty FILENAME extra skips loading entirely.
                if ((null == filename)
                ||  ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reported through ERROR with ERROR_LOADING, not as PLAYLIST_NOT_LOADED.
                    broadcastError(filename, null);
                }    
                else 
                {
                
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation may come from the flag, the loader or a leftover expander. Any
                    // of them turns the result into CANCELLED_LOADING.
                    if (!cancelled
                    &&  ((null == loader) || !loader.isCancelled())
                    &&  ((null == this.expander) || !this.expander.isCancelled()))
                    {
                        // A null playlist covers stale, missing, unreadable, failed and cancelled
                        // loads. The STATUS extra tells receivers which one it was.
                        if (null != playlist)
                        {        
                            // Example: with no age extra, a file saved an hour ago is under the
                            // one-day limit, so it gives FRESH and a PLAYLIST_LOADED broadcast
                            // carrying the file name and the playlist id.
                            broadcastLoaded(filename, playlist);
                        }        
                        else 
                        {
                            broadcastNotLoaded(filename);
                        }    
                    }    
                    else
                    {
                        // This overwrites whatever loadPlaylist recorded, FRESH included; by then
                        // AudioService has already had onPlaylistLoaded, yet the playlist does not
                        // become current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } 
            }
            else if ("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is recorded before the current playlist is checked, so even a failure
                // passes through it.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already set by a load or by setCurrentPlaylist.
                Playlist partialPlaylist = getCurrentPlaylist();
                // A playlist made current by setCurrentPlaylist or by an earlier LOAD or EXPAND
                // passes this check.
                if (null == partialPlaylist)
                {    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No file name or playlist id is at hand yet, so the ERROR broadcast carries
                    // only the STATUS extra.
                    broadcastError(null, null);
                }
                else
                {
                    // Kept for the cancel and error broadcasts after the build.
                    final String playlistId = partialPlaylist.id;
                    // All four resource ids must be supplied. Their default of 0 is passed
                    // straight to getStringArray.
                    int filesResId        = intent.getIntExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId       = intent.getIntExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId   = intent.getIntExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Read for every EXPAND, but only savePlaylist uses it.
                    String filename = intent.getStringExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test, so a save requested
                    // without a filename ends in ERROR_SAVING.
                    boolean save = 
                        !"".equals(filename) && 
                        intent.getBooleanExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                              false);
                    Playlist playlist = null;
                    // A cancel received before expansion starts skips building entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        // Returns before any resource is read or an expander is made.
                        return;
                    }
                    else if (null != partialPlaylist)
                    {
                        Resources res = getResources();
                        // A null Resources skips the build and leaves playlist null for the
                        // ERROR_EXPANDING branch.
                        if (null != res)
                        {                        
                            // Replaces the field, so from here on onStartCommand and onDestroy
                            // cancel this expander.
                            expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
                            if (null != expander)
                            {
                                String[] files        = res.getStringArray(filesResId);
                                String[] titles       = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes   = res.getStringArray(trackTypesResId);
                                // The artist, album, genre and artwork are carried over
                                // from the partial playlist.
                                expander.artist = partialPlaylist.artist;
                                expander.album = partialPlaylist.album;
                                expander.genre = partialPlaylist.genre;
                                expander.artwork = partialPlaylist.artwork;
                                playlist = 
                                    expander
                                   .addTracks(files, titles, descriptions, trackTypes)
                                   .build();
                            }    
                        }
                    }    
                    // Checked after build() so that a cancel arriving during addTracks is reported
                    // as cancelled, not expanded.
                    if ((null != expander)
                    &&  (expander.isCancelled()))
                    {
                        // A cancelled expansion is neither made current nor saved, even when build
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }    
                    else if (null != playlist)
                    {
                        // EXPANDED is committed before AudioService and any receiver see the
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded playlist. broadcastExpanded then makes
                        // it current.
                        AudioService.onPlaylistExpanded(playlist);
                        // Makes the playlist current and sends before any save starts, so the
                        // EXPANDED broadcast never waits for the write.
                        broadcastExpanded(playlist);
                        // Saving runs only after the EXPANDED broadcast, and it saves the expanded
                        // playlist.
                        if (save)
                        {
                            // Runs on this worker thread, so the next queued request starts only
                            // after the write has finished.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when build returned null or getResources gave null.
                        broadcastError(null, playlistId);
                    }    
                }    
            }    
            else if ("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is recorded here and, when the inputs pass, again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist makes savePlaylist report ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this request runs, which may come from
                // another request or from setCurrentPlaylist.
                savePlaylist(playlist, filename);
            }    
            else if ("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.action.CANCEL".equals(action))
            {
                // No implementation needed as cancel will have interrupted current operation
            }
        }    
    }

    /**
     * Called only with FRESH recorded and no cancel seen.
     */
    private void broadcastLoaded( String filename, Playlist playlist )
    {
        Intent loaded = new Intent();

        // The action uses the same prefix as the request actions, with broadcast in place of
        // action.
        loaded.setAction("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The current playlist is replaced before sending, so receivers calling getCurrentPlaylist
        // see the loaded one.
        currentPlaylist = playlist;

        loaded.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
        // playlist is never null here, because onHandleIntent calls this only after a non-null
        // check.
        loaded.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(loaded);
    }
    
    /**
     * Called only after EXPANDED is committed, so readStatus already returns EXPANDED when
     * receivers run.
     */
    private void broadcastExpanded(Playlist playlist)
    {
        Intent expanded = new Intent();

        expanded.setAction("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so receivers see the expanded playlist.
        currentPlaylist = playlist;

        // No FILENAME extra is sent; an expansion's file name only appears on the SAVED or ERROR
        // broadcast of a save that follows.
        expanded.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(expanded);
    }
    
    /**
     * Called only when loadPlaylist returned null and no cancel was seen.
     */
    private void broadcastNotLoaded( String filename )
    {
        Intent notLoaded = new Intent();
        
        notLoaded.setAction("com.zaldanor.bhojpurigana.Audioplayer_1604560437_4ebd671126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped without an
        // exception.
        notLoaded.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.STATUS", status.name());
        notLoaded.putExtra("com.zaldanor.bhojpurigana.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(notLoaded);
        
    }

    // Private data.
    /** The currently loaded playlist. */
    private static Playlist currentPlaylist;
    /** Current status of load/save - used for notifying listeners of errors */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Serves broadcast messages notifying other activities of status */
    private LocalBroadcastManager broadcastManager;
    /** Reference to playlist loader so that it can be cancelled */ 
    private volatile Playlist.PlaylistLoader loader;
    /** True if loading or expanding was cancelled */
    private volatile boolean cancelled;
    /** Expansion of partial playlist */
    private volatile Playlist.PlaylistExpander expander;
}
