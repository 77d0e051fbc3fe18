/*
 * Robolectric tests for the Audio205783 screen, opened from launcher entry 4 and bound to the real
 * AudioService. Before each test, every asset becomes the data source "asset" lasting 65 s,
 * track-info tasks run inline, and the screen is opened. The overridden idle and click hand every
 * queued AudioService start intent to service.onStartCommand, giving each 20 ms so the 10 ms
 * preparation ends before checks. Context-menu entries are picked by group id; per the tests,
 * group 1 sets the ringtone, 2 the notification sound, 3 the alarm, 4 shares and 6 shows track
 * info. Tests change playlist items in place through service.getPlaylist() before acting.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 83 opened from the launcher (entry 4), bound to the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio205783Test extends AudioScreenTestBase<Audio205783> {
	public Audio205783Test() {
		super(Audio205783.class, 4, "Audio205783/playlist_681796_245788_205783");
	}

	@Before
	public void openTheScreen() {
		// Here every asset is the source "asset", which plays for 65 s after 10 ms.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// MediaInfo takes the duration and the preparation delay in ms: 65000 and 10, hence a seek
		// bar maximum of 65000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(65000, 10));
		// The track-info tasks run at once on the calling thread; their results are posted as usual.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open();
	}

	/** Runs the main looper and hands the screen's service intents to the service, each given time to prepare. */
	@Override
	protected void idle() {
		super.idle();
		// Only AudioService intents are taken; the loop stops at any other, such as a
		// SetRingtoneService intent, which stays queued for the test to read.
		for (Intent i; (i = shadowOf(app).peekNextStartedService()) != null;) {
			if (!AudioService.class.getName().equals(i.getComponent().getClassName())) {
				break;
			}
			// Flags 0 and start id 1 stand in for a normal first start.
			service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
			// 20 ms covers the 10 ms preparation delay, so a started track is playing before the
			// next step.
			idleFor(20);
		}
	}

	/** A click's service intents go through idle, so that a started track has its time to prepare. */
	@Override
	protected void click(final int id) {
		view(id).performClick();
		// Going through idle lets a click's start intent reach the service and prepare.
		idle();
	}

	/** Long-presses a row and picks the entry of the given context-menu group. */
	private void contextGroup(final int position, final int group) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			// If several items share the group, the last one wins; with none, null is passed on.
			if (menu.getItem(i).getGroupId() == group) {
				chosen = menu.getItem(i);
			}
		}
		activity.onContextItemSelected(chosen);
		idle();
	}

	private String text(final View root, final int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheThreeTracks() {
		assertEquals("Dua tone", text(row(0), R.id.row_title));
		assertEquals("A light bell for notifications", text(row(1), R.id.row_description));
		assertEquals("Quran chime", text(row(2), R.id.row_title));
	}

	@Test
	public void rowTapPlaysThatTrack() {
		row(1).performClick();
		idle();
		assertTrue(service.isPlaying());
		assertEquals("Tasbih bell", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	@Test
	public void buttonsPlayPauseSkipAndGoBack() {
		click(R.id.play);
		assertEquals("Dua tone", service.getTitle());
		click(R.id.next);
		assertEquals("Tasbih bell", service.getTitle());
		click(R.id.prev);
		assertEquals("Dua tone", service.getTitle());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void seekBarDragSeeksTheService() {
		click(R.id.play);
		final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		assertEquals(65000, seekBar.getMax());
		// fromUser true makes the change count as a drag, which is what makes the screen seek.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		// A tolerance of 100 ms allows for playback between the seek and the check.
		assertEquals(30000, service.getPosition(), 100);
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void timeBlinksWhilePaused() {
		click(R.id.play);
		click(R.id.pause);
		final View time = view(R.id.time_current);
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatButtonsToggleAndTell() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_repeat);
		// Each repeat click moves OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		click(R.id.play);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Dua tone",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Group 4 shares row 2's title, not the playing track's.
		contextGroup(2, 4);
		assertEquals("Listening to Quran chime",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopMenuStopsPlayback() {
		click(R.id.play);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		idle();
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void upGoesToTheLauncher() {
		assertUpReturnsToLauncher();
	}

	/** Track info of an asset: TrackInfoListener gets the tags and opens dialog 2 with them. */
	@Test
	public void assetTrackInfoShowsItsTags() {
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		contextGroup(1, 6);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Tasbih bell", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Imam", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("2020", text(dialog.getWindow().getDecorView(), R.id.year_text));
		// With no album tag the album line is hidden rather than left empty.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A light bell for notifications", text(dialog.getWindow().getDecorView(), R.id.description_text));
		// A finished lookup leaves neither a pending item nor a task.
		assertNull(activity.pendingTrackItem);
		assertNull(activity.trackInfoTask);
		button(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.showingTrackInfo);
	}

	/** An asset that cannot be opened: BasicTrackInfo still shows the title and description. */
	@Test
	public void unopenableAssetShowsTitleAndDescriptionOnly() {
		// Changing the uri in place makes the asset impossible to open for the lookup.
		service.getPlaylist().getItem(0).uri = "missing.mp3";
		contextGroup(0, 6);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Dua tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A deep tone for reminders", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertNull(activity.pendingTrackItem);
	}

	/** The progress dialog with no pending item: TrackInfoUnavailable removes it and says so. */
	@Test
	public void noPendingItemToastsUnableToGetTrackInfo() {
		// Dialog 3 is the progress dialog; with nothing pending it reports failure once the looper
		// runs.
		activity.showDialog(3);
		final Dialog progress = ShadowDialog.getLatestDialog();
		idle();
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog forgets the dialog without dismissing it: a new one is made next time.
		activity.showDialog(3);
		// A different instance proves the earlier dialog was removed.
		assertNotSame(progress, ShadowDialog.getLatestDialog());
	}

	/** The third track becomes a live stream whose statistics page is that body; returns its address. */
	private String serve(final String body) throws Exception {
		// The server answers every request with the same body; "/stream" is added to make the
		// stream address.
		final String uri = serveStatistics(n -> body) + "/stream";
		final AudioItem live = service.getPlaylist().getItem(2);
		live.uri = uri;
		// Marking the item LIVE sends its track info through the statistics page instead of the
		// tag retriever.
		live.type = AudioItem.SourceType.LIVE;
		return uri;
	}

	/** Track info of a live stream: MetadataListener hands the SHOUTcast statistics to the dialog. */
	@Test
	public void liveStreamTrackInfoShowsStreamStatistics() throws Exception {
		// One valid statistics line; the dialog shows its song title and its 128 kbps bitrate.
		serve("<html><body>3,1,9,100,4,128,Morning Adhan</body></html>");
		contextGroup(2, 6);
		final View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Morning Adhan"));
		assertTrue(text(info, R.id.shoutcast_text).contains("128"));
		// A page that parses records no bad address.
		assertNull(activity.lastBadHtml);
	}

	/** A stream whose page does not parse is recorded by MetadataListener and not asked again. */
	@Test
	public void badStreamPageIsRecordedAndNotAskedAgain() throws Exception {
		// An unparsable page: the dialog still opens with the plain title.
		final String uri = serve("not statistics");
		contextGroup(2, 6);
		assertEquals(uri, activity.lastBadHtml);
		assertEquals("Quran chime", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		button(DialogInterface.BUTTON_POSITIVE);
		contextGroup(2, 6);
		// The second lookup does not ask the server again, so the count stays at 1.
		assertEquals(1, served.get());
		// The dialog still opens from the local data alone.
		assertTrue(activity.showingTrackInfo);
	}

	/** Notification sound: write-settings grant first, then storage permission, then the service. */
	@Test
	public void notificationSoundAsksBothPermissionsThenSets() {
		writeSettings(false);
		contextGroup(1, 2);
		// Confirming opens the write-settings screen, and the storage request follows.
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", allowWriteSettings().getAction());
		final org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result is delivered directly with the grant, as the system would after the user
		// allows it.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Nothing idles after this, so the intent is still queued for reading.
		final Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// Types follow RingtoneManager: 1 ringtone, 2 notification, 4 alarm.
		assertEquals(2, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		assertEquals("Tasbih bell", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
	}

	/** Ringtone and alarm with both grants: straight to the service, types 1 and 4. */
	@Test
	public void ringtoneAndAlarmWithGrantsSetAtOnce() {
		writeSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextGroup(0, 1);
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		// Row 2 via group 3 sets the alarm, type 4, with no dialogs because both grants are given.
		contextGroup(2, 3);
		assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
	}

	/** Denying write settings drops the request: nothing is set. */
	@Test
	public void cancelledWriteSettingsSetsNothing() {
		writeSettings(false);
		contextGroup(0, 3);
		// Declining the first dialog ends the flow: no settings screen, no permission request, no
		// service start.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void stopAfterTheServiceDisconnectedReleasesTheBindingAndStartBindsAgain() {
		assertRebindsAfterDisconnectAndStop("audioServiceConnection");
	}

	/** The open track info and the title survive recreation. */
	@Test
	public void recreationKeepsTrackInfoAndTitle() {
		click(R.id.play);
		contextGroup(0, 6);
		final Bundle state = new Bundle();
		// The saved bundle is the only state the new screen gets, besides the same intent and the
		// still-running service.
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio205783.class, activity.getIntent()).setup(state);
		activity = controller.get();
		idle();
		assertTrue(activity.showingTrackInfo);
		assertEquals("Dua tone", activity.trackInfoTitle);
		// The player title comes back from the service that is still playing the first track.
		assertEquals("Dua tone", text(R.id.track_title));
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
