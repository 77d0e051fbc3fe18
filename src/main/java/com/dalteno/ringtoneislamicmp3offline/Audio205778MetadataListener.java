/*
 * Passes one AudioItem's fetched metadata to Audio205778.showTrackInfo, and stores the URL in
 * activity.lastBadHtml when the fetch fails to parse or to read.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205778MetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio205778 activity;
    final AudioItem item;

    Audio205778MetadataListener(Audio205778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Audio205778.showTrackInfo(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Every other error code is ignored: no dialog and no change to lastBadHtml.
        if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_IO) {
            this.activity.lastBadHtml = url;
        }
    }
}
