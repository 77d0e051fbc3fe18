/*
 * Tests Audio205773, launcher entry 1, against the real AudioService. Like the first screen's test
 * it covers the list, playback, menus, permissions and kept state, but it goes deeper into track
 * info: tags read from an asset through the metadata retriever, an asset that cannot be opened, a
 * rotation while the progress dialog is up, and a live statistics page that later fails to parse.
 * It also checks that shuffle and repeat live in preferences shared with the other screens, and
 * that the playlist manager's not-loaded broadcast and expand request bring the list to the
 * screen. A @Before clears the manager's static current playlist so each test starts from none.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio205773 opened from the launcher (entry 1), with the real AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio205773Test extends AudioScreenTestBase<Audio205773> {
	public Audio205773Test() {
		super(Audio205773.class, 1, "Audio205773/playlist_681796_245788_205773");
	}

	@Before
	public void noPlaylistYet() {
		// The current playlist is held statically, so without this a playlist set by an earlier
		// test would reach this one.
		Audio205773_PlaylistManager.setCurrentPlaylist(null);
	}

	/** The track-info classes leave no task, no pending item and the scroll at the top. */
	private void assertTrackInfoSettled() {
		// When a lookup finishes, the task and pending item are cleared, the saved scroll is back
		// at 0 and the info dialog counts as shown.
		assertNull(activity.trackInfoTask);
		assertNull(activity.gettingTrackItem);
		assertEquals(0, activity.trackInfoScrollY);
		assertTrue(activity.showingTrackInfo);
	}

	/** A playlist of one entry, as the screen's playlist manager would deliver it. */
	private void deliverPlaylist(final String file, final String title, final String type) {
		// Replaces the manager's playlist and reports it loaded, so the list then holds just this
		// one entry, with the description "Only entry".
		Audio205773_PlaylistManager.setCurrentPlaylist(playlist(new String[] { file }, new String[] { title },
				new String[] { "Only entry" }, new String[] { type }));
		playlistLoaded();
		deliver();
	}

	@Test
	public void showsTitleAndTracksAndUpReturnsToLauncher() {
		open();
		assertEquals(app.getString(R.string.Audio205773_activity_title), ((Toolbar) view(R.id.toolbar)).getTitle());
		// The shipped playlist has two tracks: row 0 is "Salawat tone" and row 1 "Bismillah bell".
		assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Bismillah bell", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

		assertUpReturnsToLauncher();
	}

	@Test
	public void rowAndButtonsPlaySeekPauseWithBlinkAndSkip() {
		open();
		row(1).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Bismillah bell", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());

		seek(30000);
		idle();
		// Right after the seek and an idle, the service reports exactly 30000 ms, shown as 0:30.
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		idleFor(500);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		click(R.id.play);
		assertTrue(service.isPlaying());
		// Play resumes within a second of the 30000 ms seek point.
		assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);
		// Prev from row 1 goes to row 0 and next returns to row 1.
		click(R.id.prev);
		assertEquals("Salawat tone", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Bismillah bell", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatAreTheModesSharedWithTheOtherScreens() {
		// Another screen chose repeat-all: this screen starts with it.
		modes().edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
		open();
		final Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
		// The check marks follow the stored modes: ALL_TRACKS as set above and, with no shuffle
		// mode stored, shuffle off.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

		// From ALL_TRACKS one tap turns repeat off and the next gives ONE_TRACK, the same cycle
		// the other screens use.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		// The modes go only to the shared file read by modes(); the per-activity preferences file
		// named in this line stays empty.
		assertTrue(app.getSharedPreferences("com.examplestudio.ringtoneislamicmp3offline.AudioActivity", 0).getAll().isEmpty());

		row(0).performClick();
		deliver();
		// The service starts with the modes chosen on this screen.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		// The first screen reads this screen's choice.
		final Audio205767 other = Robolectric.buildActivity(Audio205767.class).setup().get();
		final Menu otherMenu = ((Toolbar) other.findViewById(R.id.toolbar)).getMenu();
		other.onPrepareOptionsMenu(otherMenu);
		// A fresh Audio205767 reads the same stored modes: repeat-one and shuffle-on are checked
		// and the repeat-one icon is shown.
		assertTrue(otherMenu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(otherMenu.findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) other.findViewById(R.id.indicator_repeat))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void menuSharesTheTrackStopsAndAnswersGotoCurrentTrack() {
		open();
		row(0).performClick();
		deliver();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Salawat tone", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver();
		assertTrue(service.isStopped());
		// Stopping clears the title, shows play, and leaves no current track for goto.
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// The context menu shares row 1's track even though the player is stopped.
		contextMenu(1, R.string.audio_context_menu_share);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Bismillah bell", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void assetTrackInfoShowsTheTagsThroughTheTrackInfoListener() throws Exception {
		// The artist tag is registered for the data source named by this asset's start offset, so
		// the lookup of salawat_tone.mp3 finds it.
		final long offset = app.getAssets().openFd(folder + "/salawat_tone.mp3").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The muezzin");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertEquals("Salawat tone", dialogText(info, R.id.title_text));
		assertEquals("The muezzin", dialogText(info, R.id.artist_text));
		// Only the artist was registered, so the album stays empty and reads as null.
		assertNull(dialogText(info, R.id.album_text));
		assertEquals("A gentle tone for messages", dialogText(info, R.id.description_text));
		assertTrackInfoSettled();
	}

	@Test
	public void assetThatCannotBeOpenedShowsTheBareInfoThroughBasicTrackInfo() throws Exception {
		open();
		// No asset has this name, so nothing can be opened and only the playlist's title and
		// description are shown.
		deliverPlaylist("missing_tone.mp3", "Lost tone", "asset");
		contextMenu(0, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertEquals("Lost tone", dialogText(info, R.id.title_text));
		assertNull(dialogText(info, R.id.artist_text));
		assertEquals("Only entry", dialogText(info, R.id.description_text));
		assertTrackInfoSettled();
	}

	@Test
	public void rotationBeforeTheFailedAssetIsReportedGivesTheTrackInfoUnavailableToast() {
		open();
		deliverPlaylist("missing_tone.mp3", "Lost tone", "asset");
		// The item is chosen and the lookup begins; what follows turns the screen before the
		// progress dialog gives way to the info.
		assertTrue(tryContextMenu(0, R.string.audio_context_menu_track_info));
		// The screen turns while the progress dialog is up and the item is gone.
		final Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// No item is saved under GettingTrackInfo, so the rebuilt screen has nothing to look up.
		assertNull(state.getParcelable("GettingTrackInfo"));
		// A new activity set up from the saved bundle plays the part of the turned screen.
		activity = Robolectric.buildActivity(Audio205773.class).setup(state).get();
		// Robolectric restores no managed dialog: show the progress dialog again as the platform would.
		activity.showDialog(3);
		idle();
		// Dialog 3 is the progress dialog; shown with nothing pending, it gives up with the
		// unable-to-get-track-info toast.
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveTrackInfoShowsTheStreamStatisticsThroughTheMetadataListenerAndSkipsABadPage() throws Exception {
		// The handler receives the request count n: the first request gets a valid statistics page
		// and every later one the unparseable "down".
		final String url = serveStatistics(n -> n == 1 ? "<body>5,1,10,100,4,128,Dawn recitation</body>" : "down")
				+ "/;stream.mp3";
		open();
		deliverPlaylist(url, "Live radio", "live");
		contextMenu(0, R.string.audio_context_menu_track_info);
		View info = trackInfoDialog();
		final String nl = System.getProperty("line.separator");
		assertEquals("Live radio" + nl + nl + "Dawn recitation", dialogText(info, R.id.title_text));
		// Current listeners 5 with 4 unique come from the first and fifth values of the page.
		assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Stream is online" + nl + "Current listeners: 5 (4 unique)"));
		assertTrackInfoSettled();

		// A page that does not parse is remembered, and then not asked for again.
		ShadowDialog.getLatestDialog().dismiss();
		// The second lookup fetches "down", which fails to parse.
		contextMenu(0, R.string.audio_context_menu_track_info);
		// The page is read off the main thread, so the test waits until the url is recorded as
		// lastBadHtml and no item is pending.
		waitFor(() -> url.equals(activity.lastBadHtml) && activity.gettingTrackItem == null);
		assertEquals("Live radio", activity.trackInfoTitle);
		// After the failure the info keeps the bare title and an empty statistics text.
		assertEquals("", activity.trackInfoShoutcast);
		// The url matches lastBadHtml, so this request skips the fetch and the info settles at
		// once.
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertTrackInfoSettled();
		// Two page requests in all: the good one and the bad one, none for the third lookup.
		assertEquals(2, served.get());
	}

	@Test
	public void setAsRingtoneAsksForSettingsOfThisAppThenStorageThenRequestsTheSound() {
		// Writing system settings is refused and storage asks for a rationale, so both
		// explanations come up.
		writeSettings(false);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open();
		// Declined, the settings screen does not open.
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		// Declining the settings explanation must start no ACTION_MANAGE_WRITE_SETTINGS intent;
		// the loop drains every recorded start to check them all.
		answer(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			assertTrue(!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(i.getAction()));
		}
		contextMenu(0, R.string.audio_context_menu_ringtone);
		confirm(app.getString(R.string.write_settings_permission_request));
		final Intent settings = allowWriteSettings();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings screen is asked for this app's own package.
		assertEquals("package:com.dalteno.ringtoneislamicmp3offline", settings.getDataString());
		confirm(app.getString(R.string.file_save_permission_request));
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		grantStorage(1);
		// After both grants the ringtone request names row 0's file.
		assertRequest(RingtoneManager.TYPE_RINGTONE, "salawat_tone.mp3");

		// With both permissions held, a notification sound goes straight to the service.
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		// With both permissions held the notification request is sent with no dialog.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, deliver().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
	}

	@Test
	public void playlistManagerRequestAndAnswerMeetTheScreen() {
		open();
		// A PLAYLIST_NOT_LOADED broadcast in the default category makes the screen send the
		// manager an EXPAND request, with the folder set as the current playlist's id.
		app.sendBroadcast(new Intent(P + "Audio205773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		final Intent expand = deliver();
		assertEquals(P + "Audio205773.PlaylistManager.action.EXPAND", expand.getAction());
		assertEquals(folder, Audio205773_PlaylistManager.getCurrentPlaylist().id);
		final Audio205773_PlaylistManager manager = Robolectric.buildService(Audio205773_PlaylistManager.class, expand)
				.create().get();
		// The manager is run by hand on that request; it ends SAVED and the screen's list then
		// shows both tracks.
		manager.onHandleIntent(expand);
		idle();
		assertEquals(PlaylistStatus.SAVED, Audio205773_PlaylistManager.getStatus(manager));
		assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Salawat tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void keepsListAndPlayerStateAcrossRestartAndTrackInfoAcrossRotation() throws Exception {
		open();
		row(1).performClick();
		deliver();
		click(R.id.pause);
		// Pausing and stopping the activity writes the player state and current track to its
		// preferences.
		controller.pause().stop();
		final SharedPreferences state = activity.getPreferences(0);
		assertEquals("Paused", state.getString("playerState", null));
		assertEquals(1, state.getInt("currentTrack", -1));
		// Restarting brings back row 1's title with the play button shown for the saved Paused
		// state.
		controller.restart().resume();
		idle();
		assertEquals("Bismillah bell", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

		contextMenu(1, R.string.audio_context_menu_track_info);
		trackInfoDialog();
		controller.recreate();
		activity = controller.get();
		idle();
		// The rebuilt screen still counts the info dialog as shown.
		assertTrue(activity.showingTrackInfo);
		// Robolectric restores no managed dialog: show the info dialog again as the platform would.
		activity.showDialog(2);
		final Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Bismillah bell", dialogText(restored.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("A soft bell for alarms", dialogText(restored.findViewById(R.id.scrollview), R.id.description_text));
	}
}
