package com.dalteno.ringtoneislamicmp3offline;

final class Audio205780MetadataListener implements MetadataFetchTask.DownloadListener {
    @Override
    public final void onResult(TrackMetadata itemresult)
    {
        Audio205780.showTrackInfo(audio, item, itemresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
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
