/*
 * Shows dialog 2 for one AudioItem without any read metadata. It closes dialog 3, clears the
 * activity's task and pending item, and sets the title and description from the item with the
 * other fields empty.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205778BasicTrackInfo implements Runnable {
    final Audio205778 activity;
    final AudioItem item;

    Audio205778BasicTrackInfo(Audio205778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio205778.clearTrackInfoTask(this.activity);
        // Clearing the pending item here, before the fields are set, differs from the
        // TrackInfoCallback path, which clears it just before showDialog.
        Audio205778.clearPendingTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio205778.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
