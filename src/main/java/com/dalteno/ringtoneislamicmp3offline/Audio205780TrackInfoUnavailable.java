/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; the track-info
 * fields stay as they were.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.widget.Toast;

final class Audio205780TrackInfoUnavailable implements Runnable {
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio205780 audio;

    Audio205780TrackInfoUnavailable(Audio205780 audio)
    {
        this.audio = audio;
    }
}
