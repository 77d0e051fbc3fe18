package com.dalteno.ringtoneislamicmp3offline;

final class Audio205778Closure17 implements TrackInfoCallback {
    final Audio205778 activity;
    final AudioItem item;

    Audio205778Closure17(Audio205778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio205778.access$5100(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio205778.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        Audio205778.access$5300(this.activity);
        this.activity.showDialog(2);
    }
}
