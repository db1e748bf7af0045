/*
 * Drives AudioPlayerActivity under Robolectric from launch through the playlist services it
 * starts, the track grid, the track-info dialogs and the grid's column count. Tests launch screens
 * through launch or start, which keep each controller so tearDown can destroy it. Every test
 * begins with PlaylistManager's static current playlist cleared, so none inherits one. A started
 * PlaylistManager intent waits in the shadow application's queue until runService builds the
 * IntentService, runs the intent and idles the main looper to deliver its broadcasts. Track taps
 * read tags through the metadata shadow, which the tests seed by URL before tapping.
 */
package com.zaldanor.bhojpurigana;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The launcher screen as the launcher starts it. Robolectric only records the services the screen
 * starts; the tests play the host by running each one.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private Application app;
    /**
     * Every controller launched during a test, in launch order; tearDown takes each through pause,
     * stop and destroy.
     */
    private final List<ActivityController<AudioPlayerActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // PlaylistManager holds the current playlist in a static field that outlives a test, so it
        // is cleared before every test.
        PlaylistManager.setCurrentPlaylist(null);
    }

    /** Closes the screens, so that their receivers leave the app-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        for (ActivityController<AudioPlayerActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** Starts the screen as the launcher does. */
    private AudioPlayerActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so once it returns the
        // screen has queued every service its start-up asks for.
        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Runs a PlaylistManager intent that the screen started, as Android would, and delivers its broadcasts. */
    private static void runService(Intent intent) {
        // Fails the test if the screen started any service other than PlaylistManager, the only
        // one these tests run.
        assertEquals(PlaylistManager.class.getName(), intent.getComponent().getClassName());
        // handleIntent calls onHandleIntent on this thread, so the work is done when the call
        // returns. The local broadcasts it sends are only posted, which is why the main looper is
        // idled next.
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen and runs the services it starts until it starts no more. */
    private AudioPlayerActivity start() {
        AudioPlayerActivity activity = launch();
        // A finished service can lead the screen to start another one (a LOAD that finds nothing
        // saved leads to an EXPAND), so the queue is drained until getNextStartedService returns
        // null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            runService(intent);
        }
        return activity;
    }

    /**
     * Reads the text of each child the grid has laid out, in child order. Every child is cast to
     * TextView, and only laid-out children count.
     */
    private static List<String> shownTitles(AudioPlayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void launcherStartBuildsSavesAndShowsThePlaylist() {
        AudioPlayerActivity activity = launch();
        // The first queued service must be the LOAD. Its filename extra is compared further down
        // with the EXPAND's, so both requests must name the same file.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(PlaylistManager.ACTION_LOAD, load.getAction());
        runService(load);

        // Nothing saved yet: NOT_LOADED, so the screen asks for the playlist arrays to be expanded and saved.
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(PlaylistManager.ACTION_EXPAND, expand.getAction());
        assertEquals(R.array.playlist_files, expand.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0));
        assertEquals(R.array.playlist_titles, expand.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0));
        assertEquals(R.array.playlist_descriptions, expand.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0));
        assertEquals(R.array.playlist_track_types, expand.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0));
        assertTrue(expand.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
        assertEquals(load.getStringExtra(PlaylistManager.EXTRA_FILENAME), expand.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        runService(expand);
        // null here means finishing the EXPAND-and-save led the screen to start no further
        // service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(asList(app.getResources().getStringArray(R.array.playlist_titles)), shownTitles(activity));

        // The next start finds the saved playlist: LOADED, shown without expanding again.
        PlaylistManager.setCurrentPlaylist(null);
        // The first screen is still alive in screens. This second launch must find the saved file
        // and start a single LOAD only.
        AudioPlayerActivity again = launch();
        runService(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(asList(app.getResources().getStringArray(R.array.playlist_titles)), shownTitles(again));
    }

    /** The URL the screen reads the first track's tags from: its file name on the track server. */
    private String firstTrackUrl() {
        // Plain concatenation with no separator added. The tests seed metadata and exceptions
        // under this exact string, so it has to match the URL the screen hands to the retriever.
        return app.getString(R.string.track_server_url) + app.getResources().getStringArray(R.array.playlist_files)[0];
    }

    /**
     * Taps the first track, checks that dialog 3 shows the wait, and waits (bounded) for the
     * fetcher's thread to hand its result to the main thread.
     */
    private AudioPlayerActivity tapFirstTrackAndWait() throws InterruptedException {
        return tapTrackAndWait(start(), 0);
    }

    /**
     * Clicks the grid child at index track, which counts laid-out children. It then polls: each
     * round sleeps 10 ms and idles the main looper. Polling stops when a newer dialog replaces the
     * wait dialog, when a toast appears, or after 500 rounds (500 × 10 ms, about 5 s).
     */
    private static AudioPlayerActivity tapTrackAndWait(AudioPlayerActivity activity, int track) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        grid.getChildAt(track).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // The click must show the ProgressDialog at once, before the fetch ends. The polling loop
        // compares later dialogs against this object.
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        for (int i = 0; i < 500 && wait == ShadowDialog.getLatestDialog() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        return activity;
    }

    /** The dialog 2 lines that show, in order. */
    private static List<String> trackInfoLines() {
        // The cast fails the test if the latest dialog is not an AlertDialog, as when the fetch
        // ended in a toast and no info dialog was shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> lines = new ArrayList<>();
        // The order is fixed: title, artist, album, genre, description. Hidden views are skipped,
        // so a track with no tags yields only its title and description.
        for (int id : new int[] {R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_genre, R.id.track_description}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                lines.add(view.getText().toString());
            }
        }
        return lines;
    }

    @Test
    public void tappedTrackWithTagsShowsThemInDialog2() throws Exception {
        // Each entry is keyed by firstTrackUrl(). A screen that read a different URL would find no
        // tags, and those lines would stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(firstTrackUrl(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Singer");
        ShadowMediaMetadataRetriever.addMetadata(firstTrackUrl(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        ShadowMediaMetadataRetriever.addMetadata(firstTrackUrl(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        AudioPlayerActivity activity = tapFirstTrackAndWait();
        assertEquals(asList("Morning", "Some Singer", "Some Album", "Folk", "First track"), trackInfoLines());
        TextView bar = activity.findViewById(R.id.track_info_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar joins the title and the artist tag with " - ": "Morning" and "Some Singer" give
        // "Morning - Some Singer".
        assertEquals("Morning - Some Singer", bar.getText().toString());

        // Closed with its button, dialog 2 then shows the next tapped track, which has no tags.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the second laid-out child. No metadata was seeded for its URL, so only its
        // title and description show.
        tapTrackAndWait(activity, 1);
        assertEquals(asList("Noon", "Second track"), trackInfoLines());
    }

    @Test
    public void tappedTrackWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
        // Nothing is seeded in the metadata shadow, so artist, album and genre stay hidden.
        tapFirstTrackAndWait();
        assertEquals(asList("Morning", "First track"), trackInfoLines());
    }

    @Test
    public void tappedTrackThatCannotBeReadEndsInTheToast() throws Exception {
        // The exception is registered for a DataSource built from the same URL string, so reading
        // that track throws and the screen takes its error path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(firstTrackUrl()), new RuntimeException("setDataSource failed"));
        AudioPlayerActivity activity = tapFirstTrackAndWait();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the wait dialog: after the failure no info dialog was shown,
        // and the polling loop stopped because the toast appeared.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // downloadError holds the message of the exception the retriever threw.
        assertEquals("setDataSource failed", activity.downloadError);
    }

    /**
     * Each call runs start(), so it launches a fresh screen under the current qualifiers and
     * measures a newly built grid.
     */
    private int columns() {
        return ((GridLayoutManager) ((RecyclerView) start().findViewById(R.id.track_grid)).getLayoutManager()).getSpanCount();
    }

    @Test
    public void largeScreenGridTakesMoreColumnsThanAPhone() {
        // A normal-size phone held upright, 360 dp wide.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-normal-xhdpi");
        assertEquals(2, columns());
        // The screen asks for 2 columns, so the column sought is the upright width over 2: 768 dp / 2
        // = 384 dp. Upright the grid holds 2 of them; turned, its 1024 dp take 3 (341 dp each).
        RuntimeEnvironment.setQualifiers("w768dp-h1024dp-xlarge-xhdpi");
        assertEquals(2, columns());
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp-xlarge-xhdpi");
        assertEquals(3, columns());
    }
}
