/*
 * Runs one set of tests against each of the five screen playlist managers. Each is an
 * IntentService with its own names for the static setter, getter, status reader and busy checks,
 * gathered into a Manager. Intents are built from the package prefix, the screen number and an
 * action, then passed straight to onHandleIntent. Results are read from the broadcasts Robolectric
 * recorded, the static playlist and the stored status. The tests cover a save and load round trip,
 * failed loads, expanding resource arrays with an optional save, and cancelling a running
 * expansion and later work.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each screen's playlist manager, driven by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Prefix of every action, extra and broadcast name used below.
	 */
	private static final String P = "com.dalteno.ringtoneislamicmp3offline.";
	/**
	 * Extra keys carry no screen number, unlike the action and broadcast names built by intent and
	 * broadcast.
	 */
	private static final String FILENAME = P + "PlaylistManager.extra.FILENAME";
	private static final String STATUS = P + "PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = P + "PlaylistManager.extra.PLAYLIST_ID";

	/** A manager with its own names for the static playlist and status helpers. */
	static final class Manager {
		/**
		 * Screen number used in action names, the JSON file name and the resource array names.
		 */
		final String screen;
		final Class<? extends IntentService> type;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Every check must be false when the manager is idle and true while an expansion runs.
		 */
		final List<Predicate<ContextWrapper>> busy;

		@SafeVarargs
		Manager(final String screen, final Class<? extends IntentService> type, final Consumer<Playlist> set,
				final Supplier<Playlist> get, final Function<ContextWrapper, PlaylistStatus> status,
				final Predicate<ContextWrapper>... busy) {
			this.screen = screen;
			this.type = type;
			this.set = set;
			this.get = get;
			this.status = status;
			this.busy = Arrays.asList(busy);
		}

		@Override
		public String toString() {
			// The parameterized runner names each case by this through "{0}", so tests show as the
			// manager class.
			return type.getSimpleName();
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row gives the screen, service class, setter, getter, status reader and then the
		// busy checks. Screen 205773 supplies isLoading and isSaving where the others supply the
		// OrExpanding variants.
		return Arrays.asList(new Object[][] {
				{ new Manager("205767", Audio205767_PlaylistManager.class, Audio205767_PlaylistManager::setPlaylist,
						Audio205767_PlaylistManager::getPlaylist, Audio205767_PlaylistManager::readStatus,
						Audio205767_PlaylistManager::isExpanding, Audio205767_PlaylistManager::isLoadingOrExpanding,
						Audio205767_PlaylistManager::isSavingOrExpanding) },
				{ new Manager("205773", Audio205773_PlaylistManager.class, Audio205773_PlaylistManager::setCurrentPlaylist,
						Audio205773_PlaylistManager::getCurrentPlaylist, Audio205773_PlaylistManager::getStatus,
						Audio205773_PlaylistManager::isExpanding, Audio205773_PlaylistManager::isLoading,
						Audio205773_PlaylistManager::isSaving) },
				{ new Manager("205778", Audio205778_PlaylistManager.class, Audio205778_PlaylistManager::setCurrentPlaylist,
						Audio205778_PlaylistManager::getCurrentPlaylist, Audio205778_PlaylistManager::getStatus,
						Audio205778_PlaylistManager::isExpanding, Audio205778_PlaylistManager::isLoadingOrExpanding,
						Audio205778_PlaylistManager::isSavingOrExpanding) },
				{ new Manager("205780", Audio205780_PlaylistManager.class, Audio205780_PlaylistManager::setCurrentPlaylist,
						Audio205780_PlaylistManager::getCurrentPlaylist, Audio205780_PlaylistManager::getStatus,
						Audio205780_PlaylistManager::isExpanding, Audio205780_PlaylistManager::isLoadingOrExpanding,
						Audio205780_PlaylistManager::isSavingOrExpanding) },
				{ new Manager("205783", Audio205783_PlaylistManager.class, Audio205783_PlaylistManager::setPlaylist,
						Audio205783_PlaylistManager::getPlaylist, Audio205783_PlaylistManager::readStatus,
						Audio205783_PlaylistManager::isExpanding, Audio205783_PlaylistManager::isLoadingOrExpanding,
						Audio205783_PlaylistManager::isSavingOrExpanding) } });
	}

	private final Manager m;
	private final Application app = RuntimeEnvironment.getApplication();
	private final String file;
	private IntentService service;

	public PlaylistManagersTest(final Manager manager) {
		m = manager;
		// Screen 205767 gives Audio205767_playlist.json in the app's files directory.
		file = "Audio" + m.screen + "_playlist.json";
	}

	@Before
	public void setUp() {
		// A new service is built for each test. The static playlist is cleared because it is
		// shared across tests and service instances.
		service = Robolectric.buildService(m.type).create().get();
		m.set.accept(null);
	}

	private Intent intent(final String action) {
		// For screen 205767 and SAVE this is the prefix plus
		// Audio205767.PlaylistManager.action.SAVE, addressed explicitly to the manager class.
		return new Intent(P + "Audio" + m.screen + ".PlaylistManager.action." + action, null, app, m.type);
	}

	private Intent expandIntent(final int files, final int titles, final int descriptions, final int types) {
		return intent("EXPAND").putExtra(P + "PlaylistManager.extra.FILES_RES_ID", files)
				.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", titles)
				.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptions)
				.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", types);
	}

	private void handle(final Intent intent) {
		// Calls onHandleIntent on the calling thread, bypassing the IntentService queue, so handle
		// returns only once the manager has finished.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
	}

	/** The last broadcast of this manager with the given name, or null. */
	private Intent broadcast(final String name) {
		// Recorded broadcasts accumulate during a test, so the loop keeps scanning and the last
		// match wins.
		Intent found = null;
		for (final Intent i : shadowOf(app).getBroadcastIntents()) {
			if ((P + "Audio" + m.screen + ".PlaylistManager.broadcast." + name).equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	private Playlist emptyPlaylist() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// A playlist with only the screen's folder id and no items, for cases where its content
		// does not matter.
		builder.id = PlaylistTest.folder(m.screen);
		return builder.build();
	}

	private PlaylistStatus status() {
		return m.status.apply(app);
	}

	@Test
	public void savesTheSetPlaylistAndLoadsItBack() {
		final Playlist.PlaylistBuilder builder = PlaylistTest.fromResources(app, m.screen);
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.ownerName = "Audio" + m.screen;
		final Playlist saved = builder.build();
		// Current index 1 must survive the file round trip, together with repeat mode, folder and
		// owner name.
		saved.setCurrentIndex(1);
		m.set.accept(saved);

		handle(intent("SAVE").putExtra(FILENAME, file));
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(file, broadcast("PLAYLIST_SAVED").getStringExtra(FILENAME));
		assertTrue(new File(app.getFilesDir(), file).isFile());

		// Clearing the static playlist first proves that the loaded playlist comes from the file.
		m.set.accept(null);
		handle(intent("LOAD").putExtra(FILENAME, file));
		assertEquals(file, broadcast("PLAYLIST_LOADED").getStringExtra(FILENAME));
		// A successful load leaves the status FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, status());
		final Playlist loaded = m.get.get();
		assertTrue(loaded.matches(saved));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(saved.folder, loaded.folder);
		assertEquals(saved.ownerName, loaded.ownerName);
	}

	@Test
	public void loadReportsMissingStaleMalformedAndUnnamedFiles() throws Exception {
		handle(intent("LOAD").putExtra(FILENAME, "none.json"));
		assertEquals("NOT_FOUND", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

		m.set.accept(emptyPlaylist());
		handle(intent("SAVE").putExtra(FILENAME, file));
		m.set.accept(null);
		final File saved = new File(app.getFilesDir(), file);
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Moves the saved timestamp back two days (2 × 86400000 ms). With a one-day MAX_AGE the
		// load reports STALE and sets no playlist.
		json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		handle(intent("LOAD").putExtra(FILENAME, file).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
		assertEquals("STALE", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
		assertNull(m.get.get());

		// Truncated JSON must give ERROR_LOADING and leave every busy check false.
		Files.write(saved.toPath(), "{\"items\": [".getBytes("UTF-8"));
		handle(intent("LOAD").putExtra(FILENAME, file));
		assertEquals("ERROR_LOADING", broadcast("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
		for (final Predicate<ContextWrapper> busy : m.busy) {
			assertFalse(busy.test(app));
		}

		// A LOAD without a filename reports through the ERROR broadcast instead of
		// PLAYLIST_NOT_LOADED, and sets the status to ERROR_LOADING.
		handle(intent("LOAD"));
		assertEquals("ERROR_LOADING", broadcast("ERROR").getStringExtra(STATUS));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandsTheScreenArraysAndSavesAfter() {
		// Titles are read first so the size and the last title can be compared after expansion.
		final String[] titles = app.getResources().getStringArray(PlaylistTest.array(app, m.screen, "titles"));
		m.set.accept(emptyPlaylist());

		// The four array ids are the screen's real resources. SAVE_AFTER_EXPANDING makes the same
		// intent also save the result under FILENAME.
		handle(expandIntent(PlaylistTest.array(app, m.screen, "files"), PlaylistTest.array(app, m.screen, "titles"),
				PlaylistTest.array(app, m.screen, "descriptions"), PlaylistTest.array(app, m.screen, "types"))
				.putExtra(FILENAME, file).putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));

		assertEquals(PlaylistTest.folder(m.screen), broadcast("PLAYLIST_EXPANDED").getStringExtra(PLAYLIST_ID));
		final Playlist expanded = m.get.get();
		assertEquals(titles.length, expanded.size());
		assertEquals(titles[titles.length - 1], expanded.getItem(titles.length - 1).title);
		assertEquals(PlaylistTest.folder(m.screen), expanded.folder);
		assertEquals(file, broadcast("PLAYLIST_SAVED").getStringExtra(FILENAME));
		assertEquals(PlaylistStatus.SAVED, status());

		m.set.accept(null);
		// Ids 1 to 4 are not string arrays of the app, and no playlist is set. The ERROR broadcast
		// reports ERROR_EXPANDING and carries no PLAYLIST_ID.
		handle(expandIntent(1, 2, 3, 4));
		assertEquals("ERROR_EXPANDING", broadcast("ERROR").getStringExtra(STATUS));
		assertNull(broadcast("ERROR").getStringExtra(PLAYLIST_ID));
	}

	@Test
	public void cancelStopsARunningExpansionAndTheNextLoad() throws Exception {
		// requested signals that the server got the fetch. release holds back the response, so the
		// expansion is still running when CANCEL arrives.
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.m3u", exchange -> {
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			final byte[] body = "#EXTINF:5,Late\nlate.mp3\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final Playlist unexpanded = emptyPlaylist();
		m.set.accept(unexpanded);
		// Swaps the service's base context so that ids 1 to 4 resolve to one playlist-type entry
		// at the slow URL.
		ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", PlaylistTest.withArrays(app.getBaseContext(),
				Map.of(1, new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u" },
						2, new String[] { "Remote" }, 3, new String[] { "" }, 4, new String[] { "playlist" })));
		try {
			// The expansion runs on its own thread because handle blocks until the server answers.
			final Thread worker = new Thread(() -> handle(expandIntent(1, 2, 3, 4)));
			worker.start();
			// Busy checks are made only once the request has reached the server, so the expansion
			// is known to be in progress.
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			for (final Predicate<ContextWrapper> busy : m.busy) {
				assertTrue(busy.test(app));
			}

			// CANCEL goes through onStartCommand rather than handle, so it lands while
			// onHandleIntent is still blocked on the worker thread.
			service.onStartCommand(intent("CANCEL"), 0, 2);
			// The fetch is released only after the cancel. The expansion then gets its response,
			// yet must report CANCELLED_EXPANDING and keep the original playlist object.
			release.countDown();
			worker.join(10000);

			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
			assertEquals("CANCELLED_EXPANDING", broadcast("ERROR").getStringExtra(STATUS));
			assertEquals(unexpanded.id, broadcast("ERROR").getStringExtra(PLAYLIST_ID));
			assertNull(broadcast("PLAYLIST_EXPANDED"));
			assertSame(unexpanded, m.get.get());
			for (final Predicate<ContextWrapper> busy : m.busy) {
				assertFalse(busy.test(app));
			}
		} finally {
			// A second countDown has no effect on a released latch. It frees the server handler if
			// an assertion failed before the first one.
			release.countDown();
			server.stop(0);
		}

		// After that cancel, SAVE still succeeds but the next LOAD reports CANCELLED_LOADING.
		handle(intent("SAVE").putExtra(FILENAME, file));
		handle(intent("LOAD").putExtra(FILENAME, file));
		assertEquals("CANCELLED_LOADING", broadcast("ERROR").getStringExtra(STATUS));
		assertNotNull(broadcast("PLAYLIST_SAVED"));
		assertNull(broadcast("PLAYLIST_LOADED"));

		// On a fresh service, a CANCEL sent before any work makes the next expansion report
		// CANCELLED_EXPANDING. Ids 1 to 4 are not mapped in this service's context.
		service = Robolectric.buildService(m.type).create().get();
		service.onStartCommand(intent("CANCEL"), 0, 1);
		handle(expandIntent(1, 2, 3, 4));
		assertEquals("CANCELLED_EXPANDING", broadcast("ERROR").getStringExtra(STATUS));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}
}
