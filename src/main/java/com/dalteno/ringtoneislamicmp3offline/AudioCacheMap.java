/*
 * Holds the audio download state per uri, creating a CacheItem on the first write for a uri. Reads
 * fall back to defaults without adding entries. Status changes that differ from the stored one
 * notify the listener. The map crosses processes through the Parcel layout in writeToParcel and
 * CREATOR, which must stay in the same field order. It is saved and loaded through toJson and
 * fromJson, which write and read the same four keys per uri.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The audio cache: uri to CacheItem. It travels in intents (Parcelable) and is stored as JSON. */
public final class AudioCacheMap implements CacheLoader, Parcelable {
	/**
	 * A shared instance; writing to it changes it for every holder.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Reads exactly what writeToParcel writes: a count, then for each entry the uri, downloaded as
	 * int, state name, filePath and version.
	 */
	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			final int count = in.readInt();
			for (int i = 0; i < count; i++) {
				final String uri = in.readString();
				final CacheItem item = map.item(uri);
				item.downloaded = in.readInt() != 0;
				// valueOf throws IllegalArgumentException for a state name that is not a
				// CacheState constant.
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.filePath = in.readString();
				item.version = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};

	private final HashMap<String, CacheItem> items = new HashMap<>();
	/**
	 * Set by setListener and called only from setStatus. It is not carried through the Parcel or
	 * JSON.
	 */
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/** The entry for the uri, created when missing. */
	private CacheItem item(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public void setFilePath(final String fromUri, final String filename) {
		item(fromUri).filePath = filename;
	}

	@Override
	public void setListener(final StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setStatus(final String fromUri, final CacheItem.CacheState status) {
		final CacheItem item = item(fromUri);
		// The listener fires only on a real change: setting the same state twice notifies once.
		// setItem writes the state without notifying.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public void setVersion(final String fromUri, final int date) {
		item(fromUri).version = date;
	}

	@Override
	public void setItem(final String fromUri, final int date, final CacheItem.CacheState status) {
		final CacheItem item = item(fromUri);
		item.version = date;
		item.state = status;
	}

	@Override
	public void setDownloaded(final String fromUri, final boolean isDownloaded) {
		item(fromUri).downloaded = isDownloaded;
	}

	@Override
	public boolean contains(final String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(final String key) {
		final CacheItem item = items.get(key);
		// Cached needs all three: an entry, downloaded true, and a non-empty filePath. For
		// example, downloaded true with an empty filePath returns false.
		return item != null && item.downloaded && item.filePath != null && item.filePath.length() > 0;
	}

	@Override
	public CacheItem.CacheState getStatus(final String key) {
		final CacheItem item = items.get(key);
		// An unknown key reports NONE rather than null.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public String getFilePath(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// An unknown uri gives "", so getTempPath then returns just ".part".
		return item != null ? item.filePath : "";
	}

	@Override
	public String getTempPath(final String fromUri) {
		return getFilePath(fromUri) + ".part";
	}

	/** The cache folder, then the md5 of the uri, then the extension of the URL (.mp3 when it has none). */
	@Override
	public String createFilePath(final String fromUri) {
		// MimeTypeMap takes the extension from the URL's last path segment, and gives "" when
		// there is none.
		final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		final StringBuilder name = new StringBuilder();
		try {
			for (final byte b : MessageDigest.getInstance("MD5").digest(fromUri.getBytes(StandardCharsets.UTF_8))) {
				// Each digest byte becomes two lowercase hex digits, and b & 0xff keeps negative
				// bytes from printing as ffffff... So the 16-byte MD5 gives a 32-character name.
				// For example, a uri ending in "a.ogg" gives <cache>/audio/<32 hex>.ogg, and one
				// with no extension gives the same name ending in .mp3.
				name.append(String.format("%02x", b & 0xff));
			}
		} catch (final NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
		return getCacheDirPath() + "/" + name + (extension.length() > 0 ? "." + extension : ".mp3");
	}

	@Override
	public CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// Unlike item(), a missing key returns CacheItem.empty() without adding an entry.
		return item != null ? item : CacheItem.empty();
	}

	/** The platform sets java.io.tmpdir to the app's cache directory. */
	@Override
	public String getCacheDirPath() {
		// Only builds the path; nothing here creates the directory.
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/** The entries, as AudioCacheSaver writes them. */
	JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		// Each uri becomes a key whose value object holds downloaded, state, filePath and version,
		// the four keys fromJson reads back.
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("downloaded", item.downloaded)
					.put("state", item.state.name())
					.put("filePath", item.filePath)
					.put("version", item.version));
		}
		return json;
	}

	/** The entries, as AudioCacheLoader reads them. */
	static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
		final AudioCacheMap map = new AudioCacheMap();
		for (final Iterator<String> keys = json.keys(); keys.hasNext();) {
			final String uri = keys.next();
			final JSONObject entry = json.getJSONObject(uri);
			final CacheItem item = map.item(uri);
			item.downloaded = entry.getBoolean("downloaded");
			// An unknown state string throws IllegalArgumentException from valueOf, not
			// JSONException.
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.filePath = entry.getString("filePath");
			item.version = entry.getInt("version");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The entries; the listener stays behind. */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The count goes first so CREATOR knows how many entries follow, and the field order
		// matches CREATOR's reads.
		dest.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeString(item.filePath);
			dest.writeInt(item.version);
		}
	}
}
