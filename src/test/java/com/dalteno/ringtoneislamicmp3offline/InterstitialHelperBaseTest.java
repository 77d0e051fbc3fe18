/*
 * Tests the ordering rules of InterstitialHelperBase, and the static audio receiver it registers.
 * A subclass records the ad and the pending action as events, so the order each AdActionTiming
 * produces can be compared. The second test drives AudioService through play and pause to show
 * that the paused item is recorded only while awaitingItem is set. currentItem and awaitingItem
 * are static and outlive a test, so the finally block unregisters the receiver and clears
 * currentItem.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
	/** The app has no interstitial provider: this one records when its ad and the action happen. */
	static final class RecordingInterstitial extends InterstitialHelperBase {
		/**
		 * Events in call order. show() returns this same list, so callbacks fired after show()
		 * still show up in it.
		 */
		final List<String> events = new ArrayList<>();
		/**
		 * Returned from getState, which is where the base class reads the action timing from.
		 */
		private final int timing;
		private final boolean adAvailable;

		RecordingInterstitial(final int timing, final boolean adAvailable) {
			this.timing = timing;
			this.adAvailable = adAvailable;
		}

		@Override
		protected int getState() {
			return timing;
		}

		@Override
		protected boolean canShow(final Activity activity) {
			return true;
		}

		@Override
		protected boolean isLoaded() {
			return adAvailable;
		}

		@Override
		protected boolean showAd(final Activity activity) {
			events.add("ad");
			// Reports success only when an ad is available. With ON_DISMISS and no ad, the test
			// expects the action to run right after the failed show.
			return adAvailable;
		}

		List<String> show() {
			// A null activity is passed; canShow here ignores its argument.
			show(null, () -> events.add("action"));
			return events;
		}
	}

	@Test
	public void pendingActionRunsAtTheTimingGiven() {
		assertEquals(list("action", "ad"), new RecordingInterstitial(AdActionTiming.BEFORE_SHOW, true).show());
		assertEquals(list("ad", "action"), new RecordingInterstitial(AdActionTiming.AFTER_SHOW, true).show());
		assertEquals(list("ad", "action"), new RecordingInterstitial(AdActionTiming.ON_DISMISS, false).show());

		final RecordingInterstitial onDismiss = new RecordingInterstitial(AdActionTiming.ON_DISMISS, true);
		assertEquals(list("ad"), onDismiss.show());
		// Under ON_DISMISS, completion alone leaves the action pending; only onDismissed runs it.
		onDismiss.onAdCompleted();
		assertEquals(list("ad"), onDismiss.events);
		onDismiss.onDismissed();
		assertEquals(list("ad", "action"), onDismiss.events);

		// Both callbacks fire here, yet the expected list holds the action only once.
		final RecordingInterstitial onComplete = new RecordingInterstitial(AdActionTiming.ON_COMPLETE, true);
		onComplete.show();
		onComplete.onAdCompleted();
		onComplete.onDismissed();
		assertEquals(list("ad", "action"), onComplete.events);
	}

	@Test
	public void receiverRecordsThePausedItemWhileAwaitingOne() {
		// Every media source reports a 1000 ms duration with a 10 ms preparation delay, so
		// playback can start after idling.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 10));
		final Application app = RuntimeEnvironment.getApplication();
		InterstitialHelperBase.registerAudioReceiver(app);
		try {
			final AudioService service = AudioServiceTest.bind(AudioService.class);
			service.setPlaylist(AudioServiceTest.screen67());
			AudioServiceTest.send(service, service.getPlayAction(), 1);
			AudioServiceTest.idle(10);
			AudioServiceTest.send(service, service.getPauseAction(), -1);
			AudioServiceTest.idle(0);
			// awaitingItem is not set, so a pause leaves currentItem null.
			assertNull(InterstitialHelperBase.currentItem);

			InterstitialHelperBase.awaitingItem = true;
			AudioServiceTest.send(service, service.getPlayAction(), 1);
			AudioServiceTest.idle(0);
			// A play while awaiting records nothing; the item comes from the following pause,
			// which also clears awaitingItem.
			assertNull(InterstitialHelperBase.currentItem);
			AudioServiceTest.send(service, service.getPauseAction(), -1);
			AudioServiceTest.idle(0);
			assertEquals("Adhan tone 2", InterstitialHelperBase.currentItem.title);
			assertEquals(service.getCurrentItem().uri, InterstitialHelperBase.currentItem.uri);
			assertFalse(InterstitialHelperBase.awaitingItem);
		} finally {
			InterstitialHelperBase.unregisterAudioReceiver(app);
			InterstitialHelperBase.currentItem = null;
		}
	}

	private static List<String> list(final String... values) {
		return AudioServiceTest.list(values);
	}
}
