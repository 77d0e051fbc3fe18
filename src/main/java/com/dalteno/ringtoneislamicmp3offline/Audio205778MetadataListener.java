package com.dalteno.ringtoneislamicmp3offline;

final class Audio205778MetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio205778 activity;
    final AudioItem item;

    Audio205778MetadataListener(Audio205778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        Audio205778.showTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onError(String result, int error) {
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = result;
        }
    }
}
