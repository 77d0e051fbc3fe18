package com.dalteno.ringtoneislamicmp3offline;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour up.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(final int ms) {
		final int seconds = Math.max(ms, 0) / 1000;
		final int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
