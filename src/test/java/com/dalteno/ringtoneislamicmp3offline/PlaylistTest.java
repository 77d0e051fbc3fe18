/*
 * Tests the Playlist and AudioItem rules that the screens, service and managers use. The cases are
 * building a screen's playlist from its four resource arrays, parsing track types, and moving
 * through tracks under each repeat and shuffle mode. They also cover identity against content
 * matching, parceling, index lookups, loading from a file, and expanding m3u and pls entries
 * fetched from a local HTTP server. The static helpers here are also used by PlaylistManagersTest,
 * so their naming schemes must match the app's resources and assets.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The playlist rules the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Each screen has files, titles, descriptions and types arrays named as array builds them.
	 */
	static final String[] SCREENS = { "205767", "205773", "205778", "205780", "205783" };

	private final Application app = RuntimeEnvironment.getApplication();

	static int array(final Context context, final String screen, final String kind) {
		// Screen 205767 with kind titles gives the array Audio205767_track_titles. getIdentifier
		// returns 0 when no such array exists.
		return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", context.getPackageName());
	}

	static String folder(final String screen) {
		// Serves both as the playlist id and as the asset folder holding that screen's tracks.
		return "Audio" + screen + "/playlist_681796_245788_" + screen;
	}

	static Playlist.PlaylistBuilder fromResources(final Context context, final String screen) {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The id is set before fromResources; the built playlist's folder is then this id, as the
		// screen test asserts.
		builder.id = folder(screen);
		return builder.fromResources(context, array(context, screen, "files"), array(context, screen, "titles"),
				array(context, screen, "descriptions"), array(context, screen, "types"));
	}

	/** A context whose resources answer the given ids with the given string arrays. */
	static ContextWrapper withArrays(final Context base, final Map<Integer, String[]> arrays) {
		final Resources real = base.getResources();
		// The subclass reuses the real assets, display metrics and configuration, so any id
		// missing from the map still resolves through super.
		final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(final int id) {
				return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
			}
		};
		// Only getResources is overridden; every other call goes to the base context.
		return new ContextWrapper(base) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}

	@Test
	public void eachScreenBuildsAnOfflinePlaylistOfPlayableAssets() throws Exception {
		for (final String screen : SCREENS) {
			final String[] files = app.getResources().getStringArray(array(app, screen, "files"));
			final String[] titles = app.getResources().getStringArray(array(app, screen, "titles"));
			final Playlist.PlaylistBuilder builder = fromResources(app, screen);
			builder.ownerName = "Audio" + screen;
			final Playlist playlist = builder.build();

			// No type entry of any screen needs expansion, so every track plays offline.
			assertFalse(Playlist.isExpandable(app, array(app, screen, "types"), array(app, screen, "files")));
			assertEquals(files.length, playlist.size());
			assertEquals(folder(screen), playlist.folder);
			assertEquals("Audio" + screen, playlist.ownerName);
			// A new playlist has no current track until it is advanced.
			assertEquals(-1, playlist.getCurrentIndex());
			for (int i = 0; i < files.length; i++) {
				final AudioItem item = playlist.getItem(i);
				assertEquals(files[i], item.uri);
				assertEquals(titles[i], item.title);
				assertTrue(item.isAsset() && !item.isRemote() && !item.isDownloadable());
				// open throws if the asset is missing, so each track must exist at folder/uri.
				app.getAssets().open(playlist.folder + "/" + item.uri).close();
			}
		}
	}

	@Test
	public void trackTypesAreReadIgnoringCase() {
		// Pairs of input and expected type. Empty and unknown strings fall back to ASSET, case is
		// ignored, and url and stream map to REMOTE and LIVE.
		final String[][] table = { { "asset", "ASSET" }, { "", "ASSET" }, { "odd", "ASSET" }, { "File", "FILE" },
				{ "url", "REMOTE" }, { "REMOTE", "REMOTE" }, { "live", "LIVE" }, { "stream", "LIVE" }, { "Playlist", "PLAYLIST" } };
		for (final String[] row : table) {
			assertEquals(row[0], row[1], AudioItem.SourceType.parse(row[0]).name());
		}
		assertTrue(AudioItem.SourceType.LIVE.isLive() && !AudioItem.SourceType.REMOTE.isLive());
		// A playlist type entry makes the arrays expandable. So does a url entry whose file ends
		// in .PLS in any case. Ids 1 and 2 are answered by withArrays.
		assertTrue(Playlist.isExpandable(withArrays(app, Map.of(1, new String[] { "url", "playlist" },
				2, new String[] { "a.mp3", "b" })), 1, 2));
		assertTrue(Playlist.isExpandable(withArrays(app, Map.of(1, new String[] { "url" },
				2, new String[] { "http://h/radio.PLS" })), 1, 2));
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		// Screen 205767 has three tracks, and the playlist starts in the OFF repeat mode named by
		// the assert messages.
		final Playlist p = fromResources(app, "205767").build();

		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		// Trace: MANUAL moves from -1 to 0 and then to 1, COMPLETED moves to 2, and a further
		// COMPLETED returns false and stays on 2.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertFalse("OFF stops at the end", p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertTrue(p.previous());
		assertFalse("OFF stops at the start", p.previous());
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK: COMPLETED returns false and stays on track 0, while MANUAL still moves on to
		// 1.
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: COMPLETED goes from 2 to 0, and previous goes from 0 back to
		// 2.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.isCurrent(2) && !p.isCurrent(0));
		assertEquals(p.getItem(2), p.getCurrentItem());

		p.setCurrentIndex(-1);
		assertNull(p.getCurrentItem());
	}

	@Test
	public void shuffleChangesOnlyThePlayOrder() {
		final Playlist sequential = fromResources(app, "205783").build();
		final Playlist.PlaylistBuilder builder = fromResources(app, "205783");
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		final Playlist shuffled = builder.build();

		final List<Integer> visited = new ArrayList<>();
		// Under OFF, advancing from -1 until it returns false visits each of the three indices
		// once.
		while (shuffled.advance(Playlist.AdvanceReason.COMPLETED)) {
			visited.add(shuffled.getCurrentIndex());
		}
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(visited));
		assertEquals(3, visited.size());
		// A shuffle can happen to produce 0,1,2, so hasSameOrder is compared with that outcome
		// instead of being asserted false.
		assertEquals(visited.equals(Arrays.asList(0, 1, 2)), shuffled.hasSameOrder(sequential));
		assertTrue(shuffled.hasSameOrder(shuffled));
		assertTrue("display order kept", shuffled.matches(sequential));
		// getItem keeps display order whatever the shuffle.
		for (int i = 0; i < 3; i++) {
			assertTrue(shuffled.getItem(i).isSameAs(sequential.getItem(i)));
		}

		shuffled.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// After switching back to SEQUENTIAL, advancing from 0 goes to 1.
		shuffled.setCurrentIndex(0);
		shuffled.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals("sequential again follows the display order", 1, shuffled.getCurrentIndex());
	}

	@Test
	public void sameMeansSameIdWhileMatchingNeedsTheSameItems() {
		final Playlist full = fromResources(app, "205780").build();
		final Playlist.PlaylistBuilder emptyBuilder = new Playlist.PlaylistBuilder(app);
		emptyBuilder.id = folder("205780");
		final Playlist empty = emptyBuilder.build();
		final Playlist other = fromResources(app, "205773").build();

		// isSameAs compares ids only, so an empty playlist with the same id counts. matches also
		// needs the same items, and never matches a String.
		assertTrue(full.isSameAs(empty));
		assertFalse(full.isSameAs(other) || full.isSameAs(null));
		assertTrue(full.matches(full) && full.matches(fromResources(app, "205780").build()));
		assertFalse(full.matches(empty) || full.matches(other) || full.matches("Audio205780"));

		final AudioItem item = full.getItem(1);
		// Same uri and title with a different description and type is the same item. The same uri
		// with another title is not. Two nulls count as the same.
		final AudioItem copy = new AudioItem(item.uri, item.title, "other words", AudioItem.SourceType.FILE);
		assertTrue(AudioItem.areSame(null, null) && AudioItem.areSame(item, copy));
		assertFalse(AudioItem.areSame(null, item) || item.isSameAs(null)
				|| item.isSameAs(new AudioItem(item.uri, "x", "", AudioItem.SourceType.ASSET)));

		final Parcel parcel = Parcel.obtain();
		item.artist = "Artist";
		// The artist is set after construction and must survive parceling, as must the ASSET type.
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		final AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(back.isSameAs(item));
		assertEquals("Artist", back.artist);
		assertEquals(AudioItem.SourceType.ASSET, back.type);
	}

	@Test
	public void indexLookups() {
		final Playlist p = fromResources(app, "205778").build();
		final AudioItem second = p.getItem(1);

		// Lookup ignores the type, so a REMOTE copy with the same uri and title still finds index
		// 1. The empty item gives -1.
		assertEquals(1, p.indexOf(new AudioItem(second.uri, second.title, "", AudioItem.SourceType.REMOTE)));
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		assertEquals(2, p.indexOfUri("allahu_akbar_tone.mp3"));
		assertEquals(-1, p.indexOfUri("none.mp3"));
		assertEquals("subhanallah_tone.mp3", p.getTrackUri(0));
		// Screen 205778 has three tracks, so index 3 or -1 gives null from getTrackUri and
		// getItem.
		assertNull(p.getTrackUri(3));
		assertNull(p.getItem(-1));
		assertTrue(p.isValidIndex(2) && !p.isValidIndex(3) && !p.isValidIndex(-1));
	}

	@Test
	public void loaderFailsOnMalformedFileAndThrowsForMissingOne() throws Exception {
		// Truncated JSON marks the loader failed without throwing, and createPlaylist then returns
		// null. A missing file instead throws FileNotFoundException.
		final OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.json"));
		out.write("{\"items\": [".getBytes("UTF-8"));
		out.close();
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "bad.json");
		assertTrue(loader.isFailed());
		assertNull(loader.createPlaylist(app));

		try {
			new Playlist.PlaylistLoader().load(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
			// the managers report NOT_FOUND
		}
	}

	@Test
	public void expanderReplacesM3uAndPlsEntriesByTheirTracks() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The port is bound by create, so URLs can be built before the server starts.
		final String host = "http://127.0.0.1:" + server.getAddress().getPort();
		// The relative entry adhan.mp3 resolves against the list's /lists/ directory. The EXTINF
		// length -1 entry comes out LIVE, and the blank line adds no entry.
		serve(server, "/lists/tones.m3u", 200, "#EXTM3U\n#EXTINF:12,Adhan remote\nadhan.mp3\n\n#EXTINF:-1,Radio\n" + host + "/live\n");
		// Entries come out in File number order, not line order. File2, with no Title or Length,
		// comes out LIVE with the source row's title PLS and description.
		serve(server, "/radio.pls", 200, "[playlist]\nFile2=" + host + "/stream\nFile1=" + host + "/a.mp3\nTitle1=A\nLength1=30\nNumberOfEntries=2\n");
		serve(server, "/gone.m3u", 404, "");
		server.start();
		try {
			// These arguments become the playlist's folder and title.
			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
			expander.author = "Author";
			final Playlist p = expander.expand(
					new String[] { "local.mp3", host + "/lists/tones.m3u", host + "/radio.pls" },
					new String[] { "Local", "M3U", "PLS" }, new String[] { "", "from m3u", "from pls" },
					new String[] { "asset", "playlist", "url" }).build();

			final String[][] expected = { { "local.mp3", "Local", "ASSET" },
					{ host + "/lists/adhan.mp3", "Adhan remote", "REMOTE" }, { host + "/live", "Radio", "LIVE" },
					{ host + "/a.mp3", "A", "REMOTE" }, { host + "/stream", "PLS", "LIVE" } };
			assertEquals(expected.length, p.size());
			for (int i = 0; i < expected.length; i++) {
				assertEquals(expected[i][0], p.getItem(i).uri);
				assertEquals(expected[i][1], p.getItem(i).title);
				assertEquals(expected[i][2], p.getItem(i).type.name());
			}
			assertEquals("from pls", p.getItem(4).description);
			assertEquals("id", p.folder);
			assertEquals("Title", p.title);
			assertEquals("Author", p.author);

			assertNull("a list that cannot be fetched fails the expansion", new Playlist.PlaylistExpander("id", "")
					.expand(new String[] { host + "/gone.m3u" }, new String[0], new String[0], new String[] { "playlist" })
					.build());
		} finally {
			server.stop(0);
		}
	}

	static void serve(final HttpServer server, final String path, final int code, final String body) {
		server.createContext(path, exchange -> {
			final byte[] bytes = body.getBytes("UTF-8");
			// A length of -1 makes HttpServer send no body, which the empty 404 response uses.
			// Writing the zero bytes afterwards writes nothing.
			exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}
}
