/*
 * Robolectric tests that run real HTTP downloads. Each test binds the service directly, sends it
 * start intents or calls its bound methods, and then plays the host's part by building the
 * downloader, loader, saver or updater from the start intent the app queued. Results are observed
 * through local broadcasts gathered by one receiver, through the service's item states, and
 * through files on disk. await pumps the main looper, because the helpers report back on it.
 * tearDown destroys every controller and stops the server.
 */
package com.zaldanor.bhojpurigana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives AudioCacheService through its intents and its binder, playing the host's part for the
 * helper services it starts, against a track server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AudioPlayerApplication.class)
public class AudioCacheServiceTest {
	/**
	 * The body served by /song.mp3. It is filled with a pattern that varies by index, so a
	 * dropped, duplicated or reordered byte fails the byte-for-byte comparison.
	 */
	private static final byte[] SONG = new byte[100000];

	static {
		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) (i * 31);
		}
	}

	private Application app;
	private HttpServer server;
	private ExecutorService serverThreads;
	private String base;
	/**
	 * Written on a server thread and read on the test thread, hence volatile. It records the
	 * Accept header the downloader sent for /song.mp3.
	 */
	private volatile String acceptHeader;
	/**
	 * Holds /slow.mp3 after its first bytes.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * The receiver fills this on the main looper, which Robolectric runs on the test thread. Tests
	 * read it only after idling that looper.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Every service built by bind or runNext, destroyed in tearDown so no helper outlives its
	 * test.
	 */
	private final List<ServiceController<?>> controllers = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		// a fresh LocalBroadcastManager, so no receiver of an earlier test hears this one
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets /slow.mp3 block one thread without stalling other requests.
		serverThreads = Executors.newCachedThreadPool();
		server.setExecutor(serverThreads);
		server.createContext("/song.mp3", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			reply(exchange, "audio/mpeg", SONG);
		});
		// Replies with status 200, so the service can only refuse this download because of the
		// content type.
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// Sends 1000 bytes with length 0, which means chunked with no declared length. It then
		// waits on release for up to ten seconds before sending 1000 more, which keeps the
		// download in DOWNLOADING long enough to cancel it.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(SONG, 0, 1000);
			body.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, for example when shutdownNow in tearDown interrupts
				// this thread.
				Thread.currentThread().interrupt();
			}
			body.write(SONG, 1000, 1000);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Listens for every broadcast the service sends. Adding CATEGORY_DEFAULT lets intents that
		// carry that category still match the filter.
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
				AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE,
				AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED)) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Counted down first, so a /slow.mp3 handler that is still waiting returns instead of
		// holding a pool thread for ten seconds.
		release.countDown();
		for (ServiceController<?> controller : controllers) {
			controller.destroy();
		}
		server.stop(0);
		serverThreads.shutdownNow();
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Declaring the exact length lets the client see the whole body and where it ends.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * The service as a bound client gets it.
	 */
	private AudioCacheService bind() {
		// create runs only onCreate. onBind is then called directly instead of going through a
		// framework bind, and the binder is cast back to reach that same instance.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		controllers.add(controller);
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
		return binder.getService();
	}

	/**
	 * Runs the next service the app started, as the host would.
	 */
	private <T extends Service> ServiceController<T> runNext(Class<T> type) {
		// Takes the next intent off the app's started-service queue, so each call consumes one
		// request. It checks that the intent targets the expected class before building the
		// service from it.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Passes flags 0 and start id 1 to onStartCommand.
		ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		controllers.add(controller);
		return controller;
	}

	/**
	 * Delivers what the main thread has queued until condition holds, for up to ten seconds.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms. Each round idles the main looper first, so callbacks and broadcasts
		// posted from worker threads are delivered before the condition is checked.
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		fail("timed out");
	}

	/**
	 * Scans every received intent and keeps the latest match, or returns null when there is none.
	 */
	private Intent last(String action) {
		Intent result = null;
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				result = intent;
			}
		}
		return result;
	}

	private void awaitBroadcast(String action) throws InterruptedException {
		await(() -> last(action) != null);
	}

	/**
	 * Formats each status broadcast as the URL, a space and the state, in arrival order, for
	 * example base + "/song.mp3 QUEUED".
	 */
	private List<String> statuses() {
		List<String> result = new ArrayList<>();
		for (Intent intent : received) {
			if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
				result.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " " + intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
			}
		}
		return result;
	}

	/**
	 * Asks for path with the DOWNLOAD action and runs the downloader it starts.
	 */
	private String download(AudioCacheService service, String path, PendingIntent autoPlay) {
		String url = base + path;
		// EXTRA_AUTOPLAY is true exactly when a PendingIntent is given.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay != null)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay), 0, 1);
		// The service only asks for the downloader to be started. Building it here is what
		// actually performs the download.
		runNext(FileDownloader.class);
		return url;
	}

	private PendingIntent autoPlay() {
		// An immutable broadcast PendingIntent. When the service sends it, Robolectric records the
		// broadcast, and autoPlayed finds it by its action.
		return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	private boolean autoPlayed() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("test.AUTOPLAY".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static boolean inForeground(Service service) {
		return shadowOf(service).getLastForegroundNotification() != null;
	}

	@Test
	public void downloadFetchesTheUrlIntoTheCacheFolder() throws Exception {
		AudioCacheService service = bind();
		String url = download(service, "/song.mp3", autoPlay());
		// Checked right after the request and before any looper idling, so the foreground state
		// belongs to the request itself and not to a later report.
		assertTrue(inForeground(service));
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

		File file = new File(service.getPath(url));
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", acceptHeader);
		assertEquals(url, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// QUEUED, DOWNLOADING, DOWNLOADED is the exact and complete sequence; any extra status
		// broadcast fails this.
		assertEquals(Arrays.asList(url + " QUEUED", url + " DOWNLOADING", url + " DOWNLOADED"), statuses());
		assertTrue(service.getItem(url).available);
		assertTrue(autoPlayed());
		assertFalse(inForeground(service));
	}

	@Test
	public void requestsThatStartNoDownloadLeaveNoForeground() throws Exception {
		AudioCacheService service = bind();
		String url = download(service, "/song.mp3", null);
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

		assertTrue(service.download(url));
		awaitBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertEquals(service.getPath(url), last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(service.download(null));
		// With no active network the service refuses the request. The query string keeps this URL
		// different from the one already cached.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(base + "/song.mp3?offline"));

		// peek leaves the queue untouched, so this only checks that nothing at all was started.
		assertNull(shadowOf(app).peekNextStartedService());
		assertFalse(inForeground(service));
	}

	@Test
	public void refusedAndFailedDownloadsReportAnErrorForTheirUrl() throws Exception {
		AudioCacheService service = bind();
		String page = download(service, "/page.mp3", null);
		awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
		Intent error = last(AudioCacheService.BROADCAST_ERROR);
		assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertEquals(CacheItem.State.ERROR, service.getItem(page).state);
		assertFalse(new File(service.getPath(page)).exists());
		assertFalse(inForeground(service));

		// Cleared so that last can only find the second error.
		received.clear();
		String missing = download(service, "/missing.mp3", null);
		awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
		assertEquals(missing, last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws Exception {
		AudioCacheService service = bind();
		String url = base + "/slow.mp3";
		assertTrue(service.download(url));
		ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
		// Waits until bytes are flowing; /slow.mp3 ensures the download cannot finish first by
		// holding back the rest of its body.
		await(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING);

		service.cancelDownload(url);
		// The cancel reaches the downloader as another start intent with ACTION_CANCEL. It is
		// delivered to the same controller with start id 2.
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		downloader.withIntent(cancel).startCommand(0, 2);
		// The server is released only after the cancel has been delivered.
		release.countDown();
		await(() -> service.getItem(url).state == CacheItem.State.CANCELLED);
		assertFalse(new File(service.getPath(url)).exists());
		assertFalse(inForeground(service));
	}

	@Test
	public void deleteRemovesACachedFileOrReportsWhyNot() throws Exception {
		AudioCacheService service = bind();
		// The queries ?1 and ?2 give two separate cache entries from the same server path.
		String url = download(service, "/song.mp3?1", null);
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		String stuck = download(service, "/song.mp3?2", null);
		// Waits only for the downloaded state, because this entry's file is replaced next.
		await(() -> service.isDownloaded(stuck));
		File file = new File(service.getPath(url));

		service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
		awaitBroadcast(AudioCacheService.BROADCAST_DELETED);
		assertEquals(url, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url));

		// a directory that is not empty cannot be deleted, even by root
		String path = service.getPath(stuck);
		// The cached file is swapped for a directory that is not empty, so the service's delete
		// fails and the entry must remain downloaded.
		assertTrue(new File(path).delete() && new File(path, "inside").mkdirs());
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, stuck), 0, 3);
		awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
		assertEquals(stuck, last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
		// The expected message is the unable_to_delete_file string formatted with the entry's
		// path.
		assertEquals(app.getString(R.string.unable_to_delete_file, path),
				last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertTrue(service.isDownloaded(stuck));
	}

	@Test
	public void saveCacheWritesAFileThatLoadCacheReadsBack() throws Exception {
		AudioCacheService first = bind();
		String url = download(first, "/song.mp3", null);
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		// The save only starts AudioCacheSaver; SAVED comes from running it.
		first.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.cache"), 0, 2);
		runNext(AudioCacheSaver.class);
		awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
		assertEquals("saved.cache", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(app.getFileStreamPath("saved.cache").exists());

		// a new process knows only the file
		AudioCacheService.registerCacheMap("saved.cache", null);
		AudioCacheService second = bind();
		second.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.cache"), 0, 1);
		// Selecting the file the load intent already named must not start a second loader, which
		// the null peek below checks.
		second.selectFile("saved.cache");
		runNext(AudioCacheLoader.class);
		assertNull(shadowOf(app).peekNextStartedService());
		awaitBroadcast(AudioCacheService.BROADCAST_LOADED);
		assertEquals("saved.cache", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(second.isDownloaded(url));
		// The paths match because the entry, with its stored path, is read from the file rather
		// than named anew.
		assertEquals(first.getPath(url), second.getPath(url));
	}

	@Test
	public void selectFileKeepsTheEntriesThenSavesTheOldFileAndLoadsTheNewOne() throws Exception {
		AudioCacheService service = bind();
		String url = download(service, "/song.mp3", null);
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

		// the first file taken holds what was cached before it
		service.selectFile("first.cache");
		assertTrue(service.isDownloaded(url));
		runNext(AudioCacheLoader.class);
		// first.cache does not exist yet, so its load reports an error, and the entry cached
		// before it is still kept.
		awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
		assertTrue(service.isDownloaded(url));

		service.selectFile("second.cache");
		// Switching files starts the save of the old file before the load of the new one, and
		// runNext checks that order.
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
		assertEquals("first.cache", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// A separate map reads first.cache back to prove the save wrote the entry.
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.load(app, "first.cache");
		assertTrue(saved.isDownloaded(url));
		// second.cache holds nothing, so after the switch the service no longer knows the URL.
		assertFalse(service.isCached(url));
	}

	@Test
	public void queueMergeAndDeleteMergesAnOldFileAndDeletesIt() throws Exception {
		AudioCacheService service = bind();
		service.selectFile("old.cache");
		runNext(AudioCacheLoader.class);
		String url = download(service, "/song.mp3", null);
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		service.selectFile("new.cache");
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
		String kept = base + "/kept.mp3";
		// An entry that exists only in the current map, which the merge must keep.
		service.setState(kept, CacheItem.State.QUEUED);
		File oldFile = app.getFileStreamPath("old.cache");
		assertTrue(oldFile.exists());

		// Loads old.cache into the current entries, and the file is deleted once the merge is
		// done.
		service.queueMergeAndDelete("old.cache");
		runNext(AudioCacheLoader.class);
		awaitBroadcast(AudioCacheService.BROADCAST_LOADED);
		assertTrue(service.isDownloaded(url));
		assertTrue(service.isCached(kept));
		// The deletion can land after the LOADED broadcast, so it is awaited on its own.
		await(() -> !oldFile.exists());

		// marked not found, so it is not asked for again
		service.queueMergeAndDelete("old.cache");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAFileNoLongerCurrentIsRecordedByTheUpdater() throws Exception {
		AudioCacheService service = bind();
		service.selectFile("then.cache");
		String url = base + "/song.mp3";
		assertTrue(service.download(url, false, true, autoPlay()));
		shadowOf(app).getNextStartedService(); // the load of then.cache, left unrun
		// The download request is kept and run only after the current file has changed.
		Intent request = shadowOf(app).getNextStartedService();
		service.selectFile("now.cache");
		// Drops the save and load queued by the switch, so the next started service is the one the
		// downloader asks for.
		shadowOf(app).clearStartedServices();

		controllers.add(Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1));
		// The downloader's file is no longer current, so the next service it starts must be
		// AudioCacheUpdater.
		await(() -> shadowOf(app).peekNextStartedService() != null);
		ServiceController<AudioCacheUpdater> updater = runNext(AudioCacheUpdater.class);
		// The updater, not the service, holds the foreground while it records the download in
		// then.cache.
		assertTrue(inForeground(updater.get()));
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.load(app, "then.cache");
		assertTrue(saved.isDownloaded(url));
		assertEquals(last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH), saved.getPath(url));
		// now.cache never learns of the download; only then.cache records it, with the same path
		// that was broadcast.
		assertFalse(service.isCached(url));
		assertTrue(autoPlayed());
		assertFalse(inForeground(service));
	}

	@Test
	public void aFullCacheDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
		AudioCacheService service = bind();
		String url = download(service, "/song.mp3", null);
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		File file = new File(service.getPath(url));

		// Queueing as many new entries as the default size pushes the downloaded entry out as the
		// least recently used one.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setState(base + "/" + i + ".mp3", CacheItem.State.QUEUED);
		}
		awaitBroadcast(AudioCacheService.BROADCAST_DELETED);
		assertEquals(url, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// The first queued entry survives, so only the oldest item was dropped.
		assertTrue(service.isCached(base + "/0.mp3"));
	}

	@Test
	public void theBoundApiReadsAndSetsItems() throws Exception {
		AudioCacheService service = bind();
		String url = download(service, "/song.mp3", null);
		awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		assertTrue(service.isCached(url));
		assertTrue(service.isDownloaded(url));
		assertTrue(new File(service.getPath(url)).exists());
		assertTrue(service.getFileName(url).endsWith("-song.mp3"));
		assertFalse(service.isCached(base + "/other.mp3"));
		// An unknown URL is not cached, yet getItem still returns an item in READY.
		assertEquals(CacheItem.State.READY, service.getItem(base + "/other.mp3").state);

		received.clear();
		service.setProgress(url, 40, CacheItem.State.DOWNLOADING);
		service.setState(url, CacheItem.State.READY);
		service.setAvailable(url, false);
		// Delivers the broadcasts posted by the three calls above.
		shadowOf(Looper.getMainLooper()).idle();
		// Only two statuses arrive, so setAvailable sends no status broadcast; its effect shows
		// only through isDownloaded.
		assertEquals(Arrays.asList(url + " DOWNLOADING", url + " READY"), statuses());
		assertEquals(40, service.getItem(url).progress);
		assertFalse(service.isDownloaded(url));
	}
}
