package com.dalteno.ringtoneislamicmp3offline;

/**
 * What the current playback can do.
 */
public final class PlaybackCapability {
	public enum Feature {
		SEEK_TO
	}
}
