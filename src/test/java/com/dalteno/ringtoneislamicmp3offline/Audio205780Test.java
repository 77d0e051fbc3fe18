/*
 * Robolectric tests that drive the Audio205780 screen through the shared AudioScreenTestBase
 * helpers, with the real AudioService behind it. Each test calls open() first so that an activity
 * exists, then acts on rows, buttons, the options menu or the row context menu. It checks the
 * views, the bound service, saved preferences, toasts and started intents. Some tests replace the
 * screen's playlist through deliverPlaylist, and the live-stream test counts statistics-page
 * requests through served.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio205780 (launcher entry 3) with the real AudioService behind it; then its own track-info classes and context-menu jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio205780Test extends AudioScreenTestBase<Audio205780> {
	/**
	 * Passes the screen class, its launcher position 3 and the playlist path the base needs to
	 * open and fill the screen.
	 */
	public Audio205780Test() {
		super(Audio205780.class, 3, "Audio205780/playlist_681796_245788_205780");
	}

	/** A playlist as the playlist manager would deliver it to the screen. */
	private void deliverPlaylist(final String[] files, final String[] titles, final String[] types) {
		// Every delivered playlist gets the same two descriptions, so the first track always reads
		// "On air"; callers must pass exactly two files, titles and types to match.
		Audio205780_PlaylistManager.setCurrentPlaylist(playlist(files, titles, new String[] { "On air", "Night" }, types));
		// The new list only reaches the screen once it is announced as loaded, so this must follow
		// setCurrentPlaylist.
		playlistLoaded();
	}

	@Test
	public void listsTheTracksAndUpReturnsToTheLauncher() {
		open();
		assertEquals("Islamic Ringtones 4", ((Toolbar) view(R.id.toolbar)).getTitle());
		assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Eid tone", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A cheerful tone for Eid", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
		assertUpReturnsToLauncher();
	}

	@Test
	public void rowAndButtonsPlaySeekAndTheTimeBlinksWhilePaused() {
		open();
		row(0).performClick();
		// The row click only queues a start intent; deliver() hands it to the service before the
		// service state is checked.
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Ramadan chime", text(R.id.track_title));
		// The total time is shown as minutes and seconds, so 65 s reads 1:05.
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		seek(20000);
		// A 20000 ms seek is shown as 0:20.
		assertEquals("0:20", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		// While paused, the current time toggles every 500 ms: hidden after the first half second,
		// shown again after the next.
		idleFor(500);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		final int pausedAt = service.getPosition();
		// Playback ran between the seek and the pause, so the paused position lies anywhere in the
		// second after 20000 ms.
		assertTrue(pausedAt >= 20000 && pausedAt < 21000);
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Play resumes from the paused spot instead of restarting; less than 100 ms may pass in
		// between.
		assertTrue(service.getPosition() - pausedAt < 100);

		click(R.id.next);
		assertEquals("Eid tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Ramadan chime", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatSwitchAndPersist() {
		open();
		// Both modes are stored as enum names in these preferences.
		final SharedPreferences modes = modes();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		row(1).performClick();
		deliver();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// With repeat set to ONE_TRACK, reaching the end restarts the same track near 0, even with
		// shuffle on.
		playToTheEnd();
		assertTrue(service.isPlaying());
		assertEquals("Eid tone", service.getTitle());
		assertTrue(service.getPosition() < 1000);
		// A second click moves the repeat mode from ONE_TRACK to ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void menuSharesThePlayingTrackAndStops() {
		open();
		row(1).performClick();
		deliver();
		shadowOf(activity).clickMenuItem(R.id.share);
		final Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The options-menu share uses the title of the track that is playing.
		assertEquals("Listening to Eid tone", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Stopping clears the shown title and brings the play button back.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheAssetTagsThroughTheTrackInfoListenerAndShareFromTheContextMenu() throws Exception {
		final long offset;
		try (android.content.res.AssetFileDescriptor fd = app.getAssets().openFd(folder + "/eid_tone.mp3")) {
			offset = fd.getStartOffset();
		}
		// Tags registered under "asset@" plus the asset's start offset are the ones the screen's
		// retriever reads for eid_tone.mp3.
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		open();
		contextMenu(1, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertEquals(app.getString(R.string.audio_context_menu_track_info),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
		assertEquals("Eid tone", dialogText(info, R.id.title_text));
		assertEquals("Muezzin", dialogText(info, R.id.artist_text));
		assertNull(dialogText(info, R.id.album_text));
		assertEquals("2020", dialogText(info, R.id.year_text));
		assertEquals("A cheerful tone for Eid", dialogText(info, R.id.description_text));
		// Once the dialog is up, neither the pending item nor the task is kept.
		assertNull(activity.pendingTrackInfoItem);
		assertNull(activity.trackInfoTask);
		closeDialog();
		assertFalse(activity.showingTrackInfo);

		contextMenu(0, R.string.audio_context_menu_share);
		// The context-menu share uses the pressed row's title, not the playing track's.
		assertEquals("Listening to Ramadan chime",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void missingAssetShowsTitleOnlyThroughBasicTrackInfoAndNoPendingItemShowsTheToast() throws Exception {
		open();
		deliverPlaylist(new String[] { "gone.mp3", "lost.mp3" }, new String[] { "Gone", "Lost" },
				new String[] { "asset", "asset" });
		contextMenu(0, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertEquals("Gone", dialogText(info, R.id.title_text));
		assertEquals("On air", dialogText(info, R.id.description_text));
		assertNull(dialogText(info, R.id.artist_text));
		assertNull(activity.pendingTrackInfoItem);
		closeDialog();

		// The platform re-prepares a restored progress dialog; with no item pending, TrackInfoUnavailable answers.
		activity.showDialog(3);
		idle();
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamTrackInfoRemembersABadPageThroughTheMetadataListener() throws Exception {
		// The first statistics request gets an unparsable page and every later one gets a valid
		// line; per the later asserts it reads as 7 current, 12 peak, 50 max, 6 unique, 96 kbps
		// and the song title.
		final String base = serveStatistics(n -> n == 1 ? "<html>Server busy</html>"
				: "<html><body>7,1,12,50,6,96,Night recitation</body></html>");
		// Both streams use the same test server, so served counts requests for either one.
		final String[] files = { base + "/;a.mp3", base + "/;b.mp3" };
		final String[] titles = { "Radio A", "Radio B" };
		final String[] types = { "live", "live" };
		open();
		deliverPlaylist(files, titles, types);
		contextMenu(0, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertEquals("Radio A", dialogText(info, R.id.title_text));
		assertNull(dialogText(info, R.id.shoutcast_text));
		// The address of the stream whose page failed is remembered.
		assertEquals(files[0], activity.lastBadHtml);
		closeDialog();
		// The bad page is not asked for again.
		contextMenu(0, R.string.audio_context_menu_track_info);
		trackInfoDialog();
		// The second request for the bad stream is skipped, so the count stays at 1.
		assertEquals(1, served.get());
		closeDialog();

		// (A fresh screen: Robolectric prepares a managed dialog only once.) The bad address is kept.
		controller.recreate();
		activity = controller.get();
		deliverPlaylist(files, titles, types);
		// The remembered bad address survives recreation.
		assertEquals(files[0], activity.lastBadHtml);
		contextMenu(1, R.string.audio_context_menu_track_info);
		final View live = trackInfoDialog();
		final String nl = System.getProperty("line.separator");
		// A live title is the track title, two line separators and the song from the statistics
		// line.
		assertEquals("Radio B" + nl + nl + "Night recitation", dialogText(live, R.id.title_text));
		assertEquals("Stream is online" + nl + "Current listeners: 7 (6 unique)" + nl + "Peak listeners: 12" + nl
				+ "Max listeners: 50" + nl + "Bitrate: 96 kbps", dialogText(live, R.id.shoutcast_text));
		// Only the second stream was fetched anew, which brings the count to 2.
		assertEquals(2, served.get());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmWithThePermissionFlows() {
		// Write settings is denied, and a storage rationale is due, so both explanation dialogs
		// appear in turn.
		writeSettings(false);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open();
		contextMenu(1, R.string.audio_context_menu_ringtone);
		confirm("Permission to modify system settings is needed to set the sound.");
		// Confirming the first dialog opens the system screen for granting write settings.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, allowWriteSettings().getAction());
		confirm("Storage access is needed to save the sound on this device.");
		// The storage request uses request code 1, which grantStorage answers.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		grantStorage(1);
		assertRequest(RingtoneManager.TYPE_RINGTONE, "eid_tone.mp3");

		// With both grants in place, later entries go straight to the request without dialogs.
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		assertRequest(RingtoneManager.TYPE_NOTIFICATION, "ramadan_chime.mp3");
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertRequest(RingtoneManager.TYPE_ALARM, "eid_tone.mp3");
	}

	@Test
	public void keepsPlayerStateAcrossRestartAndTrackInfoAcrossRotation() throws Exception {
		open();
		row(1).performClick();
		deliver();
		click(R.id.pause);
		controller.pause().stop();
		// Stopping the screen saves the paused state and the track index 1 in its preferences.
		assertEquals("Paused", activity.getPreferences(0).getString("playerState", null));
		assertEquals(1, activity.getPreferences(0).getInt("currentTrack", -1));
		controller.restart().resume();
		idle();
		// After restart the saved track is shown again, still paused.
		assertEquals("Eid tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The name given is that of this screen's connection field.
		assertRebindsAfterDisconnectAndStop("playerConnection");

		// The shown track info survives a rotation (the platform then re-shows dialog 2 from these).
		contextMenu(0, R.string.audio_context_menu_track_info);
		trackInfoDialog();
		controller.recreate();
		activity = controller.get();
		idle();
		assertTrue(activity.showingTrackInfo);
		// The track-info fields hold row 0's data, while the player still shows the Eid tone from
		// before.
		assertEquals("Ramadan chime", activity.trackInfoTitle);
		assertEquals("A low chime for the holy month", activity.trackInfoDescription);
		assertEquals("Eid tone", text(R.id.track_title));
	}
}
