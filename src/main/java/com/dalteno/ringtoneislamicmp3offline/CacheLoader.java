/*
 * Declares the cache store that maps a source uri to a CacheItem: setters for a uri's file path,
 * state, version stamp and downloaded flag, matching queries, path helpers, and a StatusListener
 * hook that receives a uri with its new CacheState.
 */
package com.dalteno.ringtoneislamicmp3offline;

/** The audio cache as AudioCacheService and the screens see it: uri to CacheItem. */
public interface CacheLoader {
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheState state);
	}

	void setFilePath(String fromUri, String filename);

	void setListener(StatusListener listener);

	void setStatus(String fromUri, CacheItem.CacheState status);

	void setVersion(String fromUri, int date);

	void setItem(String fromUri, int date, CacheItem.CacheState status);

	void setDownloaded(String fromUri, boolean isDownloaded);

	boolean contains(String key);

	boolean isCached(String key);

	CacheItem.CacheState getStatus(String key);

	String getFilePath(String fromUri);

	String getTempPath(String fromUri);

	String createFilePath(String fromUri);

	CacheItem getItem(String key);

	String getCacheDirPath();
}
