package com.dalteno.ringtoneislamicmp3offline;

import android.os.AsyncTask;

/**
 * A background look-up of a track's details, cancelled by the screens when they close.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
