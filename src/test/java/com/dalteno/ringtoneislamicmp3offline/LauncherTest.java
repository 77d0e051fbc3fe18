package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private static ListView list(final MainActivity activity) {
		// The list is taken as the first child of the content frame, so it must remain the
		// activity's root view.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void tap(final MainActivity activity, final int position) {
		final ListView list = list(activity);
		// The click passes the adapter's own view for that row, with the position also used as the
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void listsTheFiveScreensAndTheMarketLinkAndOpensTheOneChosen() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		final ListView list = list(activity);
		// Five screens plus the market entry. Row 3 is the 205780 screen's title and row 5 is the
		// market link.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.Audio205780_activity_title), list.getAdapter().getItem(3));
		assertEquals(activity.getString(R.string.Market141800_title), list.getAdapter().getItem(5));
		final String[] screens = { "Audio205767", "Audio205773", "Audio205778", "Audio205780", "Audio205783" };
		for (int i = 0; i < 5; i++) {
			tap(activity, i);
			assertEquals(new ComponentName(activity, "com.dalteno.ringtoneislamicmp3offline." + screens[i]),
					shadowOf(activity).getNextStartedActivity().getComponent());
		}
	}

	@Test
	public void marketEntryOpensTheMarketLink() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Starts that no registered activity resolves now throw, so only the schemes added by
		// handle can open.
		shadowOf(activity.getApplication()).checkActivities(true);
		handle("market");
		tap(activity, 5);
		assertEquals(Uri.parse("market://details?id=com.dalteno.ringtoneislamicmp3offline"),
				shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void marketLinkFallsBackToTheWebPageThenToAToast() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity.getApplication()).checkActivities(true);
		handle("http");
		// Only http is handled in this test, so the market: intent cannot resolve and the http
		// store page is started instead.
		new Market141800().runIntent(activity);
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.dalteno.ringtoneislamicmp3offline"),
				shadowOf(activity).getNextStartedActivity().getData());

		final MainActivity bare = Robolectric.setupActivity(MainActivity.class);
		shadowOf(bare.getApplication()).checkActivities(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(new ComponentName("http", "http.Main"));
		new Market141800().runIntent(bare);
		assertNull(shadowOf(bare).getNextStartedActivity());
		assertEquals(bare.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	private static void handle(final String scheme) {
		// For "http" this registers component http/http.Main, with a VIEW filter in the DEFAULT
		// category for http data.
		final ComponentName handler = new ComponentName(scheme, scheme + ".Main");
		final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
	}
}
