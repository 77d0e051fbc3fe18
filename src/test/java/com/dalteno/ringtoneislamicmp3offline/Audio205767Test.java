package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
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

/** Audio205767 as the user opens it from the launcher, with the real AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio205767Test {
	private static final String P = "com.dalteno.ringtoneislamicmp3offline.";
	private static final String FOLDER = "Audio205767/playlist_681796_245788_205767";
	private Application app;
	private AudioService service;
	private ActivityController<Audio205767> controller;
	private Audio205767 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's part: every asset source plays for 65 s, and binding reaches the real service.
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

	/** Taps entry 0 of the launcher and starts the screen it opens. */
	private Audio205767 open() {
		final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		final ListView entries = findList(launcher.getWindow().getDecorView());
		entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
		final Intent intent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Audio205767.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	private static ListView findList(final View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				final ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the started AudioService intents to the service, as the system would; returns the last other one. */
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

	/** Long-presses a row and picks the context menu entry with that label. */
	private void contextMenu(final int position, final int labelRes) {
		assertTrue(row(position).performLongClick());
		idle();
		final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		final String label = app.getString(labelRes);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (label.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("No context menu entry " + label);
	}

	/** Waits for the background track-info task until the info dialog shows. */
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

	/** Drags the seek bar near the end of the track and lets it finish. */
	private void playToTheEnd() {
		final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 64500, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private SharedPreferences modes() {
		return app.getSharedPreferences(P + "AudioActivity", 0);
	}

	/** A playlist of one live stream, as the playlist manager would deliver it to the screen. */
	private void deliverLivePlaylist(final String url) {
		Audio205767_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(FOLDER, "")
				.expand(new String[] { url }, new String[] { "Live radio" }, new String[] { "On air" },
						new String[] { "live" })
				.build());
		app.sendBroadcast(new Intent(P + "Audio205767.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	@Test
	public void showsTitleAndTracksAndUpReturnsToLauncher() {
		open();
		final Toolbar toolbar = (Toolbar) view(R.id.toolbar);
		assertEquals("Islamic Ringtones 1", toolbar.getTitle());
		assertNotNull(toolbar.getNavigationIcon());
		assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Adhan tone 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A higher call-to-prayer tone",
				((TextView) row(1).findViewById(R.id.row_description)).getText().toString());

		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		final Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingRowPlaysItAndControlsFollowAndDriveTheService() {
		open();
		row(1).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Adhan tone 2", service.getTitle());
		assertEquals("Adhan tone 2", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertTrue(row(1).isActivated());

		final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		assertEquals(65000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		// The current time blinks while paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		final int pausedAt = service.getPosition();
		assertTrue(pausedAt >= 30000 && pausedAt < 31000);
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= pausedAt);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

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
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// One track repeats: at its end the same track plays again.
		row(2).performClick();
		deliver();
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
		assertTrue(service.isStopped());

		// The menu's items set the same modes and show them checked.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		final android.view.Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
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
		assertEquals("", text(R.id.track_title));
		// Stopped: the share text comes from the list's current track.
		shadowOf(activity).clickMenuItem(R.id.share);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Adhan tone 1", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuShowsTrackInfoAndSharesTheTrack() throws Exception {
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertEquals("Adhan tone 1", dialogText(info, R.id.title_text));
		assertEquals("A calm call-to-prayer tone", dialogText(info, R.id.description_text));
		assertEquals(null, dialogText(info, R.id.artist_text));
		assertEquals(null, dialogText(info, R.id.shoutcast_text));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		contextMenu(2, R.string.audio_context_menu_share);
		final Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Takbir chime", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void liveStreamTrackInfoReadsTheStatisticsPageAndCannotBeARingtone() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			assertEquals("Mozilla", exchange.getRequestHeaders().getFirst("User-Agent"));
			final byte[] body = "<html><body>5,1,10,100,4,128,Dawn recitation</body></html>"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			open();
			deliverLivePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
			deliver();
			assertEquals(1, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
			contextMenu(0, R.string.audio_context_menu_track_info);
			final View info = trackInfoDialog();
			final String nl = System.getProperty("line.separator");
			assertEquals("Live radio" + nl + nl + "Dawn recitation", dialogText(info, R.id.title_text));
			assertEquals("Stream is online" + nl + "Current listeners: 5 (4 unique)" + nl + "Peak listeners: 10" + nl
					+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(info, R.id.shoutcast_text));
			assertEquals("On air", dialogText(info, R.id.description_text));
		} finally {
			server.stop(0);
		}
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
		assertNull(deliver());
	}

	@Test
	public void setAsRingtoneAsksBothPermissionsThenStoresAndSetsTheSound() throws Exception {
		final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		confirm("Permission to modify system settings is needed to set the sound.");
		final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
		// The user allows it on the settings screen and comes back.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		idle();
		confirm("Storage access is needed to save the sound on this device.");
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });

		final Intent request = deliver();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(FOLDER, request.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		final SetRingtoneServiceTest.Stored stored = SetRingtoneServiceTest.run(request);
		assertEquals("Ringtones/", stored.values.getAsString("relative_path"));
		assertTrue(stored.values.getAsBoolean("is_ringtone"));
		assertEquals(stored.uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(P + "SetRingtoneService.RINGTONE_SET", stored.broadcast);

		// With both permissions held, the next sound goes straight to the service.
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		final Intent next = deliver();
		assertEquals("adhan_tone_2.mp3", ((AudioItem) next.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, next.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	private void confirm(final String message) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void keepsListAndPlayerStateAcrossPauseAndRestartAndTrackInfoAcrossRotation() throws Exception {
		open();
		row(2).performClick();
		deliver();
		click(R.id.pause);
		controller.pause().stop();
		final SharedPreferences state = activity.getPreferences(0);
		assertEquals(0, state.getInt("listIndex", -1));
		assertEquals("Paused", state.getString("playerState", null));
		assertEquals(2, state.getInt("currentTrack", -1));
		controller.restart().resume();
		idle();
		assertEquals("Takbir chime", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

		contextMenu(1, R.string.audio_context_menu_track_info);
		trackInfoDialog();
		controller.recreate();
		activity = controller.get();
		idle();
		// The framework shows its managed dialogs again after the change; Robolectric's showDialog
		// shadow keeps none, so do it as the framework would.
		activity.showDialog(2);
		final View restored = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals("Adhan tone 2", dialogText(restored, R.id.title_text));
		assertEquals("A higher call-to-prayer tone", dialogText(restored, R.id.description_text));
	}
}
