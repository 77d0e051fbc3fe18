/*
 * Tests Audio205778, launcher entry 2, against the real AudioService: the list and toolbar,
 * playback with seeking and skipping, the blink of the current time only while paused, shuffle and
 * repeat across whole tracks, sharing and stopping, and setting sounds, including a phone without
 * telephony. Because Robolectric prepares a managed dialog only when it creates it, the track-info
 * tests also read the screen's fields such as trackInfoTitle, lastBadHtml and
 * pendingTrackInfoItem. They cover an asset, an asset that cannot be opened, a progress dialog
 * with nothing pending, two live streams of which one cannot be read, and rotations after and
 * during a lookup.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio205778 opened from the launcher (entry 2), with the real AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio205778Test extends AudioScreenTestBase<Audio205778> {
	public Audio205778Test() {
		super(Audio205778.class, 2, "Audio205778/playlist_681796_245788_205778");
	}

	private int currentTimeVisibility() {
		return view(R.id.time_current).getVisibility();
	}

	@Test
	public void listsItsTracksAndUpReturnsToLauncher() {
		open();
		assertEquals("Islamic Ringtones 3", ((Toolbar) view(R.id.toolbar)).getTitle());
		assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Alhamdulillah tone", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A warm tone for calls", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());

		assertUpReturnsToLauncher();
	}

	@Test
	public void rowAndButtonsPlayPauseSkipAndSeek() {
		open();
		row(1).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Alhamdulillah tone", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		// The row of the playing track is marked activated.
		assertTrue(row(1).isActivated());

		seek(30000);
		idle();
		assertEquals("0:30", text(R.id.time_current));
		assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		final int pausedAt = service.getPosition();
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Play resumes where it paused, within 100 ms.
		assertTrue(service.getPosition() - pausedAt < 100);
		// Next goes from row 1 to row 2; two prevs then reach row 0.
		click(R.id.next);
		assertEquals("Allahu Akbar tone", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Subhanallah tone", text(R.id.track_title));
	}

	/** The current time blinks only while paused, not while playing. */
	@Test
	public void currentTimeBlinksOnlyWhilePaused() {
		open();
		row(0).performClick();
		deliver();
		// While playing, the time stays visible at 1500 ms and again at 2000 ms.
		idleFor(1500);
		assertEquals(View.VISIBLE, currentTimeVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, currentTimeVisibility());

		click(R.id.pause);
		// Paused, the phases alternate every 500 ms: hidden at 500, shown at 1000, hidden at 1500.
		idleFor(500);
		assertEquals(View.INVISIBLE, currentTimeVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, currentTimeVisibility());
		idleFor(500);
		assertEquals(View.INVISIBLE, currentTimeVisibility());

		click(R.id.play);
		// Play shows the time at once, even from a hidden phase, and it stays visible.
		assertEquals(View.VISIBLE, currentTimeVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, currentTimeVisibility());

		click(R.id.pause);
		idleFor(500);
		// Stop comes from a hidden phase, yet the time is visible afterwards and does not blink
		// again.
		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, currentTimeVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, currentTimeVisibility());
	}

	@Test
	public void shuffleAndRepeatSwitchAndPersist() {
		open();
		final SharedPreferences modes = modes();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

		row(2).performClick();
		deliver();
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// 65000 ms is the track's whole length, so the clock runs past its end; with ONE_TRACK row
		// 2 plays again.
		idleFor(65000);
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Allahu Akbar tone", service.getTitle());
		click(R.id.indicator_repeat);
		// The second tap moves ONE_TRACK to ALL_TRACKS.
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		idleFor(65000);
		deliver();
		// With ALL_TRACKS the end of row 2, the last row, wraps to row 0.
		assertEquals("Subhanallah tone", service.getTitle());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void sharesTheTrackFromMenuAndRowAndStops() {
		open();
		row(0).performClick();
		deliver();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Subhanallah tone", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver();
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));

		// The context menu shares row 2's track while the player is stopped.
		contextMenu(2, R.string.audio_context_menu_share);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Allahu Akbar tone", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** TrackInfoListener and BasicTrackInfo: the asset's info, then an asset that cannot be opened. */
	@Test
	public void trackInfoOfAssetAndMissingAsset() throws Exception {
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		View info = trackInfoDialog();
		assertEquals("Subhanallah tone", dialogText(info, R.id.title_text));
		assertEquals("A quiet tone for calls", dialogText(info, R.id.description_text));
		assertNull(dialogText(info, R.id.artist_text));
		// The lookup left no task and no pending item behind.
		assertNull(activity.trackInfoTask);
		assertNull(activity.pendingTrackInfoItem);
		closeDialog();
		// Closing the dialog clears showingTrackInfo.
		assertFalse(activity.showingTrackInfo);

		final AudioItem item = ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(1);
		// Row 1's item is given a uri that names no asset, so the next lookup cannot open it.
		item.uri = "missing.mp3";
		contextMenu(1, R.string.audio_context_menu_track_info);
		trackInfoDialog();
		// Robolectric prepares a managed dialog only when it creates it: the shown texts are these fields.
		assertEquals("Alhamdulillah tone", activity.trackInfoTitle);
		assertEquals("A warm tone for calls", activity.trackInfoDescription);
		// Concatenating checks all three at once: each must be an empty string, since a null would
		// appear as "null" in the sum.
		assertEquals("", activity.trackInfoArtist + activity.trackInfoAlbum + activity.trackInfoYear);
		assertNull(activity.trackInfoTask);
		assertNull(activity.pendingTrackInfoItem);
		assertTrue(activity.showingTrackInfo);
	}

	/** TrackInfoUnavailable: nothing pending when the progress dialog comes up. */
	@Test
	public void trackInfoWithNothingPendingToasts() {
		open();
		// Dialog 3 is the progress dialog; with no lookup pending it gives up with a toast.
		activity.showDialog(3);
		idle();
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
	}

	/** MetadataListener: a live stream's page, and a page that fails once. */
	@Test
	public void liveTrackInfoThroughTheMetadataListenerAndBadPageIsNotAskedAgain() throws Exception {
		final String good = serveStatistics(n -> "<html><body>3,1,9,50,2,64,Night recitation</body></html>")
				+ "/;stream.mp3";
		// This stream's page cannot be read, as the lastBadHtml check below confirms.
		final String bad = "http://127.0.0.1:1/;stream.mp3";
		open();
		Audio205778_PlaylistManager.setCurrentPlaylist(playlist(new String[] { good, bad },
				new String[] { "Live radio", "Dead radio" }, new String[] { "On air", "Off air" },
				new String[] { "live", "live" }));
		playlistLoaded();
		deliver();
		contextMenu(1, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertEquals("Dead radio", dialogText(info, R.id.title_text));
		assertEquals("Off air", dialogText(info, R.id.description_text));
		// The unreadable page leaves the statistics empty, so that field reads as null.
		assertNull(dialogText(info, R.id.shoutcast_text));
		assertEquals(bad, activity.lastBadHtml);
		closeDialog();
		// The failed page is not fetched again: the info shows at once.
		contextMenu(1, R.string.audio_context_menu_track_info);
		// With the url already in lastBadHtml, no task starts and the info shows at once.
		assertNull(activity.trackInfoTask);
		assertTrue(activity.showingTrackInfo);
		closeDialog();

		contextMenu(0, R.string.audio_context_menu_track_info);
		trackInfoDialog();
		final String nl = System.getProperty("line.separator");
		// The local server saw one request, for the good page only.
		assertEquals(1, served.get());
		assertEquals("Live radio" + nl + nl + "Night recitation", activity.trackInfoTitle);
		assertEquals("Stream is online" + nl + "Current listeners: 3 (2 unique)" + nl + "Peak listeners: 9" + nl
				+ "Max listeners: 50" + nl + "Bitrate: 64 kbps", activity.trackInfoShoutcast);
	}

	@Test
	public void setsAlarmAfterBothPermissionsAndNotificationDirectly() {
		writeSettings(false);
		open();
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		confirm("Permission to modify system settings is needed to set the sound.");
		allowWriteSettings();
		// No rationale: the storage permission is asked at once.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Nothing reaches the service before storage is granted.
		assertNull(deliver());
		grantStorage(3);
		final Intent request = assertRequest(RingtoneManager.TYPE_ALARM, "allahu_akbar_tone.mp3");
		// The alarm default now points at the uri the service stored.
		assertEquals(SetRingtoneServiceTest.run(request).uri,
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		contextMenu(0, R.string.audio_context_menu_notification_sound);
		// With both permissions held the notification request goes out directly.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, deliver().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
	}

	@Test
	public void ringtoneNeedsTelephony() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		contextMenu(1, R.string.audio_context_menu_ringtone);
		final Intent request = deliver();
		assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
		// A phone type of none means no telephony, after which the ringtone item can no longer be
		// chosen.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(tryContextMenu(1, R.string.audio_context_menu_ringtone));
	}

	@Test
	public void keepsPlayerStateAcrossRestartAndTrackInfoAcrossRotation() throws Exception {
		open();
		row(2).performClick();
		deliver();
		click(R.id.pause);
		controller.pause().stop();
		final SharedPreferences state = activity.getPreferences(0);
		assertEquals("Paused", state.getString("playerState", null));
		assertEquals(2, state.getInt("currentTrack", -1));
		controller.restart().resume();
		idle();
		assertEquals("Allahu Akbar tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		idleFor(500);
		assertEquals(View.INVISIBLE, currentTimeVisibility());

		contextMenu(1, R.string.audio_context_menu_track_info);
		trackInfoDialog();
		controller.recreate();
		activity = controller.get();
		idle();
		// After the rebuild the latest dialog shows row 1's info, while the player keeps row 2.
		final Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Alhamdulillah tone", dialogText(restored.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("Allahu Akbar tone", text(R.id.track_title));

		// Rotated while the asset is still read and the playlist manager still loads the playlist: the
		// platform re-creates and prepares the progress dialog (Robolectric restores no managed dialogs).
		closeDialog();
		// An executor that drops every task keeps the asset lookup from running, so the rotation
		// comes mid-lookup.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// A LOADING status in the manager's preferences makes the playlist look still in progress.
		app.getSharedPreferences(P + "Audio205778.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		contextMenu(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		activity = controller.get();
		// The platform would create and prepare dialog 3 itself; here onCreateDialog and then
		// onPrepareDialog are called by hand.
		activity.onPrepareDialog(3, activity.onCreateDialog(3));
		idle();
		// After the prepare and an idle the info counts as shown, with row 0's title.
		assertTrue(activity.showingTrackInfo);
		assertEquals("Subhanallah tone", activity.trackInfoTitle);
	}
}
