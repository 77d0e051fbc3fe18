package com.dalteno.ringtoneislamicmp3offline;

/**
 * Receives the tags of a track on the main thread; info is null when they couldn't be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
