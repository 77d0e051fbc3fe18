/*
 * Store link helpers for a Google Play build: both store checks return false, the two converters
 * rewrite a "details?id=" sub-link for other stores, and openMarket launches a link.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links; this build is for Google Play.
 */
final class MarketUtils {
	private static final String DETAILS = "details?id=";

	private MarketUtils() {
	}

	static boolean isAmazonStore() {
		return false;
	}

	static boolean isAlternativeStore() {
		return false;
	}

	static String getAmazonPackageName(final String subLink) {
		// E.g. "details?id=a.b" gives "android?p=a.b"; a sub-link without that prefix gives "".
		return subLink.startsWith(DETAILS) ? "android?p=" + subLink.substring(DETAILS.length()) : "";
	}

	static String getAlternativeStoreUrl(final Context context, final String subLink) {
		return subLink.startsWith(DETAILS) ? "samsungapps://ProductDetail/" + subLink.substring(DETAILS.length()) : null;
	}

	static void openMarket(final Context context, final String marketUri, final String webUrl) {
		// The market uri is tried first, then the web url; the toast appears only when neither
		// finds an activity, and FLAG_ACTIVITY_NEW_TASK lets a non-activity context start them.
		for (final String uri : new String[] { marketUri, webUrl }) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;
			} catch (ActivityNotFoundException e) {
			}
		}
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}
}
