package com.dalteno.ringtoneislamicmp3offline;

final class Audio205780Closure16 implements MetadataFetchTask.DownloadListener {
    @Override
    public final void onResult(TrackMetadata itemresult)
    {
        Audio205780.access$3100(audio, item, itemresult);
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

    Audio205780Closure16(Audio205780 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
