package com.dalteno.ringtoneislamicmp3offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is found (uri and source type) and what is shown for it.
 * Parcelable (not Serializable) so that it travels in the audio service's broadcasts.
 */
public final class AudioItem implements Parcelable {

	public enum SourceType {
		ASSET, FILE, REMOTE, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		/** Reads a track-types entry, ignoring case; an empty or unknown entry is an asset. */
		static SourceType parse(final String entry) {
			final String e = (entry == null) ? "" : entry.trim().toLowerCase(java.util.Locale.US);
			switch (e) {
				case "file":
					return FILE;
				case "url":
				case "remote":
					return REMOTE;
				case "live":
				case "stream":
					return LIVE;
				case "playlist":
					return PLAYLIST;
				default:
					return ASSET;
			}
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public SourceType type;

	public AudioItem(final String uri, final String title, final String description, final SourceType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = "";
		this.album = "";
		this.year = "";
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(final AudioItem a, final AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(final AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/** True when the item has a web address. */
	public boolean isRemote() {
		return type == SourceType.REMOTE || type == SourceType.LIVE;
	}

	/** True for a non-live web file, which the cache can fetch. */
	public boolean isDownloadable() {
		return type == SourceType.REMOTE;
	}

	public boolean isAsset() {
		return type == SourceType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final String title = in.readString();
			final String artist = in.readString();
			final String album = in.readString();
			final String year = in.readString();
			final String description = in.readString();
			final String uri = in.readString();
			final AudioItem item = new AudioItem(uri, title, description, SourceType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
