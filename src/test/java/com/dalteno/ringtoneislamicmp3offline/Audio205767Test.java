/*
 * Tests the Audio205767 screen end to end under Robolectric against the real AudioService: the
 * toolbar and list, playback driven by rows and buttons, the shuffle and repeat switches with
 * their stored modes, the options and context menus, the two-permission path to setting a sound,
 * and state kept across pause, restart and rotation. The constructor gives the base class the
 * screen, its launcher entry 0 and its playlist folder; each test then starts with open() and
 * checks both the views and the service itself.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.shadows.ShadowToast;

/** Audio205767 as the user opens it from the launcher (entry 0), with the real AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio205767Test extends AudioScreenTestBase<Audio205767> {
	/**
	 * Screen class, launcher row 0 and playlist folder go to the shared base, which every test
	 * here relies on through open().
	 */
	public Audio205767Test() {
		super(Audio205767.class, 0, "Audio205767/playlist_681796_245788_205767");
	}

	@Test
	public void showsTitleAndTracksAndUpReturnsToLauncher() {
		open();
		final Toolbar toolbar = (Toolbar) view(R.id.toolbar);
		assertEquals("Islamic Ringtones 1", toolbar.getTitle());
		assertNotNull(toolbar.getNavigationIcon());
		// The shipped playlist has three tracks; rows count from 0, so row(1) is the second one.
		assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Adhan tone 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A higher call-to-prayer tone",
				((TextView) row(1).findViewById(R.id.row_description)).getText().toString());

		assertUpReturnsToLauncher();
	}

	@Test
	public void tappingRowPlaysItAndControlsFollowAndDriveTheService() {
		open();
		row(1).performClick();
		// The service is checked only after deliver(); the time labels use m:ss, so a 65000 ms
		// track shows as 1:05.
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Adhan tone 2", service.getTitle());
		assertEquals("Adhan tone 2", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertTrue(row(1).isActivated());

		// The bar returned by seek() has the track's 65000 ms as its max; after the looper runs,
		// the 30000 ms position shows as 0:30.
		assertEquals(65000, seek(30000).getMax());
		idle();
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		// The current time blinks while paused.
		idleFor(500);
		// Each blink phase lasts 500 ms: hidden (INVISIBLE, so the layout keeps its space) after
		// 500, shown again after 1000.
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		final int pausedAt = service.getPosition();
		// A little playback happened after the seek, so the paused position falls in a one-second
		// window from 30000 rather than on it.
		assertTrue(pausedAt >= 30000 && pausedAt < 31000);
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Play resumes from the paused position instead of restarting the track.
		assertTrue(service.getPosition() >= pausedAt);
		idleFor(1000);
		// After a second of playing the time is still shown, so resuming stopped the blink.
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		// Next from index 1 goes to index 2 and prev comes back, leaving the playlist on index 1.
		click(R.id.next);
		assertEquals("Takbir chime", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Adhan tone 2", text(R.id.track_title));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatSwitchShowToastAndPersistAndPlaybackFollows() {
		open();
		final ImageView repeat = (ImageView) view(R.id.indicator_repeat);
		// Each tap flips shuffle and stores the mode under PLAYLIST_MODE in the modes preferences.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

		// Repeat cycles from off to ONE_TRACK to ALL_TRACKS and back to off, as the three taps
		// here show; the icon is repeat-one for ONE_TRACK and the plain repeat icon for off.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// One track repeats: at its end the same track plays again.
		row(2).performClick();
		deliver();
		// The stored mode reaches the service, so at the end of row 2 it plays the same track
		// again.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		playToTheEnd();
		assertTrue(service.isPlaying());
		assertEquals("Takbir chime", service.getTitle());

		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// With repeat off the last track ends the playback.
		playToTheEnd();
		deliver();
		// Row 2 is the last of three, so with repeat off its end stops the service.
		assertTrue(service.isStopped());

		// The menu's items set the same modes and show them checked.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		// Menu items take the same path as the indicators: both the stored strings and the
		// service's modes change.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		final android.view.Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
		// Called by hand so the check marks are set from the current modes before they are read.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void menuSharesTheTrackStopsAndAnswersGotoCurrentTrack() {
		open();
		row(0).performClick();
		deliver();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Adhan tone 1", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Stopping clears the player's title, and the play button shows again.
		assertEquals("", text(R.id.track_title));
		// Stopped: the share text comes from the list's current track.
		shadowOf(activity).clickMenuItem(R.id.share);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Adhan tone 1", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// With the player stopped there is no current track, so goto answers with a toast.
		assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuShowsTrackInfoAndSharesTheTrack() throws Exception {
		open();
		// A ProgressDialog shows while the info is looked up; fields with no data read as null,
		// here the artist and the stream statistics of a non-live track.
		contextMenu(0, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertEquals("Adhan tone 1", dialogText(info, R.id.title_text));
		assertEquals("A calm call-to-prayer tone", dialogText(info, R.id.description_text));
		assertEquals(null, dialogText(info, R.id.artist_text));
		assertEquals(null, dialogText(info, R.id.shoutcast_text));
		closeDialog();

		// The context menu shares the tapped row's track, row 2, whatever is playing.
		contextMenu(2, R.string.audio_context_menu_share);
		final Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Takbir chime", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void liveStreamTrackInfoReadsTheStatisticsPageAndCannotBeARingtone() throws Exception {
		// The served body holds seven comma-separated values; as the assertions below show, they
		// are current listeners 5, online flag 1, peak 10, max 100, unique 4, bitrate 128 and the
		// song title.
		final String url = serveStatistics(n -> "<html><body>5,1,10,100,4,128,Dawn recitation</body></html>")
				+ "/;stream.mp3";
		open();
		// A playlist of one live stream, as the playlist manager would deliver it to the screen.
		Audio205767_PlaylistManager.setPlaylist(playlist(new String[] { url }, new String[] { "Live radio" },
				new String[] { "On air" }, new String[] { "live" }));
		playlistLoaded();
		deliver();
		assertEquals(1, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		contextMenu(0, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		// userAgent is the header the local page received with the fetch.
		assertEquals("Mozilla", userAgent);
		final String nl = System.getProperty("line.separator");
		// The title joins the entry's title, a blank line and the song title from the page.
		assertEquals("Live radio" + nl + nl + "Dawn recitation", dialogText(info, R.id.title_text));
		// Each value becomes one line: the flag 1 gives "Stream is online", then 5 current with 4
		// unique, 10 peak, 100 max and 128 kbps.
		assertEquals("Stream is online" + nl + "Current listeners: 5 (4 unique)" + nl + "Peak listeners: 10" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(info, R.id.shoutcast_text));
		assertEquals("On air", dialogText(info, R.id.description_text));
		// Storage is granted, so only the live type can refuse the ringtone.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
		// A null from deliver() means no request was sent to set the sound.
		assertNull(deliver());
	}

	@Test
	public void setAsRingtoneAsksBothPermissionsThenStoresAndSetsTheSound() throws Exception {
		// Neither permission is held and storage asks for a rationale, so both explanations come
		// up in turn: settings first, then storage.
		writeSettings(false);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		confirm("Permission to modify system settings is needed to set the sound.");
		final Intent settings = allowWriteSettings();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// P ends with a dot, so dropping its last character gives the package name for the
		// package: uri.
		assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
		confirm("Storage access is needed to save the sound on this device.");
		// The storage request carries code 1 here, and grantStorage answers that same code.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		grantStorage(1);

		// The request names the ringtone type and the track's file; SetRingtoneServiceTest.run
		// executes it and reports the stored values, uri and broadcast.
		final Intent request = assertRequest(RingtoneManager.TYPE_RINGTONE, "adhan_tone_1.mp3");
		final SetRingtoneServiceTest.Stored stored = SetRingtoneServiceTest.run(request);
		assertEquals("Ringtones/", stored.values.getAsString("relative_path"));
		assertTrue(stored.values.getAsBoolean("is_ringtone"));
		assertEquals(stored.uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(P + "SetRingtoneService.RINGTONE_SET", stored.broadcast);

		// With both permissions held, the next sound goes straight to the service.
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		// With both permissions held no dialog comes up; the request names row 1's file and the
		// notification type.
		final Intent next = deliver();
		assertEquals("adhan_tone_2.mp3", ((AudioItem) next.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, next.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void keepsListAndPlayerStateAcrossPauseAndRestartAndTrackInfoAcrossRotation() throws Exception {
		open();
		row(2).performClick();
		deliver();
		click(R.id.pause);
		// Pausing and stopping the activity writes the list index, player state and current track
		// to its own preferences.
		controller.pause().stop();
		final SharedPreferences state = activity.getPreferences(0);
		assertEquals(0, state.getInt("listIndex", -1));
		assertEquals("Paused", state.getString("playerState", null));
		assertEquals(2, state.getInt("currentTrack", -1));
		// Restarting reads them back: row 2's title returns, the play button shows for the saved
		// Paused state, and the time blinks.
		controller.restart().resume();
		idle();
		assertEquals("Takbir chime", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		idleFor(500);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		assertRebindsAfterDisconnectAndStop("playlistConnection");

		contextMenu(1, R.string.audio_context_menu_track_info);
		trackInfoDialog();
		// recreate() stands in for a rotation: the activity is rebuilt from its saved state.
		controller.recreate();
		activity = controller.get();
		idle();
		// The framework shows its managed dialogs again after the change; Robolectric's showDialog
		// shadow keeps none, so do it as the framework would.
		activity.showDialog(2);
		// Dialog 2 is the track info; the rebuilt screen fills it with row 1's texts and owns it.
		final View restored = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals("Adhan tone 2", dialogText(restored, R.id.title_text));
		assertEquals("A higher call-to-prayer tone", dialogText(restored, R.id.description_text));
	}
}
