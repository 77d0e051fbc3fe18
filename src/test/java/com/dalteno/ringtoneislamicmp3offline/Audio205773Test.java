package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio205773 opened from the launcher (entry 1), with the real AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio205773Test {
	private static final String P = "com.dalteno.ringtoneislamicmp3offline.";
	private static final String RS = P + "SetRingtoneService.";
	private static final String FOLDER = "Audio205773/playlist_681796_245788_205773";
	private Application app;
	private AudioService service;
	private ActivityController<Audio205773> controller;
	private Audio205773 activity;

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
		Audio205773_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	private void open() {
		final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		final ListView entries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, 1);
		controller = Robolectric.buildActivity(Audio205773.class, shadowOf(launcher).getNextStartedActivity()).setup();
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

	/** Long-presses a row and picks the context menu entry with that label. */
	private void contextMenu(final int position, final int labelRes, final boolean thenIdle) {
		assertTrue(row(position).performLongClick());
		idle();
		final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (app.getString(labelRes).equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				if (thenIdle) {
					idle();
				}
				return;
			}
		}
		throw new AssertionError("No context menu entry " + app.getString(labelRes));
	}

	/** Waits until the info dialog shows; returns its content. */
	private View trackInfoDialog() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	private static String dialogText(final View root, final int id) {
		final TextView v = (TextView) root.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	private static void waitFor(final java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The track-info closures leave no task, no pending item and the scroll at the top. */
	private void assertTrackInfoSettled() {
		assertNull(activity.trackInfoTask);
		assertNull(activity.gettingTrackItem);
		assertEquals(0, activity.trackInfoScrollY);
		assertTrue(activity.showingTrackInfo);
	}

	/** A playlist as the screen's playlist manager would deliver it. */
	private void deliverPlaylist(final String file, final String title, final String type) {
		Audio205773_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(FOLDER, "")
				.expand(new String[] { file }, new String[] { title }, new String[] { "Only entry" },
						new String[] { type })
				.build());
		app.sendBroadcast(new Intent(P + "Audio205773.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		deliver();
	}

	private SharedPreferences modes() {
		return app.getSharedPreferences(P + "AudioActivity", 0);
	}

	@Test
	public void showsTitleAndTracksAndUpReturnsToLauncher() {
		open();
		assertEquals(app.getString(R.string.Audio205773_activity_title), ((Toolbar) view(R.id.toolbar)).getTitle());
		assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Bismillah bell", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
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

		final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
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
		assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);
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
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertTrue(app.getSharedPreferences("com.examplestudio.ringtoneislamicmp3offline.AudioActivity", 0).getAll().isEmpty());

		row(0).performClick();
		deliver();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		// The first screen reads this screen's choice.
		final Audio205767 other = Robolectric.buildActivity(Audio205767.class).setup().get();
		final Menu otherMenu = ((Toolbar) other.findViewById(R.id.toolbar)).getMenu();
		other.onPrepareOptionsMenu(otherMenu);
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
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		contextMenu(1, R.string.audio_context_menu_share, true);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Bismillah bell", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void assetTrackInfoShowsTheTagsThroughClosure17() throws Exception {
		final long offset = app.getAssets().openFd(FOLDER + "/salawat_tone.mp3").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The muezzin");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info, true);
		final View info = trackInfoDialog();
		assertEquals("Salawat tone", dialogText(info, R.id.title_text));
		assertEquals("The muezzin", dialogText(info, R.id.artist_text));
		assertNull(dialogText(info, R.id.album_text));
		assertEquals("A gentle tone for messages", dialogText(info, R.id.description_text));
		assertTrackInfoSettled();
	}

	@Test
	public void assetThatCannotBeOpenedShowsTheBareInfoThroughClosure18() throws Exception {
		open();
		deliverPlaylist("missing_tone.mp3", "Lost tone", "asset");
		contextMenu(0, R.string.audio_context_menu_track_info, true);
		final View info = trackInfoDialog();
		assertEquals("Lost tone", dialogText(info, R.id.title_text));
		assertNull(dialogText(info, R.id.artist_text));
		assertEquals("Only entry", dialogText(info, R.id.description_text));
		assertTrackInfoSettled();
	}

	@Test
	public void rotationBeforeTheFailedAssetIsReportedGivesTheToastOfClosure19() {
		open();
		deliverPlaylist("missing_tone.mp3", "Lost tone", "asset");
		contextMenu(0, R.string.audio_context_menu_track_info, false);
		// The screen turns while the progress dialog is up and the item is gone.
		final Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertNull(state.getParcelable("GettingTrackInfo"));
		activity = Robolectric.buildActivity(Audio205773.class).setup(state).get();
		// Robolectric restores no managed dialog: show the progress dialog again as the platform would.
		activity.showDialog(3);
		idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveTrackInfoShowsTheStreamStatisticsThroughClosure16AndSkipsABadPage() throws Exception {
		final AtomicInteger hits = new AtomicInteger();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			final String page = hits.incrementAndGet() == 1 ? "<body>5,1,10,100,4,128,Dawn recitation</body>" : "down";
			final byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
			open();
			deliverPlaylist(url, "Live radio", "live");
			contextMenu(0, R.string.audio_context_menu_track_info, true);
			View info = trackInfoDialog();
			final String nl = System.getProperty("line.separator");
			assertEquals("Live radio" + nl + nl + "Dawn recitation", dialogText(info, R.id.title_text));
			assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Stream is online" + nl + "Current listeners: 5 (4 unique)"));
			assertTrackInfoSettled();

			// A page that does not parse is remembered, and then not asked for again.
			ShadowDialog.getLatestDialog().dismiss();
			contextMenu(0, R.string.audio_context_menu_track_info, true);
			waitFor(() -> url.equals(activity.lastBadHtml) && activity.gettingTrackItem == null);
			assertEquals("Live radio", activity.trackInfoTitle);
			assertEquals("", activity.trackInfoShoutcast);
			contextMenu(0, R.string.audio_context_menu_track_info, true);
			assertTrackInfoSettled();
			assertEquals(2, hits.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setAsRingtoneAsksForSettingsOfThisAppThenStorageThenRequestsTheSound() {
		writeSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open();
		// Declined, the settings screen does not open.
		contextMenu(1, R.string.audio_context_menu_alarm_sound, true);
		answer(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			assertTrue(!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(i.getAction()));
		}
		contextMenu(0, R.string.audio_context_menu_ringtone, true);
		answer(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
		final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.dalteno.ringtoneislamicmp3offline", settings.getDataString());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		idle();
		answer(app.getString(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		final Intent request = deliver();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(FOLDER, request.getStringExtra(RS + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(RS + "RINGTONE_TYPE", -1));
		assertEquals("salawat_tone.mp3", ((AudioItem) request.getParcelableExtra(RS + "AUDIO_ITEM")).uri);

		// With both permissions held, a notification sound goes straight to the service.
		contextMenu(1, R.string.audio_context_menu_notification_sound, true);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, deliver().getIntExtra(RS + "RINGTONE_TYPE", -1));
	}

	private void writeSettings(final int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	private void answer(final String message, final int button) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
		idle();
	}

	@Test
	public void playlistManagerRequestAndAnswerMeetTheScreen() {
		open();
		app.sendBroadcast(new Intent(P + "Audio205773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		final Intent expand = deliver();
		assertEquals(P + "Audio205773.PlaylistManager.action.EXPAND", expand.getAction());
		assertEquals(FOLDER, Audio205773_PlaylistManager.getCurrentPlaylist().id);
		final Audio205773_PlaylistManager manager = Robolectric.buildService(Audio205773_PlaylistManager.class, expand)
				.create().get();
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
		controller.pause().stop();
		final SharedPreferences state = activity.getPreferences(0);
		assertEquals("Paused", state.getString("playerState", null));
		assertEquals(1, state.getInt("currentTrack", -1));
		controller.restart().resume();
		idle();
		assertEquals("Bismillah bell", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

		contextMenu(1, R.string.audio_context_menu_track_info, true);
		trackInfoDialog();
		controller.recreate();
		activity = controller.get();
		idle();
		assertTrue(activity.showingTrackInfo);
		// Robolectric restores no managed dialog: show the info dialog again as the platform would.
		activity.showDialog(2);
		final Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Bismillah bell", dialogText(restored.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("A soft bell for alarms", dialogText(restored.findViewById(R.id.scrollview), R.id.description_text));
	}
}
