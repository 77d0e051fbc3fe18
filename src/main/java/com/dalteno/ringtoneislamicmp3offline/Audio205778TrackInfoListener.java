/*
 * Completes a track-info read for one AudioItem. It closes dialog 3 and clears the task, then sets
 * the activity's fields with title and description from the item and artist, album and year from
 * the result. It then clears the pending item and opens dialog 2.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205778TrackInfoListener implements TrackInfoCallback {
    final Audio205778 activity;
    final AudioItem item;

    Audio205778TrackInfoListener(Audio205778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio205778.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With a null result the dialog still opens, showing empty artist, album and year. Fields
        // of a non-null result may themselves be null.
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
        Audio205778.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The pending item is cleared only after all fields are set, right before dialog 2 opens.
        Audio205778.clearPendingTrackInfoItem(this.activity);
        this.activity.showDialog(2);
    }
}
