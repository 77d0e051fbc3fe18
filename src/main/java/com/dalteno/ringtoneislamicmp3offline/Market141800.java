/*
 * Opens the store page named by the Market141800_sublink resource, choosing Amazon, an alternative
 * store or Google Play by MarketUtils checks, each given a primary URI and a web fallback.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.Context;
import android.widget.Toast;

public class Market141800 {

	public void runIntent(Context context) {
		
		String subLink = context.getApplicationContext().getResources()
				.getString(R.string.Market141800_sublink);

		if (MarketUtils.isAmazonStore()) { // Amazon app store case
			String packageName = MarketUtils.getAmazonPackageName(subLink);
			// An empty package name shows a toast instead of opening anything.
			if (packageName.length() > 0)
				MarketUtils.openMarket(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (MarketUtils.isAlternativeStore()) // Alternative store case
		{
			String samsungUrl = MarketUtils.getAlternativeStoreUrl(context, subLink);
			// A null or empty URL skips opening silently.
			if (samsungUrl != null && !samsungUrl.equals(""))
				MarketUtils.openMarket(context, samsungUrl, samsungUrl);
		} else // Google Play case:
			{
			MarketUtils.openMarket(context, "market://" + subLink,
					(!subLink.startsWith("details?") && !subLink.startsWith("developer?"))
							? ((subLink.startsWith("dev?")) ? ("https://play.google.com/store/apps/" + subLink) : ("http://play.google.com/store/" + subLink))
							: ("http://play.google.com/store/apps/" + subLink));
		}
	}
}
