/*
 * Receives the result of a track-info read for one AudioItem. It closes dialog 3 and drops the
 * owner's task, then fills artist, album and year from the result and title and description from
 * the item. Last, it clears the pending item and opens dialog 2.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205773TrackInfoListener implements TrackInfoCallback {
    final Audio205773 owner;
    final AudioItem item;

    Audio205773TrackInfoListener(Audio205773 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio205773.clearTrackInfoTask(owner);

        // A null result still opens the dialog, with empty artist, album and year. A non-null
        // result can carry null fields for metadata the file lacks.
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

        Audio205773.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;

        Audio205773.clearPendingTrackInfoItem(owner);

        owner.showDialog(2);
    }
}
