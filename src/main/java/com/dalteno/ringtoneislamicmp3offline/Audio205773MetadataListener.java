package com.dalteno.ringtoneislamicmp3offline;

final class Audio205773MetadataListener implements MetadataFetchTask.DownloadListener {
	final Audio205773 owner;
    final AudioItem item;

    Audio205773MetadataListener(Audio205773 owner, AudioItem item) {
		this.owner = owner;
        this.item = item;
    }
	
	@Override
	public final void onResult(TrackMetadata res) {
		Audio205773.showTrackInfo(owner, item, res);
	}
	
	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
