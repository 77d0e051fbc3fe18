/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.widget.Toast;

final class Audio205783TrackInfoUnavailable implements Runnable {
	final Audio205783 audio;

	Audio205783TrackInfoUnavailable(Audio205783 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
