package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio205778 opened from the launcher, with the real AudioService behind it (setup as Audio205767Test). */
@RunWith(RobolectricTestRunner.class)
public class Audio205778Test {
	private static final String P = "com.dalteno.ringtoneislamicmp3offline.";
	private static final String FOLDER = "Audio205778/playlist_681796_245788_205778";
	private Application app;
	private AudioService service;
	private ActivityController<Audio205778> controller;
	private Audio205778 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		final ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));
		shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/** Taps entry 2 of the launcher and starts the screen it opens. */
	private void open() {
		final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		final ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		entries.performItemClick(entries.getAdapter().getView(2, null, entries), 2, 2);
		controller = Robolectric.buildActivity(Audio205778.class, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(final long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Hands the started AudioService intents to the service; returns the last other one. */
	private Intent deliver() {
		Intent other = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
				service.onStartCommand(i, 0, 1);
			} else {
				other = i;
			}
			idle();
		}
		return other;
	}

	private View view(final int id) {
		return activity.findViewById(id);
	}

	private String text(final int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View row(final int position) {
		return ((RecyclerView) view(R.id.recycler)).getChildAt(position);
	}

	private void click(final int id) {
		view(id).performClick();
		deliver();
	}

	/** Long-presses a row and picks the context menu entry with that label; false if there is none. */
	private boolean contextMenu(final int position, final int labelRes) {
		assertTrue(row(position).performLongClick());
		idle();
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (app.getString(labelRes).equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				idle();
				return true;
			}
		}
		menu.dismiss();
		return false;
	}

	/** Waits for the background track-info task until the info dialog shows; returns its content. */
	private View trackInfoDialog() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			final Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
				return d.findViewById(R.id.scrollview);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No track info dialog");
	}

	private static String dialogText(final View root, final int id) {
		final TextView v = (TextView) root.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	private void closeDialog() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void confirm(final String message) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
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

		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		final Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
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
		assertTrue(row(1).isActivated());

		final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals("0:30", text(R.id.time_current));
		assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		final int pausedAt = service.getPosition();
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() - pausedAt < 100);
		click(R.id.next);
		assertEquals("Allahu Akbar tone", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Subhanallah tone", text(R.id.track_title));
	}

	/** The slip at :788/:795: the time blinked while playing; now it blinks only while paused. */
	@Test
	public void currentTimeBlinksOnlyWhilePaused() {
		open();
		row(0).performClick();
		deliver();
		idleFor(1500);
		assertEquals(View.VISIBLE, currentTimeVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, currentTimeVisibility());

		click(R.id.pause);
		idleFor(500);
		assertEquals(View.INVISIBLE, currentTimeVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, currentTimeVisibility());
		idleFor(500);
		assertEquals(View.INVISIBLE, currentTimeVisibility());

		click(R.id.play);
		assertEquals(View.VISIBLE, currentTimeVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, currentTimeVisibility());

		click(R.id.pause);
		idleFor(500);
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
		final SharedPreferences modes = app.getSharedPreferences(P + "AudioActivity", 0);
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
		idleFor(65000);
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Allahu Akbar tone", service.getTitle());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		idleFor(65000);
		deliver();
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

		assertTrue(contextMenu(2, R.string.audio_context_menu_share));
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Allahu Akbar tone", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Closures 17 and 18 with their accessors: the asset's info, then an asset that cannot be opened. */
	@Test
	public void trackInfoThroughClosuresOfAssetAndMissingAsset() throws Exception {
		open();
		assertTrue(contextMenu(0, R.string.audio_context_menu_track_info));
		View info = trackInfoDialog();
		assertEquals("Subhanallah tone", dialogText(info, R.id.title_text));
		assertEquals("A quiet tone for calls", dialogText(info, R.id.description_text));
		assertNull(dialogText(info, R.id.artist_text));
		assertNull(activity.trackInfoTask);
		assertNull(activity.pendingTrackInfoItem);
		closeDialog();
		assertFalse(activity.showingTrackInfo);

		final AudioItem item = ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(1);
		item.uri = "missing.mp3";
		assertTrue(contextMenu(1, R.string.audio_context_menu_track_info));
		trackInfoDialog();
		// Robolectric prepares a managed dialog only when it creates it: the shown texts are these fields.
		assertEquals("Alhamdulillah tone", activity.trackInfoTitle);
		assertEquals("A warm tone for calls", activity.trackInfoDescription);
		assertEquals("", activity.trackInfoArtist + activity.trackInfoAlbum + activity.trackInfoYear);
		assertNull(activity.trackInfoTask);
		assertNull(activity.pendingTrackInfoItem);
		assertTrue(activity.showingTrackInfo);
	}

	/** Closure 19: nothing pending when the progress dialog comes up. */
	@Test
	public void trackInfoWithNothingPendingToasts() {
		open();
		activity.showDialog(3);
		idle();
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
	}

	/** Closure 16 (the mended MetadataFetchTask listener): a live stream's page, and a page that fails once. */
	@Test
	public void liveTrackInfoThroughClosure16AndBadPageIsNotAskedAgain() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final int[] calls = new int[1];
		server.createContext("/7.html", exchange -> {
			calls[0]++;
			final byte[] body = "<html><body>3,1,9,50,2,64,Night recitation</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		final String good = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		final String bad = "http://127.0.0.1:1/;stream.mp3";
		try {
			open();
			Audio205778_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(FOLDER, "")
					.expand(new String[] { good, bad }, new String[] { "Live radio", "Dead radio" },
							new String[] { "On air", "Off air" }, new String[] { "live", "live" })
					.build());
			app.sendBroadcast(new Intent(P + "Audio205778.PlaylistManager.broadcast.PLAYLIST_LOADED")
					.addCategory(Intent.CATEGORY_DEFAULT));
			idle();
			deliver();
			assertTrue(contextMenu(1, R.string.audio_context_menu_track_info));
			final View info = trackInfoDialog();
			assertEquals("Dead radio", dialogText(info, R.id.title_text));
			assertEquals("Off air", dialogText(info, R.id.description_text));
			assertNull(dialogText(info, R.id.shoutcast_text));
			assertEquals(bad, activity.lastBadHtml);
			closeDialog();
			// The failed page is not fetched again: the info shows at once.
			assertTrue(contextMenu(1, R.string.audio_context_menu_track_info));
			assertNull(activity.trackInfoTask);
			assertTrue(activity.showingTrackInfo);
			closeDialog();

			assertTrue(contextMenu(0, R.string.audio_context_menu_track_info));
			trackInfoDialog();
			final String nl = System.getProperty("line.separator");
			assertEquals(1, calls[0]);
			assertEquals("Live radio" + nl + nl + "Night recitation", activity.trackInfoTitle);
			assertEquals("Stream is online" + nl + "Current listeners: 3 (2 unique)" + nl + "Peak listeners: 9" + nl
					+ "Max listeners: 50" + nl + "Bitrate: 64 kbps", activity.trackInfoShoutcast);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsAlarmAfterBothPermissionsAndNotificationDirectly() {
		final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open();
		assertTrue(contextMenu(2, R.string.audio_context_menu_alarm_sound));
		confirm("Permission to modify system settings is needed to set the sound.");
		final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		idle();
		// No rationale: the storage permission is asked at once.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(deliver());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent request = deliver();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(FOLDER, request.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_ALARM, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		assertEquals("allahu_akbar_tone.mp3",
				((AudioItem) request.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(SetRingtoneServiceTest.run(request).uri,
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		assertTrue(contextMenu(0, R.string.audio_context_menu_notification_sound));
		request = deliver();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void ringtoneNeedsTelephony() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		assertTrue(contextMenu(1, R.string.audio_context_menu_ringtone));
		final Intent request = deliver();
		assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextMenu(1, R.string.audio_context_menu_ringtone));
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

		assertTrue(contextMenu(1, R.string.audio_context_menu_track_info));
		trackInfoDialog();
		controller.recreate();
		activity = controller.get();
		idle();
		final Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Alhamdulillah tone", dialogText(restored.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("Allahu Akbar tone", text(R.id.track_title));
	}
}
