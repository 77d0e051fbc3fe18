/*
 * Handles the result of a metadata fetch for one AudioItem. A result goes with that item to
 * Audio205773.showTrackInfo, and parse or I/O errors record the failing URL in owner.lastBadHtml.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205773MetadataListener implements MetadataFetchTask.DownloadListener {
	final Audio205773 owner;
    final AudioItem item;

    Audio205773MetadataListener(Audio205773 owner, AudioItem item) {
		this.owner = owner;
        this.item = item;
    }
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio205773.showTrackInfo(owner, item, metadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		switch (code) {
		case MetadataFetchTask.ERROR_PARSE:
		case MetadataFetchTask.ERROR_IO:
			owner.lastBadHtml = url;
			break;
		// Any other error code leaves lastBadHtml as it was and shows nothing.
		default:
			break;
		}
	}
}
