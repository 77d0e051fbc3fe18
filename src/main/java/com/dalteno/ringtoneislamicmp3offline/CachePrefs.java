package com.dalteno.ringtoneislamicmp3offline;

/** The cache settings. They are constants: the app has no settings screen for them. */
public final class CachePrefs {
	public static boolean isEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
