/*
 * Listener for one AudioItem's metadata fetch: a result is passed with that item to
 * Audio205783.showTrackInfo, and parse and I/O errors record the failing URL in lastBadHtml.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205783MetadataListener
		implements MetadataFetchTask.DownloadListener {
	final Audio205783 audio;
	final AudioItem item;

	Audio205783MetadataListener(Audio205783 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio205783.showTrackInfo(audio, item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
			case MetadataFetchTask.ERROR_PARSE:
			case MetadataFetchTask.ERROR_IO:
				audio.lastBadHtml = url;
				break;
		}
	}
}
