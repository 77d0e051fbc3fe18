package com.dalteno.ringtoneislamicmp3offline;

final class Audio205778Closure16 implements MetadataFetchTask.DownloadListener {
    final Audio205778 activity;
    final AudioItem item;

    Audio205778Closure16(Audio205778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        Audio205778.access$3100(this.activity, this.item, result);
    }

    @Override
    public final void onError(String result, int error) {
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = result;
        }
    }
}
