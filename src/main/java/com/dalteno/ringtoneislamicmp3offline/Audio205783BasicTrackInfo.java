/*
 * Runnable that removes dialog 3, then shows dialog 2 for one AudioItem with only its title and
 * description, clearing the other trackInfo fields.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205783BasicTrackInfo implements Runnable {
	final Audio205783 audio;
	final AudioItem item;

	Audio205783BasicTrackInfo(Audio205783 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio205783.clearTrackInfoTask(audio);
		// Unlike the TrackInfoCallback path, clearPendingTrackInfoItem runs here before the fields are set
		// rather than after.
		Audio205783.clearPendingTrackInfoItem(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio205783.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
