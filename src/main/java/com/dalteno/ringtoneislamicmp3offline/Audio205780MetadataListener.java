/*
 * Metadata-fetch listener for one AudioItem. A result is forwarded with the item to
 * Audio205780.showTrackInfo, and a parse or I/O error keeps the failing URL in audio.lastBadHtml.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205780MetadataListener implements MetadataFetchTask.DownloadListener {
    @Override
    public final void onResult(TrackMetadata metadata)
    {
        Audio205780.showTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code) {
            case MetadataFetchTask.ERROR_PARSE:
            case MetadataFetchTask.ERROR_IO:
                audio.lastBadHtml = url;
                break;
            // Other codes change nothing and show nothing.
            default:
                break;
        }
    }

    final Audio205780 audio;
    final AudioItem item;

    Audio205780MetadataListener(Audio205780 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
