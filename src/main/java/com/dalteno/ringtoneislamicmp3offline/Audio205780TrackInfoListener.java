/*
 * Takes the outcome of a track-info read for one AudioItem. It closes dialog 3, clears the task,
 * and copies the item's title and description and the result's artist, album and year into the
 * Audio205780's fields. It then clears the pending item and shows dialog 2.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205780TrackInfoListener implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio205780.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // A null result does not stop the dialog: artist, album and year are set empty instead.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio205780.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // Cleared after the fields are written and just before dialog 2 opens.
        Audio205780.clearPendingTrackInfoItem(audio);
        audio.showDialog(2);
    }

    final Audio205780 audio;
    final AudioItem item;

    Audio205780TrackInfoListener(Audio205780 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
