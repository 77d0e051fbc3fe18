/*
 * Callback for one AudioItem that removes dialog 3, fills the activity's trackInfo fields from the
 * item and the received info, and then shows dialog 2.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205783TrackInfoListener implements TrackInfoCallback {
	final Audio205783 audio;
	final AudioItem item;

	Audio205783TrackInfoListener(Audio205783 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio205783.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with empty artist, album and year, so the
		// item's title and description are always shown.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio205783.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio205783.clearPendingTrackInfoItem(audio);
		audio.showDialog(2);
	}
}
