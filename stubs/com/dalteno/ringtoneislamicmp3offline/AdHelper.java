package com.dalteno.ringtoneislamicmp3offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * STAND-IN for the ad service: no ad SDK is part of this build, so the screens' ad area
 * (contentAdLayout) stays hidden and no interstitial is ever shown.
 */
final class AdHelper {
	private static WeakReference<LinearLayout> container = new WeakReference<LinearLayout>(null);

	private AdHelper() {
	}

	/** Fills the screen's ad area: with no ad service there is nothing to show, so it is hidden. */
	static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
		container = new WeakReference<LinearLayout>(adLayout);
		refresh();
	}

	/** Refreshes the last ad area given to loadContentAd: it stays hidden. */
	static void refresh() {
		final LinearLayout adLayout = container.get();
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** An interstitial has finished: clears the shown flag; safe to call more than once for one ad. */
	static void onInterstitialDone() {
		InterstitialHelperBase.adShown = false;
	}
}
