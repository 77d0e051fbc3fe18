package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 83 opened from the launcher, bound to the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio205783Test {
	static final String P = "com.dalteno.ringtoneislamicmp3offline.";

	private Application app;
	private AudioService service;
	private ActivityController<Audio205783> controller;
	private Audio205783 screen;
	private HttpServer server;
	private final AtomicInteger served = new AtomicInteger();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's part: every asset is the source "asset", which plays for 65 s after 10 ms.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(65000, 10));
		// The track-info tasks run at once on the calling thread; their results are posted as usual.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Intent start = new Intent(P + "audio.action.START");
		service = Robolectric.buildService(AudioService.class, start).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(start));
		// Entry 4 of the launcher opens this screen.
		final Activity launcher = Robolectric.setupActivity(MainActivity.class);
		final ListView list = findList(launcher.getWindow().getDecorView());
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		controller = Robolectric.buildActivity(Audio205783.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		idle();
	}

	@After
	public void tearDown() {
		service.stop();
		if (server != null) {
			server.stop(0);
		}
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

	/** Hands the screen's service intents to the service and runs the main looper. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).peekNextStartedService()) != null;) {
			if (!AudioService.class.getName().equals(i.getComponent().getClassName())) {
				break;
			}
			service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private View row(final int position) {
		final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks the entry of the given context-menu group. */
	private void contextMenu(final int position, final int group) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				chosen = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(chosen);
		idle();
	}

	/** Grants or revokes the "modify system settings" app op. */
	private void writeSettings(final boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void button(final int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	private void click(final int id) {
		screen.findViewById(id).performClick();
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
		assertEquals("Tasbih bell", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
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
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void seekBarDragSeeksTheService() {
		click(R.id.play);
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(65000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getPosition(), 100);
		assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void timeBlinksWhilePaused() {
		click(R.id.play);
		click(R.id.pause);
		final View time = screen.findViewById(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatButtonsToggleAndTell() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		click(R.id.play);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Dua tone",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(2, 4);
		assertEquals("Listening to Quran chime",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopMenuStopsPlayback() {
		click(R.id.play);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		idle();
		assertTrue(service.isStopped());
		assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void upGoesToTheLauncher() {
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** Track info of an asset: $17 gets the tags and opens dialog 2 with them. */
	@Test
	public void assetTrackInfoShowsItsTags() {
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		contextMenu(1, 6);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Tasbih bell", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Imam", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("2020", text(dialog.getWindow().getDecorView(), R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A light bell for notifications", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertNull(screen.pendingTrackItem);
		assertNull(screen.trackInfoTask);
		button(DialogInterface.BUTTON_POSITIVE);
		assertFalse(screen.showingTrackInfo);
	}

	/** An asset that cannot be opened: $18 still shows the title and description. */
	@Test
	public void unopenableAssetShowsTitleAndDescriptionOnly() {
		service.getPlaylist().getItem(0).uri = "missing.mp3";
		contextMenu(0, 6);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Dua tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A deep tone for reminders", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertNull(screen.pendingTrackItem);
	}

	/** The progress dialog with no pending item: $19 removes it and says so. */
	@Test
	public void noPendingItemToastsUnableToGetTrackInfo() {
		screen.showDialog(3);
		final Dialog progress = ShadowDialog.getLatestDialog();
		idle();
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog forgets the dialog without dismissing it: a new one is made next time.
		screen.showDialog(3);
		assertNotSame(progress, ShadowDialog.getLatestDialog());
	}

	private String serve(final String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			served.incrementAndGet();
			final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		final AudioItem live = service.getPlaylist().getItem(2);
		live.uri = uri;
		live.type = AudioItem.SourceType.LIVE;
		return uri;
	}

	/** Track info of a live stream: $16 hands the SHOUTcast statistics to the dialog. */
	@Test
	public void liveStreamTrackInfoShowsStreamStatistics() throws Exception {
		serve("<html><body>3,1,9,100,4,128,Morning Adhan</body></html>");
		contextMenu(2, 6);
		final View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Morning Adhan"));
		assertTrue(text(info, R.id.shoutcast_text).contains("128"));
		assertNull(screen.lastBadHtml);
	}

	/** A stream whose page does not parse is recorded by $16 and not asked again. */
	@Test
	public void badStreamPageIsRecordedAndNotAskedAgain() throws Exception {
		final String uri = serve("not statistics");
		contextMenu(2, 6);
		assertEquals(uri, screen.lastBadHtml);
		assertEquals("Quran chime", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		button(DialogInterface.BUTTON_POSITIVE);
		contextMenu(2, 6);
		assertEquals(1, served.get());
		assertTrue(screen.showingTrackInfo);
	}

	/** Notification sound: write-settings grant first, then storage permission, then the service. */
	@Test
	public void notificationSoundAsksBothPermissionsThenSets() {
		writeSettings(false);
		contextMenu(1, 2);
		button(DialogInterface.BUTTON_POSITIVE);
		final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		writeSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		final org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		final Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(2, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		assertEquals("Tasbih bell", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
	}

	/** Ringtone and alarm with both grants: straight to the service, types 1 and 4. */
	@Test
	public void ringtoneAndAlarmWithGrantsSetAtOnce() {
		writeSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(0, 1);
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		contextMenu(2, 3);
		assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
	}

	/** Denying write settings drops the request: nothing is set. */
	@Test
	public void cancelledWriteSettingsSetsNothing() {
		writeSettings(false);
		contextMenu(0, 3);
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The open track info and the title survive recreation. */
	@Test
	public void recreationKeepsTrackInfoAndTitle() {
		click(R.id.play);
		contextMenu(0, 6);
		final Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio205783.class, screen.getIntent()).setup(state);
		screen = controller.get();
		idle();
		assertTrue(screen.showingTrackInfo);
		assertEquals("Dua tone", screen.trackInfoTitle);
		assertEquals("Dua tone", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
