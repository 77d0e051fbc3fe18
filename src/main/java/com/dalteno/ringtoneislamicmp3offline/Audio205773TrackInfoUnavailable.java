/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; the owner's
 * track-info fields are not changed.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.widget.Toast;

final class Audio205773TrackInfoUnavailable implements Runnable {
    final Audio205773 owner;

    Audio205773TrackInfoUnavailable(Audio205773 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
