/*
 * Exercises PlaylistManager as an IntentService: LOAD, EXPAND, SAVE and CANCEL requests, the local
 * broadcasts each one sends, and the status it records. The core round trip is then repeated for
 * every class listed in VERSIONS. A test sets or clears the static current playlist, calls run to
 * play the service host, and compares the broadcasts as short "NAME STATUS ID" strings. It reads
 * the recorded status back through the class's status method. One receiver sits on the app's
 * LocalBroadcastManager for a single action prefix at a time: listen swaps its filter, and
 * tearDown removes it so the next test starts without it. Playlists are written to app-private
 * files under the names the tests pass.
 */
package com.zaldanor.bhojpurigana;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are spelled out as this literal plus a name instead of being taken from any
     * class's constants. Every request built here, for every class in VERSIONS, therefore carries
     * the same keys.
     */
    private static final String EXTRA = "com.zaldanor.bhojpurigana.PlaylistManager.extra.";
    /**
     * Actions are built as PREFIX + "action." + name, and broadcasts are expected as PREFIX +
     * "broadcast." + name.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The L suffixes keep the
     * arithmetic in long.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private Application app;
    /**
     * Broadcasts caught by receiver. run clears the list before each request, so it only ever
     * holds that request's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Records each matching broadcast in the order LocalBroadcastManager delivers it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaylistManager.setCurrentPlaylist(null);
        // Starts each test listening under PlaylistManager's own prefix. The loop over VERSIONS
        // later swaps it through listen.
        listen(PREFIX);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Receives the five broadcasts of the version whose action prefix is given. */
    private void listen(String prefix) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        // Unregisters first so the receiver is never held under two filters at once.
        // LocalBroadcastManager ignores a receiver that is not registered.
        manager.unregisterReceiver(receiver);
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, so
        // broadcasts are matched on their action alone.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager.registerReceiver(receiver, filter);
    }

    /**
     * Plays the host: builds the service, hands it a CANCEL through onStartCommand when one is
     * given, then hands the intent to onHandleIntent as the worker thread would. Returns each
     * broadcast as its name, status and playlist id.
     */
    private List<String> run(Class<? extends IntentService> type, Intent intent, Intent cancel) {
        // Drops the previous request's broadcasts so the returned list describes only this one.
        received.clear();
        // create() runs onCreate only. The intent given here reaches onHandleIntent later, through
        // handleIntent.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
        if (cancel != null) {
            // The cancel goes through onStartCommand with startId 1, after create but before
            // handleIntent, so the service has taken the CANCEL before it starts working on
            // intent.
            controller.get().onStartCommand(cancel, 0, 1);
        }
        // handleIntent runs the work on this thread and destroy ends the service. Idling the main
        // looper then delivers the posted broadcasts into received.
        controller.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            String id = broadcast.getStringExtra(EXTRA + "PLAYLIST_ID");
            // The name is the text after the last dot, followed by status and id when present.
            // "...broadcast.PLAYLIST_LOADED" with id p1 and no status gives "PLAYLIST_LOADED p1".
            // An ERROR with status CANCELLED_LOADING and no id gives "ERROR CANCELLED_LOADING".
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status) + (id == null ? "" : " " + id));
        }
        return names;
    }

    private static Intent action(String prefix, String name, String filename) {
        // The filename extra is put even when it is null (CANCEL) or empty (the failing SAVE and
        // LOAD cases).
        return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    /** An EXPAND request for the app's four playlist arrays, as the launcher screen makes it. */
    private static Intent expand(String prefix, String filename, boolean save) {
        // Asks for the same four resource arrays the launcher screen names. save sets
        // SAVE_AFTER_EXPANDING, which decides whether a PLAYLIST_SAVED follows the
        // PLAYLIST_EXPANDED.
        return action(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * A playlist with id p1, name, artist, album and genre set, and no tracks added. artwork is
     * left as the constructor sets it.
     */
    private static Playlist base() {
        Playlist playlist = new Playlist("p1", "Songs");
        playlist.artist = "Singer";
        playlist.album = "Album";
        playlist.genre = "Folk";
        return playlist;
    }

    /**
     * Flattens every playlist field, then each track's url, title, description and type, into one
     * "|"-separated string so two playlists compare in one assertEquals. A null field prints as
     * "null".
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name + "|" + playlist.artist + "|"
                + playlist.album + "|" + playlist.genre + "|" + playlist.artwork);
        for (AudioItem track : playlist.tracks) {
            text.append("|").append(track.url).append(",").append(track.title).append(",")
                    .append(track.description).append(",").append(track.trackType);
        }
        return text.toString();
    }

    @Test
    public void savedPlaylistLoadsAsTheAppStarts() {
        Playlist saved = base();
        saved.tracks.add(new AudioItem("track1.wav", "Morning", "First track", "audio"));
        PlaylistManager.setCurrentPlaylist(saved);
        // A SAVE with a current playlist sends PLAYLIST_SAVED with no status or id, and records
        // SAVED.
        assertEquals(singletonList("PLAYLIST_SAVED"), run(PlaylistManager.class, action(PREFIX, "SAVE", "list"), null));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.loadStatus(app));

        PlaylistManager.setCurrentPlaylist(null);
        // Loading the saved file replaces the cleared static playlist. The broadcast carries the
        // loaded playlist's id.
        assertEquals(singletonList("PLAYLIST_LOADED p1"), run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "list"), null));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.loadStatus(app));
        assertEquals(describe(saved), describe(PlaylistManager.getCurrentPlaylist()));
        assertNull(PlaylistManager.getCurrentPlaylist().artwork);
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        PlaylistManager.setCurrentPlaylist(base());
        run(PlaylistManager.class, action(PREFIX, "SAVE", "list"), null);
        PlaylistManager.setCurrentPlaylist(null);
        // A file that exists but does not hold a playlist, used to reach the ERROR_LOADING case
        // below.
        try (OutputStream out = app.openFileOutput("corrupt", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        // a max age counts from the file's last write; a time in the future is stale as well
        for (long written : new long[] {System.currentTimeMillis() - 2 * DAY, System.currentTimeMillis() + DAY}) {
            app.getFileStreamPath("list").setLastModified(written);
            Intent load = PlaylistManager.createLoadIntent(app, "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
            assertEquals(singletonList("PLAYLIST_NOT_LOADED STALE"), run(PlaylistManager.class, load, null));
            assertEquals(PlaylistStatus.STALE, PlaylistManager.loadStatus(app));
        }
        // Neither stale load set a current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());
        // createLoadIntent takes a file of any age
        assertEquals(singletonList("PLAYLIST_LOADED p1"), run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "list"), null));

        // A missing file gives NOT_FOUND, and an unreadable one gives ERROR_LOADING; both arrive
        // as PLAYLIST_NOT_LOADED.
        assertEquals(singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "missing"), null));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.loadStatus(app));
        assertEquals(singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "corrupt"), null));
        // An empty filename sends an ERROR broadcast instead of PLAYLIST_NOT_LOADED, while the
        // status is the same ERROR_LOADING as for the unreadable file.
        assertEquals(singletonList("ERROR ERROR_LOADING"), run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, ""), null));
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.loadStatus(app));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesWhenAsked() {
        Playlist original = base();
        original.artwork = "cover.png";
        PlaylistManager.setCurrentPlaylist(original);
        // The expanded playlist's id comes first in an EXPANDED broadcast, then SAVED follows. The
        // status read afterwards is that of the last step, SAVED.
        assertEquals(asList("PLAYLIST_EXPANDED p1", "PLAYLIST_SAVED"), run(PlaylistManager.class, expand(PREFIX, "list", true), null));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.loadStatus(app));
        // The base fields and the artwork set above are kept. Three tracks are built, one per
        // index across the files, titles, descriptions and track-type arrays.
        String expanded = "p1|Songs|Singer|Album|Folk|cover.png|track1.wav,Morning,First track,audio"
                + "|track2.wav,Noon,Second track,audio|track3.wav,Evening,Third track,audio";
        assertEquals(expanded, describe(PlaylistManager.getCurrentPlaylist()));

        // the saved file holds the expanded playlist
        PlaylistManager.setCurrentPlaylist(null);
        // Reloads from the file written above, to compare what was saved with what was expanded.
        run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "list"), null);
        assertEquals(expanded, describe(PlaylistManager.getCurrentPlaylist()));

        PlaylistManager.setCurrentPlaylist(original);
        // Without SAVE_AFTER_EXPANDING only EXPANDED is sent, the status stays EXPANDED and no
        // file is created.
        assertEquals(singletonList("PLAYLIST_EXPANDED p1"), run(PlaylistManager.class, expand(PREFIX, "unsaved", false), null));
        assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.loadStatus(app));
        assertEquals(expanded, describe(PlaylistManager.getCurrentPlaylist()));
        assertFalse(app.getFileStreamPath("unsaved").exists());
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylistOrAName() {
        // With no current playlist, EXPAND ends in an ERROR carrying ERROR_EXPANDING, and SAVE in
        // one carrying ERROR_SAVING.
        assertEquals(singletonList("ERROR ERROR_EXPANDING"), run(PlaylistManager.class, expand(PREFIX, "list", true), null));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.loadStatus(app));
        assertEquals(singletonList("ERROR ERROR_SAVING"), run(PlaylistManager.class, action(PREFIX, "SAVE", "list"), null));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.loadStatus(app));

        PlaylistManager.setCurrentPlaylist(base());
        // A playlist is present but the filename is empty, so saving still fails. The earlier
        // failed SAVE under "list" left no file either.
        assertEquals(singletonList("ERROR ERROR_SAVING"), run(PlaylistManager.class, action(PREFIX, "SAVE", ""), null));
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelTurnsTheLoadThatFollowsIntoCancelledLoading() {
        PlaylistManager.setCurrentPlaylist(base());
        // The file is saved first so that, without the cancel, this load would succeed. The cancel
        // is what turns it into CANCELLED_LOADING.
        run(PlaylistManager.class, action(PREFIX, "SAVE", "list"), null);
        PlaylistManager.setCurrentPlaylist(null);

        Intent load = PlaylistManager.createLoadIntent(app, "list");
        // The CANCEL has a null filename and is handed to the service before the load runs. The
        // load then sends only an ERROR.
        assertEquals(singletonList("ERROR CANCELLED_LOADING"), run(PlaylistManager.class, load, action(PREFIX, "CANCEL", null)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.loadStatus(app));
        // A cancelled load leaves the static playlist as it was, here null.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    /** One PlaylistManager version, reached through its own static API. */
    private static final class Version {
        final Class<? extends IntentService> type;
        final BiFunction<Context, String, Intent> loadIntent;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        final Function<ContextWrapper, PlaylistStatus> status;

        Version(Class<? extends IntentService> type, BiFunction<Context, String, Intent> loadIntent, String prefix,
                Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.loadIntent = loadIntent;
            this.prefix = prefix;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.status = status;
        }
    }

    /**
     * The first entry is PlaylistManager itself. Each other entry pairs a class with its own
     * static methods under the names it declares. Every class must accept the EXTRA keys and send
     * the broadcast names that listen and run expect, because the loop builds each request the
     * same way.
     */
    private static final Version[] VERSIONS = {
        new Version(PlaylistManager.class, PlaylistManager::createLoadIntent, PlaylistManager.getActionPrefix(),
                PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist, PlaylistManager::loadStatus),
        new Version(Audioplayer_1604560437_4ebd671126_PlaylistManager.class,
                Audioplayer_1604560437_4ebd671126_PlaylistManager::buildLoadIntent,
                Audioplayer_1604560437_4ebd671126_PlaylistManager.getActionPrefix(),
                Audioplayer_1604560437_4ebd671126_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1604560437_4ebd671126_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1604560437_4ebd671126_PlaylistManager::readStatus),
        new Version(Audioplayer_1604822164_d848a4d69e_PlaylistManager.class,
                Audioplayer_1604822164_d848a4d69e_PlaylistManager::createLoadIntent,
                Audioplayer_1604822164_d848a4d69e_PlaylistManager.getActionPrefix(),
                Audioplayer_1604822164_d848a4d69e_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1604822164_d848a4d69e_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1604822164_d848a4d69e_PlaylistManager::readStatus),
        new Version(Audioplayer_1604891420_3a86be8c89_PlaylistManager.class,
                Audioplayer_1604891420_3a86be8c89_PlaylistManager::createLoadIntent,
                Audioplayer_1604891420_3a86be8c89_PlaylistManager.getActionPrefix(),
                Audioplayer_1604891420_3a86be8c89_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1604891420_3a86be8c89_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1604891420_3a86be8c89_PlaylistManager::readStatus),
        new Version(Audioplayer_1604893465_50166ff600_PlaylistManager.class,
                Audioplayer_1604893465_50166ff600_PlaylistManager::createLoadIntent,
                Audioplayer_1604893465_50166ff600_PlaylistManager.getPackagePrefix(),
                Audioplayer_1604893465_50166ff600_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1604893465_50166ff600_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1604893465_50166ff600_PlaylistManager::readStatus),
        new Version(Audioplayer_1604956773_34da027358_PlaylistManager.class,
                Audioplayer_1604956773_34da027358_PlaylistManager::createLoadIntent,
                Audioplayer_1604956773_34da027358_PlaylistManager.getActionPrefix(),
                Audioplayer_1604956773_34da027358_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1604956773_34da027358_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1604956773_34da027358_PlaylistManager::readStatus),
        new Version(Audioplayer_1605040973_c29de22561_PlaylistManager.class,
                Audioplayer_1605040973_c29de22561_PlaylistManager::createLoadIntent,
                Audioplayer_1605040973_c29de22561_PlaylistManager.getPrefix(),
                Audioplayer_1605040973_c29de22561_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1605040973_c29de22561_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1605040973_c29de22561_PlaylistManager::getStatus),
        new Version(Audioplayer_1609519429_274572a376_PlaylistManager.class,
                Audioplayer_1609519429_274572a376_PlaylistManager::createLoadIntent,
                Audioplayer_1609519429_274572a376_PlaylistManager.getActionPrefix(),
                Audioplayer_1609519429_274572a376_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1609519429_274572a376_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1609519429_274572a376_PlaylistManager::readStatus),
        new Version(Audioplayer_1613138807_3bdcef877a_PlaylistManager.class,
                Audioplayer_1613138807_3bdcef877a_PlaylistManager::createLoadIntent,
                Audioplayer_1613138807_3bdcef877a_PlaylistManager.getActionPrefix(),
                Audioplayer_1613138807_3bdcef877a_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1613138807_3bdcef877a_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1613138807_3bdcef877a_PlaylistManager::readStatus),
        new Version(Audioplayer_1615795418_3613f32c4c_PlaylistManager.class,
                Audioplayer_1615795418_3613f32c4c_PlaylistManager::createLoadIntent,
                Audioplayer_1615795418_3613f32c4c_PlaylistManager.getPrefix(),
                Audioplayer_1615795418_3613f32c4c_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1615795418_3613f32c4c_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1615795418_3613f32c4c_PlaylistManager::getStatus),
        new Version(Audioplayer_1617769038_0a1e1066bb_PlaylistManager.class,
                Audioplayer_1617769038_0a1e1066bb_PlaylistManager::createLoadIntent,
                Audioplayer_1617769038_0a1e1066bb_PlaylistManager.getActionPrefix(),
                Audioplayer_1617769038_0a1e1066bb_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1617769038_0a1e1066bb_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1617769038_0a1e1066bb_PlaylistManager::readStatus),
    };

    @Test
    public void everyVersionLoadsExpandsSavesAndCancelsUnderItsOwnPrefix() {
        for (Version v : VERSIONS) {
            // The simple name serves both as the assertion message and as the file name, so the
            // classes never share a saved file.
            String name = v.type.getSimpleName();
            // Re-registers the receiver for this class's broadcasts only. tearDown removes it
            // after the last class.
            listen(v.prefix);
            v.setPlaylist.accept(base());
            // EXPAND with save under this class's prefix. It must report the playlist id p1, then
            // SAVED.
            assertEquals(name, asList("PLAYLIST_EXPANDED p1", "PLAYLIST_SAVED"), run(v.type, expand(v.prefix, name, true), null));
            assertEquals(name, PlaylistStatus.SAVED, v.status.apply(app));

            v.setPlaylist.accept(null);
            // The class's own loadIntent builds the load, so a load intent from a different class
            // is never used here.
            assertEquals(name, singletonList("PLAYLIST_LOADED p1"), run(v.type, v.loadIntent.apply(app, name), null));
            assertEquals(name, PlaylistStatus.FRESH, v.status.apply(app));
            // The loaded playlist must hold the three tracks built from the arrays.
            assertEquals(name, 3, v.playlist.get().tracks.size());

            // Saves the loaded playlist to a second file, so the cancelled load below targets a
            // file that exists.
            assertEquals(name, singletonList("PLAYLIST_SAVED"), run(v.type, action(v.prefix, "SAVE", name + ".copy"), null));
            assertEquals(name, singletonList("ERROR CANCELLED_LOADING"),
                    run(v.type, v.loadIntent.apply(app, name + ".copy"), action(v.prefix, "CANCEL", null)));
            assertEquals(name, PlaylistStatus.CANCELLED_LOADING, v.status.apply(app));

            // a cancelled expansion is reported once, as cancelled
            v.setPlaylist.accept(base());
            // Unlike the cancelled load, this ERROR names the playlist id p1. save is false, so no
            // SAVED broadcast could follow the cancel.
            assertEquals(name, singletonList("ERROR CANCELLED_EXPANDING p1"),
                    run(v.type, expand(v.prefix, name, false), action(v.prefix, "CANCEL", null)));
            assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING, v.status.apply(app));
        }
    }
}
