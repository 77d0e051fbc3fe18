package com.dalteno.ringtoneislamicmp3offline;

/** One entry of the audio cache: what is known about one remote audio file. */
public final class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED }

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public String filePath = "";
	/** A stamp; the reset action writes 0. */
	public int version;

	static CacheItem empty() {
		return new CacheItem();
	}
}
