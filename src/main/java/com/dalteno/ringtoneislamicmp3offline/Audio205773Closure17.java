package com.dalteno.ringtoneislamicmp3offline;

final class Audio205773Closure17 implements TrackInfoCallback {
    final Audio205773 owner;
    final AudioItem item;

    Audio205773Closure17(Audio205773 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio205773.access$5100(owner);

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        owner.trackInfoDescription = item.description;

        Audio205773.access$4900(owner);

        owner.showingTrackInfo = true;

        Audio205773.access$5300(owner);

        owner.showDialog(2);
    }
}
