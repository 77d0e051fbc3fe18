/*
 * Drives AudioCacheService and its three workers against a local HTTP server that sends a
 * 20000-byte body and, for paths starting with /slow, stalls after the first 1000 bytes until the
 * release latch opens. Requests reach the service through onStartCommand. Each worker intent it
 * starts is taken from the shadow application, sent through a Parcel and run on the test thread
 * with onHandleIntent. The main looper is then idled so the broadcasts it posted are recorded.
 * Every URL a test builds registers its cache file in files, and tearDown deletes those files
 * after the server stops.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService with its workers; the test plays the host: it hands the started intents to the workers and runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action, broadcast and extra name used below.
	 */
	private static final String P = "com.dalteno.ringtoneislamicmp3offline.";
	/**
	 * setUp fills it with (byte) i, so the content repeats 0..255 and wraps: index 300 holds
	 * (byte) 300 = 44, which lets a byte-for-byte compare catch shifted or truncated data.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The Accept header of each request, in arrival order; its size is also the number of requests
	 * the server has answered.
	 */
	private final List<String> acceptHeaders = new ArrayList<>();
	/**
	 * Holds /slow responses after their first 1000 bytes; tearDown opens it too, so a stalled
	 * handler does not wait out its 10 s.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Cache files and folders to remove after each test, in order, so a child listed before its
	 * folder is deleted first.
	 */
	private final List<File> files = new ArrayList<>();
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, read back later through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool lets a stalled /slow exchange run without holding up any other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			// Only .html paths are labelled text/html, which the downloader must refuse;
			// everything else claims to be audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is announced up front, so a client reading a stalled /slow body
			// still expects 19000 more bytes.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 1000 bytes are flushed before any stall, so the download has visibly
				// started and reached DOWNLOADING while the rest is held back.
				out.write(AUDIO, 0, 1000);
				out.flush();
				if (path.startsWith("/slow")) {
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(AUDIO, 1000, AUDIO.length - 1000);
			} catch (final InterruptedException e) {
				// Restores the interrupt flag the await cleared; the body is then left short.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		// The controller is kept so a test can destroy this service and check what a second
		// instance loads.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = bind(controller.get());
	}

	@After
	public void tearDown() {
		// Opened before stopping the server so a handler still parked on the latch finishes at
		// once.
		release.countDown();
		server.stop(0);
		for (final File file : files) {
			file.delete();
		}
	}

	private String url(final String path) {
		// The port differs per test run, so URLs and their derived cache paths are built fresh
		// each time.
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		// AudioCacheMap derives the same file path the service will use for this URL, so whatever
		// gets downloaded is cleaned up.
		files.add(new File(new AudioCacheMap().createFilePath(url)));
		return url;
	}

	/** The screens reach the service through its binder. */
	private AudioCacheService bind(final AudioCacheService service) {
		// The service instance is taken back out of the binder's serviceRef, as a bound screen
		// would obtain it.
		return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
	}

	private void send(final AudioCacheService service, final String action, final String extra, final String value) {
		// Builds the action P + "AudioCache.action." + action with one string extra P + "extra." +
		// extra; flags 0 and startId 1.
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
	}

	/** The next intent the app started, as the platform hands it over: through a Parcel. */
	private Intent nextStarted(final Class<?> worker) {
		final Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("nothing started", started);
		assertEquals(worker.getName(), started.getComponent().getClassName());
		// A parcel round trip delivers only what survives marshalling, as a real start would.
		final Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Without the test's class loader, parcelable extras read back from the parcel could not
		// be unmarshalled.
		delivered.setExtrasClassLoader(getClass().getClassLoader());
		return delivered;
	}

	/** Starts the worker with the next started intent, runs its work and delivers its broadcasts. */
	private Intent runNext(final Class<? extends IntentService> worker) {
		final Intent intent = nextStarted(worker);
		// The worker is created with the intent and its onHandleIntent runs synchronously on the
		// test thread; idle then delivers what it posted to the main looper.
		invoke(Robolectric.buildService(worker, intent).create().get(), intent);
		idle();
		return intent;
	}

	private static void invoke(final IntentService service, final Intent intent) {
		// Each call goes through the worker's own class, because onHandleIntent is protected on
		// IntentService; any type other than the first two is cast to AudioCacheSaver.
		if (service instanceof FileDownloader) {
			((FileDownloader) service).onHandleIntent(intent);
		} else if (service instanceof AudioCacheLoader) {
			((AudioCacheLoader) service).onHandleIntent(intent);
		} else {
			((AudioCacheSaver) service).onHandleIntent(intent);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(final BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 10 s, idling the main looper every 10 ms so work done on other threads
		// can post its results; the assertion fails once the deadline passes.
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	/** The last broadcast of the service with this action, or null. */
	private Intent broadcast(final String action) {
		Intent found = null;
		// Iterates over a copy so a broadcast recorded meanwhile cannot disturb the loop; the last
		// match wins.
		for (final Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private String download(final String path) {
		final String uri = url(path);
		send(cache, "DOWNLOAD", "FROM_URI", uri);
		runNext(FileDownloader.class);
		return uri;
	}

	@Test
	public void downloadFetchesTheFileIntoTheCacheOnce() throws Exception {
		// One full download: DOWNLOAD, then the started FileDownloader runs to completion.
		final String uri = download("/sura.mp3");

		assertEquals(uri, broadcast("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
		final Intent downloaded = broadcast("DOWNLOADED");
		final String path = downloaded.getStringExtra(P + "extra.TO_PATH");
		assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, cache.getFilePath(uri));
		assertTrue(path.startsWith(cache.getCacheDirPath() + "/") && path.endsWith(".mp3"));
		assertTrue(cache.isCached(uri));
		assertTrue(cache.getItem(uri).downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
		assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(new File(path).toPath()));
		assertFalse(new File(cache.getTempPath(uri)).exists());
		assertEquals("audio/*", acceptHeaders.get(0));

		// A second DOWNLOAD of a cached URI is answered directly with ALREADY_IN_CACHE and starts
		// no worker.
		send(cache, "DOWNLOAD", "FROM_URI", uri);
		assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());

		// A service that has forgotten the item: the downloader finds the file and fetches nothing.
		final AudioCacheService fresh = bind(Robolectric.buildService(AudioCacheService.class).create().get());
		send(fresh, "DOWNLOAD", "FROM_URI", uri);
		runNext(FileDownloader.class);
		assertTrue(fresh.isCached(uri));
		// Still exactly one request: the fresh service's downloader fetched nothing.
		assertEquals(1, acceptHeaders.size());
	}

	@Test
	public void refusedTypeAndFailedConnectionGoToError() throws Exception {
		// The .html path is served as text/html, which the downloader refuses before any
		// DOWNLOADING broadcast and before writing a file.
		final String page = download("/page.html");
		Intent error = broadcast("ERROR");
		assertEquals(page, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
		assertFalse(cache.isCached(page));
		assertNull(broadcast("DOWNLOADING"));
		assertFalse(new File(cache.createFilePath(page)).exists());

		final int closedPort;
		// Binding and then closing a socket yields a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final String nowhere = "http://127.0.0.1:" + closedPort + "/a.mp3";
		send(cache, "DOWNLOAD", "FROM_URI", nowhere);
		runNext(FileDownloader.class);
		error = broadcast("ERROR");
		assertEquals(nowhere, error.getStringExtra(P + "extra.FILE"));
		// The wording comes from the platform's connection error, so only a non-empty message is
		// required.
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(nowhere));
		assertNull(broadcast("DOWNLOADING"));
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws Exception {
		final String uri = url("/slow.mp3");
		send(cache, "DOWNLOAD", "FROM_URI", uri);
		// The worker is built by hand because its onHandleIntent blocks on the stalled body and
		// must run on its own thread.
		final Intent request = nextStarted(FileDownloader.class);
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		final Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		// DOWNLOADING is reached once the first 1000 bytes are in, while the server still holds
		// the rest.
		await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

		// Cancelling starts a CANCEL intent for FileDownloader rather than acting on the worker
		// directly.
		cache.cancelDownload(uri);
		final Intent cancel = nextStarted(FileDownloader.class);
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		// The cancel is delivered while onHandleIntent is still running, with its own startId 2.
		downloader.onStartCommand(cancel, 0, 2);
		// Opening the latch lets the blocked read go on, so the worker can notice the cancel and
		// give up.
		release.countDown();
		worker.join(10000);
		idle();

		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
		assertFalse(cache.isCached(uri));
		assertNull(broadcast("DOWNLOADED"));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(new File(cache.getTempPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFileAndTheListenerHearsEachChange() throws Exception {
		final List<String> heard = new ArrayList<>();
		// Records every state the service reports for any URI, in order.
		cache.setListener((fromUri, state) -> heard.add(state.name()));
		final String uri = download("/dua.mp3");
		final String path = cache.getFilePath(uri);

		send(cache, "DELETE", "FROM_URI", uri);
		// DELETED arrives asynchronously, so the test polls for it.
		await(() -> broadcast("DELETED") != null);

		assertEquals(uri, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
		// After deletion the item stays known, back in READY.
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
		// QUEUED, DOWNLOADING and DOWNLOADED come from the download and READY from the delete.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), heard);
		int statusChanges = 0;
		for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
				assertEquals(uri, intent.getStringExtra(P + "extra.FILE"));
				statusChanges++;
			}
		}
		// One STATUS_CHANGE broadcast per listener call, each naming the URI in its FILE extra.
		assertEquals(4, statusChanges);
	}

	@Test
	public void aFileThatCannotBeDeletedIsAnError() throws Exception {
		// A folder with a file inside makes File.delete fail, since a non-empty directory cannot
		// be deleted.
		final File folder = new File(cache.getCacheDirPath(), "busy");
		final File inside = new File(folder, "x");
		folder.mkdirs();
		new FileOutputStream(inside).close();
		files.add(inside);
		files.add(folder);
		// Registered as downloaded at the folder's path, so the service treats the folder as the
		// cached file.
		cache.setFilePath("http://x/busy.mp3", folder.getPath());
		cache.setDownloaded("http://x/busy.mp3", true);

		// The request is accepted because the item is known; the failure is only reported later as
		// an ERROR broadcast.
		assertTrue(cache.deleteCachedFile("http://x/busy.mp3"));
		await(() -> broadcast("ERROR") != null);

		assertEquals("http://x/busy.mp3", broadcast("ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
				broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		// A failed delete leaves the item cached.
		assertTrue(cache.isCached("http://x/busy.mp3"));
		// An unknown URI is refused at once with false.
		assertFalse(cache.deleteCachedFile("http://x/unknown.mp3"));
	}

	@Test
	public void saveCacheAndLoadCacheKeepTheEntries() {
		// Version 7 and DOWNLOADED make the reloaded entry distinguishable from defaults.
		cache.setItem("http://x/a.mp3", 7, CacheItem.CacheState.DOWNLOADED);
		cache.setFilePath("http://x/a.mp3", "/c/a.mp3");
		cache.setDownloaded("http://x/a.mp3", true);
		cache.setItem("http://x/b.mp3", 0, CacheItem.CacheState.QUEUED);

		send(cache, "SAVE_CACHE", "FILENAME", "saved.dat");
		runNext(AudioCacheSaver.class);
		assertEquals("saved.dat", broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
		// The first service is destroyed, so whatever the second one holds must come from
		// saved.dat.
		controller.destroy();

		final AudioCacheService other = bind(Robolectric.buildService(AudioCacheService.class).create().get());
		send(other, "LOAD_CACHE", "FILENAME", "saved.dat");
		runNext(AudioCacheLoader.class);

		assertEquals("saved.dat", broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
		final CacheItem a = other.getItem("http://x/a.mp3");
		assertTrue(a.downloaded);
		assertEquals(7, a.version);
		assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
		assertEquals("/c/a.mp3", a.filePath);
		assertEquals(CacheItem.CacheState.QUEUED, other.getStatus("http://x/b.mp3"));
		// b was saved but never marked downloaded, so it is known but not cached.
		assertFalse(other.isCached("http://x/b.mp3"));
		assertFalse(other.contains("http://x/c.mp3"));
	}

	@Test
	public void loadingAMissingFileGivesAnEmptyCacheAndABadFileAnError() throws Exception {
		// An entry present before loading must be gone afterwards: loading replaces the map.
		cache.setStatus("http://x/a.mp3", CacheItem.CacheState.READY);
		// A missing file still reports LOADED, with an empty cache.
		send(cache, "LOAD_CACHE", "FILENAME", "missing.dat");
		runNext(AudioCacheLoader.class);
		assertNotNull(broadcast("LOADED"));
		assertFalse(cache.contains("http://x/a.mp3"));

		// Written into the app's private files, where the loader reads by name.
		try (OutputStream out = app.openFileOutput("bad.dat", 0)) {
			out.write("not json".getBytes());
		}
		send(cache, "LOAD_CACHE", "FILENAME", "bad.dat");
		runNext(AudioCacheLoader.class);
		// A parse failure is broadcast as ERROR with an empty FILE extra, since no URI is
		// involved.
		assertEquals("", broadcast("ERROR").getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void requestCacheSavesTheLoadedFileBeforeLoadingAnother() throws Exception {
		cache.requestCache("first.dat");
		// The first request starts only a loader.
		assertEquals("first.dat", runNext(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
		cache.setItem("http://x/a.mp3", 3, CacheItem.CacheState.READY);
		// Asking again for the loaded file starts nothing.
		cache.requestCache("first.dat");
		assertNull(shadowOf(app).getNextStartedService());

		cache.requestCache("second.dat");
		// Switching files first saves the current one, then loads the new one.
		assertEquals("first.dat", runNext(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
		assertEquals("second.dat", nextStarted(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
		try (java.io.InputStream in = app.openFileInput("first.dat")) {
			// The saved text contains the URI with its slashes escaped as \/, as JSON writers such
			// as org.json emit them.
			assertTrue(new String(in.readAllBytes()).contains("http:\\/\\/x\\/a.mp3"));
		}
	}
}
