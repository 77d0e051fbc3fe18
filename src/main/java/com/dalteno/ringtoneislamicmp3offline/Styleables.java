package com.dalteno.ringtoneislamicmp3offline;

/**
 * Attribute sets read by the custom views, in the order of their indexes.
 */
final class Styleables {
	static final int[] SlidingPanel = { R.attr.slidingPanelDuration };
	static final int[] TintableImageView = { R.attr.tint };

	private Styleables() {
	}
}
