/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(final Context context) {
		// Falls back to STREAM when unset; a stored name that matches no PlayerType makes valueOf
		// throw IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
