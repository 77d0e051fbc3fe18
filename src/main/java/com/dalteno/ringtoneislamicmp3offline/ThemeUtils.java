package com.dalteno.ringtoneislamicmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme, and the app's fallback title, used where a
 * share text names no track.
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

	static int resolveColor(final Context context, final int attr) {
		return resolveColor(context, attr, 0);
	}

	static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context createThemedContext(final Context context, final int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getTextColor(final Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary, 0);
	}

	static int getSecondaryTextColor(final Context themed, final int fallback) {
		return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The theme's colour for attr, or the fallback when the theme has none. */
	static int resolveColor(final Context context, final int attr, final int fallback) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
