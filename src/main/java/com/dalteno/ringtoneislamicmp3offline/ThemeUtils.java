package com.dalteno.ringtoneislamicmp3offline;

import android.content.Context;

/**
 * The app's fallback title, used where a share text names no track.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	static int getFallbackTitleRes(final Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getDisplayName(final Context context, final int res) {
		return res != 0 ? context.getString(res) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
