/*
 * Holds a screen's tracks and the navigation over them, plus three helpers that produce Playlist
 * objects. Items keep a fixed display order; playOrder maps play positions to display indexes, and
 * positionOf and indexAt translate between the two so advance and previous step through the play
 * order while currentIndex stays a display index. PlaylistBuilder makes a playlist straight from
 * resource arrays, PlaylistExpander first fetches M3U or PLS lists over HTTP and splices in their
 * entries, and PlaylistLoader saves a playlist as JSON in the app's files folder and reads it
 * back. Loader and expander share TaskState, where CANCELLED, once set, sticks.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen, in display order, with a separate play order (a permutation of the
 * items) that shuffle() replaces. currentIndex is a display index; -1 means none. Under
 * SEQUENTIAL the play order is the display order; under SHUFFLE advance() and previous() follow
 * the shuffled order.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/** COMPLETED is used only by the audio service, when a track has played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String title;
	/** The assets sub-folder of the tracks; equal to the builder's id. */
	public String folder;
	public String description;
	public String url;
	public String author;
	public String imageUri;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String ownerName;

	private final List<AudioItem> items;
	/**
	 * playOrder[position] is a display index; its length is fixed to the item count and it always
	 * holds each index once.
	 */
	private final int[] playOrder;
	/**
	 * setCurrentIndex does no range check, so an out-of-range value makes getCurrentItem return
	 * null and advance start from the first position.
	 */
	private int currentIndex = -1;
	private final Random random = new Random();

	Playlist(final List<AudioItem> items) {
		// The list is copied, so later changes to the caller's list do not reach this playlist.
		this.items = new ArrayList<>(items);
		playOrder = new int[this.items.size()];
		// Identity order, e.g. three items give [0, 1, 2].
		for (int i = 0; i < playOrder.length; i++) {
			playOrder[i] = i;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(final int index) {
		return index == currentIndex;
	}

	/**
	 * First match by AudioItem.isSameAs, -1 when there is none.
	 */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals counts two nulls as equal, so a null uri matches the first item
			// whose uri is null.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getTrackUri(final int index) {
		final AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/** The same playlist, that is the same id, whatever its items. */
	public boolean isSameAs(final Playlist other) {
		// Two playlists with null ids are the same here.
		return other != null && TextUtils.equals(id, other.id);
	}

	/** Equal: the same object, or the same id and the same items in the same display order. */
	public boolean matches(final Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		final Playlist p = (Playlist) other;
		// Id and size are checked before walking the items.
		if (!isSameAs(p) || p.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameAs(p.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same items in the same play order. */
	public boolean hasSameOrder(final Playlist other) {
		// Ids are not compared, and playOrder is walked whatever the shuffle mode.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < playOrder.length; i++) {
			if (!items.get(playOrder[i]).isSameAs(other.items.get(other.playOrder[i]))) {
				return false;
			}
		}
		return true;
	}

	/** A new random play order; the display order stays as it is. */
	public void shuffle() {
		// The new permutation is written into the existing array, so its length stays;
		// currentIndex, a display index, keeps pointing at the same item.
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < playOrder.length; i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		for (int i = 0; i < playOrder.length; i++) {
			playOrder[i] = order.get(i);
		}
	}

	/** Steps back along the play order; ALL_TRACKS wraps to the last. Returns whether it moved. */
	public boolean previous() {
		final int n = items.size();
		if (n == 0) {
			return false;
		}
		final int position = positionOf(currentIndex);
		// With no current track the position is -1, so this picks position 0, the first in play
		// order. E.g. SEQUENTIAL with four items: current 2 goes to 1, and current 0 gives -1,
		// which wraps to 3 under ALL_TRACKS.
		int previous = (position < 0) ? 0 : position - 1;
		if (previous < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			previous = n - 1;
		}
		// The position is turned back into a display index.
		currentIndex = indexAt(previous);
		return true;
	}

	/**
	 * Steps on along the play order. ONE_TRACK stays on a COMPLETED track, ALL_TRACKS wraps to the
	 * first, otherwise it stops at the end. Returns whether it moved.
	 */
	public boolean advance(final AdvanceReason reason) {
		final int n = items.size();
		// ONE_TRACK blocks only a COMPLETED advance; a MANUAL one still moves on.
		if (n == 0 || (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED)) {
			return false;
		}
		// No current track gives -1 + 1 = 0, the first in play order. E.g. SHUFFLE with playOrder
		// [2, 0, 1] and current 0: position 1, next 2, display index 1.
		int next = positionOf(currentIndex) + 1;
		if (next >= n) {
			// Under OFF, and under ONE_TRACK on a MANUAL advance, the end stops here and
			// currentIndex stays.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = indexAt(next);
		return true;
	}

	private int positionOf(final int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		// Under SEQUENTIAL playOrder is ignored and the position equals the display index.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		// Linear search; a valid index is found because playOrder holds every index once.
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int indexAt(final int position) {
		// position must be 0 to size() - 1, which previous and advance ensure.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder[position] : position;
	}

	/** Called before a sync; playlists share no static state, so there is nothing to check. */
	public static void checkConsistency() {
	}

	/** True when a track type is `playlist` or a file is an M3U or PLS list. */
	public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		final Resources res = context.getResources();
		for (final String type : res.getStringArray(typesRes)) {
			// One matching type or file is enough.
			if (AudioItem.SourceType.parse(type) == AudioItem.SourceType.PLAYLIST) {
				return true;
			}
		}
		for (final String file : res.getStringArray(filesRes)) {
			if (isListFile(file)) {
				return true;
			}
		}
		return false;
	}

	static boolean isListFile(final String file) {
		// Trimmed and lower-cased first: " Radio.M3U " matches, while null becomes "" and does
		// not.
		final String f = (file == null) ? "" : file.trim().toLowerCase(Locale.US);
		return f.endsWith(".m3u") || f.endsWith(".m3u8") || f.endsWith(".pls");
	}

	private static String entry(final String[] array, final int index) {
		// Missing or null entries become "", e.g. for a titles array shorter than files, or a null
		// array.
		return (array != null && index < array.length && array[index] != null) ? array[index] : "";
	}

	/** Builds a screen's playlist, from its resource arrays or empty (to be expanded). */
	public static class PlaylistBuilder {
		public String id;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerName;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(final Context context) {
		}

		/** One item per file entry; a missing title or description becomes "". */
		public PlaylistBuilder fromResources(final Context context, final int files, final int titles,
				final int descriptions, final int types) {
			final Resources res = context.getResources();
			final String[] fileArray = res.getStringArray(files);
			final String[] titleArray = res.getStringArray(titles);
			final String[] descriptionArray = res.getStringArray(descriptions);
			final String[] typeArray = res.getStringArray(types);
			// The files array sets the item count; shorter title, description or type arrays are
			// padded by entry.
			for (int i = 0; i < fileArray.length; i++) {
				items.add(new AudioItem(fileArray[i], entry(titleArray, i), entry(descriptionArray, i),
						AudioItem.SourceType.parse(entry(typeArray, i))));
			}
			return this;
		}

		public Playlist build() {
			final Playlist playlist = new Playlist(items);
			playlist.id = id;
			// folder is always the id and title always ""; description, url, author and imageUri
			// stay null.
			playlist.folder = id;
			playlist.title = "";
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerName = ownerName;
			// Shuffled only when built in SHUFFLE mode.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/** Reads a playlist from, or writes one to, a JSON file in the app's files folder. */
	public static class PlaylistLoader {
		public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** The managers assign CANCELLED from the main thread. */
		public volatile TaskState state = TaskState.PENDING;
		/** The save time of the file, in epoch ms. */
		public long timestamp;
		/**
		 * Set by the second constructor for save, or by a load that finishes.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}

		public boolean isFailed() {
			return state == TaskState.FAILED;
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		private void setState(final TaskState newState) {
			// CANCELLED is final: once set, later RUNNING, FINISHED or FAILED writes are ignored.
			if (state != TaskState.CANCELLED) {
				state = newState;
			}
		}

		/** A missing file throws FileNotFoundException; malformed JSON only sets FAILED. */
		public void load(final Context context, final String filename) throws IOException {
			setState(TaskState.RUNNING);
			final String text;
			try {
				// openFileInput reads from the same files folder that save writes to.
				final InputStream in = context.openFileInput(filename);
				try {
					text = new String(Streams.readAll(in), "UTF-8");
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// The state becomes FAILED (unless cancelled) and the IOException, e.g.
				// FileNotFoundException, reaches the caller.
				setState(TaskState.FAILED);
				throw e;
			}
			try {
				final JSONObject json = new JSONObject(text);
				final JSONArray array = json.getJSONArray("items");
				final List<AudioItem> list = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					// Checked before each item; a cancel returns with playlist and timestamp
					// unchanged.
					if (isCancelled()) {
						return;
					}
					final JSONObject o = array.getJSONObject(i);
					final AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
							string(o, "description"), AudioItem.SourceType.valueOf(o.getString("type")));
					item.artist = string(o, "artist");
					item.album = string(o, "album");
					item.year = string(o, "year");
					list.add(item);
				}
				final Playlist p = new Playlist(list);
				p.id = string(json, "id");
				p.title = string(json, "title");
				p.folder = string(json, "folder");
				p.description = string(json, "description");
				p.url = string(json, "url");
				p.author = string(json, "author");
				p.imageUri = string(json, "imageUri");
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.ownerName = string(json, "ownerName");
				// A missing currentIndex gives -1; the value is not range-checked.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				// playOrder is not saved, so a SHUFFLE playlist gets a fresh random order on each
				// load.
				if (p.shuffleMode == ShuffleMode.SHUFFLE) {
					p.shuffle();
				}
				// timestamp is required: without it parsing fails and the previous playlist is
				// kept, since playlist is assigned only after this.
				timestamp = json.getLong("timestamp");
				playlist = p;
				setState(TaskState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				setState(TaskState.FAILED);
			}
		}

		/** The loaded playlist, or null. */
		public Playlist createPlaylist(final Context context) {
			// Null until a load finishes, unless the playlist came from the constructor.
			return playlist;
		}

		/** Writes the playlist, stamped with the time now, to a temporary file, then renames it. */
		public void save(final Context context, final String filename) throws IOException {
			// playlist must be set, e.g. by the second constructor.
			setState(TaskState.RUNNING);
			try {
				// Stamped before the write, so timestamp changes even when the save then fails.
				timestamp = System.currentTimeMillis();
				final JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				// value writes JSONObject.NULL for null, so the key stays and load's string()
				// reads it back as null.
				json.put("id", value(playlist.id));
				json.put("title", value(playlist.title));
				json.put("folder", value(playlist.folder));
				json.put("description", value(playlist.description));
				json.put("url", value(playlist.url));
				json.put("author", value(playlist.author));
				json.put("imageUri", value(playlist.imageUri));
				json.put("source", playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("ownerName", value(playlist.ownerName));
				// currentIndex is saved, but playOrder is not.
				json.put("currentIndex", playlist.getCurrentIndex());
				final JSONArray array = new JSONArray();
				for (final AudioItem item : playlist.items) {
					final JSONObject o = new JSONObject();
					o.put("uri", value(item.uri));
					o.put("title", value(item.title));
					o.put("artist", value(item.artist));
					o.put("album", value(item.album));
					o.put("year", value(item.year));
					o.put("description", value(item.description));
					o.put("type", item.type.name());
					array.put(o);
				}
				json.put("items", array);

				final File dir = context.getFilesDir();
				// Written to filename + ".tmp" first, so a failed write leaves any earlier file at
				// filename untouched.
				final File temp = new File(dir, filename + ".tmp");
				final OutputStream out = new FileOutputStream(temp);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// renameTo reports failure by returning false, which is turned into an IOException
				// here.
				if (!temp.renameTo(new File(dir, filename))) {
					throw new IOException("Cannot rename " + temp);
				}
				setState(TaskState.FINISHED);
			} catch (JSONException e) {
				// JSON errors are wrapped so callers see only IOException.
				setState(TaskState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(TaskState.FAILED);
				throw e;
			}
		}

		private static Object value(final String s) {
			return (s != null) ? s : JSONObject.NULL;
		}

		private static String string(final JSONObject o, final String key) {
			// isNull is true for an absent key and for an explicit null, both giving null.
			return o.isNull(key) ? null : o.optString(key);
		}
	}

	/**
	 * Builds a playlist from the four resource arrays; a `playlist` entry (or an M3U or PLS file)
	 * is fetched over HTTP and replaced by its entries. A failed fetch makes build() return null.
	 */
	public static class PlaylistExpander {
		public String description;
		public String url;
		public String author;
		public String imageUri;
		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * cancel writes it directly; setState never replaces CANCELLED.
		 */
		private volatile PlaylistLoader.TaskState state = PlaylistLoader.TaskState.PENDING;

		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		public boolean isPending() {
			return state == PlaylistLoader.TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.TaskState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.TaskState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.TaskState.CANCELLED;
		}

		private void setState(final PlaylistLoader.TaskState newState) {
			if (state != PlaylistLoader.TaskState.CANCELLED) {
				state = newState;
			}
		}

		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			setState(PlaylistLoader.TaskState.RUNNING);
			for (int i = 0; i < files.length; i++) {
				// A cancel returns with the items collected so far; build() still makes a playlist
				// from them, since only FAILED returns null.
				if (isCancelled()) {
					return this;
				}
				final AudioItem.SourceType type = AudioItem.SourceType.parse(entry(types, i));
				// A `playlist` type or an .m3u, .m3u8 or .pls file is fetched; other entries are
				// added as they are.
				if (type == AudioItem.SourceType.PLAYLIST || isListFile(files[i])) {
					try {
						fetch(files[i], entry(titles, i), entry(descriptions, i));
					} catch (IOException e) {
						e.printStackTrace();
						// The first failed fetch ends the loop, and build() will return null.
						setState(PlaylistLoader.TaskState.FAILED);
						return this;
					}
				} else {
					items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
				}
			}
			setState(PlaylistLoader.TaskState.FINISHED);
			return this;
		}

		/** The expanded playlist, or null when a list could not be fetched. */
		public Playlist build() {
			if (state == PlaylistLoader.TaskState.FAILED) {
				return null;
			}
			// Shuffle and repeat keep the Playlist defaults, SEQUENTIAL and OFF.
			final Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.title = title;
			playlist.folder = id;
			playlist.description = description;
			playlist.url = url;
			playlist.author = author;
			playlist.imageUri = imageUri;
			return playlist;
		}

		private void fetch(final String address, final String title, final String description) throws IOException {
			// A malformed address throws MalformedURLException, an IOException, so expand marks
			// FAILED.
			final URL base = new URL(address);
			final URLConnection connection = base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			final List<String> lines = new ArrayList<>();
			try {
				// Only HTTP connections get a status check; others are read directly.
				if (connection instanceof HttpURLConnection) {
					final int code = ((HttpURLConnection) connection).getResponseCode();
					// Any status outside 2xx fails, e.g. 404 gives 4, not 2.
					if (code / 100 != 2) {
						throw new IOException("HTTP " + code + " for " + address);
					}
				}
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String line;
					// Lines are trimmed and blank ones dropped; a cancel stops reading, and the
					// lines read so far are still parsed.
					while ((line = reader.readLine()) != null && !isCancelled()) {
						line = line.trim();
						if (line.length() > 0) {
							lines.add(line);
						}
					}
				} finally {
					reader.close();
				}
			} finally {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
			// A first line starting with "[playlist]", in any case, marks PLS; everything else is
			// parsed as M3U.
			if (!lines.isEmpty() && lines.get(0).toLowerCase(Locale.US).startsWith("[playlist]")) {
				addPls(base, lines, title, description);
			} else {
				addM3u(base, lines, title, description);
			}
		}

		private void addM3u(final URL base, final List<String> lines, final String title, final String description)
				throws IOException {
			String entryTitle = null;
			String length = null;
			for (final String line : lines) {
				// "#EXTINF:245,Artist - Song" gives length "245" and title "Artist - Song"; with
				// no comma the whole rest is the length and there is no title.
				if (line.startsWith("#EXTINF:")) {
					final String info = line.substring("#EXTINF:".length());
					final int comma = info.indexOf(',');
					length = (comma < 0) ? info : info.substring(0, comma);
					entryTitle = (comma < 0) ? null : info.substring(comma + 1).trim();
				} else if (!line.startsWith("#")) {
					addEntry(base, line, entryTitle, length, title, description);
					entryTitle = null;
					length = null;
				}
			}
		}

		private void addPls(final URL base, final List<String> lines, final String title, final String description)
				throws IOException {
			// Keys are lower-cased and a repeated key keeps its last value.
			final Map<String, String> values = new TreeMap<>();
			// A TreeMap orders entries by number, so File10 follows File2.
			final Map<Integer, String> files = new TreeMap<>();
			for (final String line : lines) {
				final int equals = line.indexOf('=');
				if (equals > 0) {
					final String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
					final String value = line.substring(equals + 1).trim();
					values.put(key, value);
					if (key.startsWith("file")) {
						try {
							// "file2" gives 2; a key like "fileurl" is skipped.
							files.put(Integer.parseInt(key.substring(4)), value);
						} catch (NumberFormatException e) {
							// not a FileN key
						}
					}
				}
			}
			for (final Map.Entry<Integer, String> file : files.entrySet()) {
				// Title and length are looked up under the lower-cased keys, e.g. "title2".
				addEntry(base, file.getValue(), values.get("title" + file.getKey()), values.get("length" + file.getKey()),
						title, description);
			}
		}

		/** An entry with a positive length is a remote file, otherwise a live stream. */
		private void addEntry(final URL base, final String location, final String entryTitle, final String length,
				final String title, final String description) throws IOException {
			long seconds = -1;
			if (length != null) {
				try {
					seconds = Long.parseLong(length.trim());
				} catch (NumberFormatException e) {
					// no usable length: a stream
				}
			}
			// Only a positive length makes REMOTE: "245" is a file, while "-1", "0", no length or
			// a non-number give LIVE.
			final AudioItem.SourceType type = (seconds > 0) ? AudioItem.SourceType.REMOTE : AudioItem.SourceType.LIVE;
			items.add(new AudioItem(new URL(base, location).toString(),
					TextUtils.isEmpty(entryTitle) ? title : entryTitle, description, type));
		}
	}
}
