/*
 * Runnable that removes dialog 3, then shows dialog 2 for one AudioItem with only its title and
 * description, clearing the other trackInfo fields.
 */
package com.dalteno.ringtoneislamicmp3offline;

final class Audio205783$18 implements Runnable {
	final Audio205783 audio;
	final AudioItem item;

	Audio205783$18(Audio205783 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio205783.access$5100(audio);
		// Unlike the TrackInfoCallback path, access$5300 runs here before the fields are set
		// rather than after.
		Audio205783.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio205783.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
