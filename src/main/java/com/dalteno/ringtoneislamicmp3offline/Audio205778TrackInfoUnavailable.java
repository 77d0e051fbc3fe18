/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast without touching
 * the activity's track-info fields.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.widget.Toast;

final class Audio205778TrackInfoUnavailable implements Runnable {
    final Audio205778 activity;

    Audio205778TrackInfoUnavailable(Audio205778 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
