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
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio205780 (launcher entry 3) with the real AudioService behind it; then its own closures, mends and slip. */
@RunWith(RobolectricTestRunner.class)
public class Audio205780Test {
	private static final String P = "com.dalteno.ringtoneislamicmp3offline.";
	private static final String FOLDER = "Audio205780/playlist_681796_245788_205780";
	private Application app;
	private AudioService service;
	private ActivityController<Audio205780> controller;
	private Audio205780 activity;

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

	private void open() {
		final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		final ListView entries = find(launcher.getWindow().getDecorView(), ListView.class);
		entries.performItemClick(entries.getAdapter().getView(3, null, entries), 3, 3);
		controller = Robolectric.buildActivity(Audio205780.class, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
	}

	private static <T extends View> T find(final View view, final Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(final long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Hands started AudioService intents to the service; returns the last other started service intent. */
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

	private void contextMenu(final int position, final int labelRes) {
		assertTrue(row(position).performLongClick());
		idle();
		final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (app.getString(labelRes).equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return;
			}
		}
		throw new AssertionError("No context menu entry " + app.getString(labelRes));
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

	private static String shown(final View root, final int id) {
		final TextView v = (TextView) root.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	private void closeDialog() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A playlist as the playlist manager would deliver it to the screen. */
	private void deliverPlaylist(final String[] files, final String[] titles, final String[] types) {
		Audio205780_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(FOLDER, "")
				.expand(files, titles, new String[] { "On air", "Night" }, types).build());
		app.sendBroadcast(new Intent(P + "Audio205780.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	@Test
	public void listsTheTracksAndUpReturnsToTheLauncher() {
		open();
		assertEquals("Islamic Ringtones 4", ((Toolbar) view(R.id.toolbar)).getTitle());
		assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Eid tone", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A cheerful tone for Eid", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		final Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rowAndButtonsPlaySeekAndTheTimeBlinksWhilePaused() {
		open();
		row(0).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Ramadan chime", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		assertEquals("0:20", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		idleFor(500);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		final int pausedAt = service.getPosition();
		assertTrue(pausedAt >= 20000 && pausedAt < 21000);
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() - pausedAt < 100);

		click(R.id.next);
		assertEquals("Eid tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Ramadan chime", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatSwitchAndPersist() {
		open();
		final SharedPreferences modes = app.getSharedPreferences(P + "AudioActivity", 0);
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
		final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 64500, true);
		idleFor(1000);
		assertTrue(service.isPlaying());
		assertEquals("Eid tone", service.getTitle());
		assertTrue(service.getPosition() < 1000);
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
		assertEquals("Listening to Eid tone", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheAssetTagsThroughClosure17AndShareFromTheContextMenu() throws Exception {
		final long offset;
		try (android.content.res.AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/eid_tone.mp3")) {
			offset = fd.getStartOffset();
		}
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		open();
		contextMenu(1, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertEquals(app.getString(R.string.audio_context_menu_track_info),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
		assertEquals("Eid tone", shown(info, R.id.title_text));
		assertEquals("Muezzin", shown(info, R.id.artist_text));
		assertNull(shown(info, R.id.album_text));
		assertEquals("2020", shown(info, R.id.year_text));
		assertEquals("A cheerful tone for Eid", shown(info, R.id.description_text));
		assertNull(activity.pendingTrackInfoItem);
		assertNull(activity.trackInfoTask);
		closeDialog();
		assertFalse(activity.showingTrackInfo);

		contextMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Ramadan chime",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void missingAssetShowsTitleOnlyThroughClosure18AndNoPendingItemShowsTheToast() throws Exception {
		open();
		deliverPlaylist(new String[] { "gone.mp3", "lost.mp3" }, new String[] { "Gone", "Lost" },
				new String[] { "asset", "asset" });
		contextMenu(0, R.string.audio_context_menu_track_info);
		final View info = trackInfoDialog();
		assertEquals("Gone", shown(info, R.id.title_text));
		assertEquals("On air", shown(info, R.id.description_text));
		assertNull(shown(info, R.id.artist_text));
		assertNull(activity.pendingTrackInfoItem);
		closeDialog();

		// The platform re-prepares a restored progress dialog; with no item pending, closure 19 answers.
		activity.showDialog(3);
		idle();
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamTrackInfoRemembersABadPageThroughClosure16() throws Exception {
		final AtomicInteger hits = new AtomicInteger();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			final byte[] body = (hits.incrementAndGet() == 1 ? "<html>Server busy</html>"
					: "<html><body>7,1,12,50,6,96,Night recitation</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		final String[] files = { base + "/;a.mp3", base + "/;b.mp3" };
		final String[] titles = { "Radio A", "Radio B" };
		final String[] types = { "live", "live" };
		try {
			open();
			deliverPlaylist(files, titles, types);
			contextMenu(0, R.string.audio_context_menu_track_info);
			final View info = trackInfoDialog();
			assertEquals("Radio A", shown(info, R.id.title_text));
			assertNull(shown(info, R.id.shoutcast_text));
			assertEquals(files[0], activity.lastBadHtml);
			closeDialog();
			// The bad page is not asked for again.
			contextMenu(0, R.string.audio_context_menu_track_info);
			trackInfoDialog();
			assertEquals(1, hits.get());
			closeDialog();

			// (A fresh screen: Robolectric prepares a managed dialog only once.) The bad address is kept.
			controller.recreate();
			activity = controller.get();
			deliverPlaylist(files, titles, types);
			assertEquals(files[0], activity.lastBadHtml);
			contextMenu(1, R.string.audio_context_menu_track_info);
			final View live = trackInfoDialog();
			final String nl = System.getProperty("line.separator");
			assertEquals("Radio B" + nl + nl + "Night recitation", shown(live, R.id.title_text));
			assertEquals("Stream is online" + nl + "Current listeners: 7 (6 unique)" + nl + "Peak listeners: 12" + nl
					+ "Max listeners: 50" + nl + "Bitrate: 96 kbps", shown(live, R.id.shoutcast_text));
			assertEquals(2, hits.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmWithThePermissionFlows() {
		final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		open();
		contextMenu(1, R.string.audio_context_menu_ringtone);
		idle();
		confirm("Permission to modify system settings is needed to set the sound.");
		final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		idle();
		confirm("Storage access is needed to save the sound on this device.");
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertRequest(RingtoneManager.TYPE_RINGTONE, "eid_tone.mp3");

		contextMenu(0, R.string.audio_context_menu_notification_sound);
		idle();
		assertRequest(RingtoneManager.TYPE_NOTIFICATION, "ramadan_chime.mp3");
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		idle();
		assertRequest(RingtoneManager.TYPE_ALARM, "eid_tone.mp3");
	}

	private void confirm(final String message) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void assertRequest(final int type, final String uri) {
		final Intent request = deliver();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(FOLDER, request.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(type, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		assertEquals(uri, ((AudioItem) request.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
	}

	@Test
	public void keepsPlayerStateAcrossRestartAndTrackInfoAcrossRotation() throws Exception {
		open();
		row(1).performClick();
		deliver();
		click(R.id.pause);
		controller.pause().stop();
		assertEquals("Paused", activity.getPreferences(0).getString("playerState", null));
		assertEquals(1, activity.getPreferences(0).getInt("currentTrack", -1));
		controller.restart().resume();
		idle();
		assertEquals("Eid tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

		// The shown track info survives a rotation (the platform then re-shows dialog 2 from these).
		contextMenu(0, R.string.audio_context_menu_track_info);
		trackInfoDialog();
		controller.recreate();
		activity = controller.get();
		idle();
		assertTrue(activity.showingTrackInfo);
		assertEquals("Ramadan chime", activity.trackInfoTitle);
		assertEquals("A low chime for the holy month", activity.trackInfoDescription);
		assertEquals("Eid tone", text(R.id.track_title));
	}

	@Test
	public void deleteFromTheCacheRemovesTheCachedFileNotAnAppFile() throws Exception {
		open();
		final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		final Field connection = Audio205780.class.getDeclaredField("cacheConnection");
		connection.setAccessible(true);
		((ServiceConnection) connection.get(activity)).onServiceConnected(
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
		final File cached = new File(app.getCacheDir(), "eid.mp3");
		assertTrue(cached.createNewFile());
		cache.setFilePath("eid_tone.mp3", cached.getPath());
		cache.setDownloaded("eid_tone.mp3", true);

		final RoboMenuItem delete = new RoboMenuItem(1);
		delete.setGroupId(19);
		assertTrue(activity.onContextItemSelected(delete));
		for (int i = 0; i < 500 && cache.isCached("eid_tone.mp3"); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(cache.isCached("eid_tone.mp3"));
		assertFalse(cached.exists());
	}
}
