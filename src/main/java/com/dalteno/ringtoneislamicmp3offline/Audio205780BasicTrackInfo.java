/*
 * Closes dialog 3, clears the task and pending item of the Audio205780, copies the item's title
 * and description into its track-info fields and empties the rest. It then resets the scroll and
 * opens dialog 2.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205780BasicTrackInfo implements Runnable {
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio205780.clearTrackInfoTask(audio);
        // Here the pending item is cleared before the fields are filled, not after as in
        // Audio205780TrackInfoListener.
        Audio205780.clearPendingTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio205780.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio205780 audio;
    final AudioItem item;

    Audio205780BasicTrackInfo(Audio205780 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
