package com.dalteno.ringtoneislamicmp3offline;

final class Audio205780Closure17 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio205780.access$5100(audio);
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio205780.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio205780.access$5300(audio);
        audio.showDialog(2);
    }

    final Audio205780 audio;
    final AudioItem item;

    Audio205780Closure17(Audio205780 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
