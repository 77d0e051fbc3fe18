package com.dalteno.ringtoneislamicmp3offline;

/**
 * The statistics of a SHOUTcast stream, as its 7.html page reports them.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	static TrackMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
