package com.dalteno.ringtoneislamicmp3offline;

/**
 * The tags read from an audio file.
 */
public final class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
