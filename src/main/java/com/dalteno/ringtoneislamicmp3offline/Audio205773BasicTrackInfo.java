/*
 * Closes dialog 3, clears the owner's track-info task and pending item, and fills the owner's
 * track-info fields from the AudioItem alone. Title and description come from the item and the
 * other fields are set empty. It then resets the scroll and opens dialog 2.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205773BasicTrackInfo implements Runnable {
    final Audio205773 owner;
    final AudioItem item;

    Audio205773BasicTrackInfo(Audio205773 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio205773.clearTrackInfoTask(owner);
        // The pending item is cleared before the fields are set. Audio205773TrackInfoListener
        // clears it only just before showDialog.
        Audio205773.clearPendingTrackInfoItem(owner);

        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.description;

        Audio205773.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
