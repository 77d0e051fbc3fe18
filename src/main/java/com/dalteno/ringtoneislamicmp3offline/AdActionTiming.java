package com.dalteno.ringtoneislamicmp3offline;

/**
 * When an interstitial's pending action runs, as read by InterstitialHelperBase.getState().
 */
final class AdActionTiming {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_DISMISS = 2;
	public static final int ON_COMPLETE = 3;

	private AdActionTiming() {
	}
}
