package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The host of the screen tests: the screen opened from its launcher entry with the real AudioService behind it. */
public abstract class AudioScreenTestBase<A extends Activity> {
	static final String P = "com.dalteno.ringtoneislamicmp3offline.";
	private final Class<A> screen;
	private final int entry;
	/** The screen's asset folder, also the id of its playlist. */
	protected final String folder;
	protected Application app;
	protected AudioService service;
	protected ActivityController<A> controller;
	protected A activity;
	/** How many pages the statistics server has served, and the User-Agent of the last request. */
	protected final AtomicInteger served = new AtomicInteger();
	protected volatile String userAgent;
	private HttpServer server;

	protected AudioScreenTestBase(final Class<A> screen, final int entry, final String folder) {
		this.screen = screen;
		this.entry = entry;
		this.folder = folder;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's part: every asset source plays for 65 s, and binding reaches the real service.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		service.stop();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Taps the screen's entry of the launcher and starts the screen with the intent it sends. */
	protected void open() {
		final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		final ListView entries = findList(launcher.getWindow().getDecorView());
		entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, entry);
		controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
	}

	private static ListView findList(final View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final ListView found = findList(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(final long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the looper until the condition holds (background tasks take a while); fails if it never does. */
	protected void waitFor(final BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("Still waiting");
	}

	/** Hands the started AudioService intents to the service, as the system would; returns the last other one. */
	protected Intent deliver() {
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

	protected View view(final int id) {
		return activity.findViewById(id);
	}

	protected String text(final int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected View row(final int position) {
		return ((RecyclerView) view(R.id.recycler)).getChildAt(position);
	}

	protected void click(final int id) {
		view(id).performClick();
		deliver();
	}

	/** Drags the seek bar to that time; returns the seek bar. */
	protected SeekBar seek(final int ms) {
		final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
		return seekBar;
	}

	/** Drags the seek bar near the end of the track and lets it finish. */
	protected void playToTheEnd() {
		seek(64500);
		idleFor(1000);
	}

	/** The shuffle and repeat modes all screens share. */
	protected SharedPreferences modes() {
		return app.getSharedPreferences(P + "AudioActivity", 0);
	}

	/** Up goes back to the launcher, clearing what is above it, and the screen finishes. */
	protected void assertUpReturnsToLauncher() {
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		final Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	/** Long-presses a row and picks the context menu entry with that label; false (menu dismissed) if there is none. */
	protected boolean tryContextMenu(final int position, final int labelRes) {
		assertTrue(row(position).performLongClick());
		idle();
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (app.getString(labelRes).equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return true;
			}
		}
		menu.dismiss();
		return false;
	}

	/** Long-presses a row, picks the context menu entry with that label and runs the looper. */
	protected void contextMenu(final int position, final int labelRes) {
		assertTrue("No context menu entry " + app.getString(labelRes), tryContextMenu(position, labelRes));
		idle();
	}

	/** Waits for the background track-info task until the info dialog shows; returns its content. */
	protected View trackInfoDialog() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	/** The text of a track-info field, null if the field is hidden. */
	protected static String dialogText(final View root, final int id) {
		final TextView v = (TextView) root.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	protected void button(final int which) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	protected void closeDialog() {
		button(DialogInterface.BUTTON_POSITIVE);
	}

	/** The shown dialog asks that message; the user answers with that button. */
	protected void answer(final String message, final int which) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		button(which);
	}

	protected void confirm(final String message) {
		answer(message, DialogInterface.BUTTON_POSITIVE);
	}

	/** Grants or revokes the "modify system settings" app op. */
	protected void writeSettings(final boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The user allows "modify system settings" on the screen the app opened and comes back; returns its intent. */
	protected Intent allowWriteSettings() {
		final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		writeSettings(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		idle();
		return settings;
	}

	/** The user grants the storage permission asked with that request code. */
	protected void grantStorage(final int requestCode) {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
	}

	/** The next started service is the request to SetRingtoneService for that sound of the folder; returns it. */
	protected Intent assertRequest(final int type, final String uri) {
		final Intent request = deliver();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(folder, request.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		assertEquals(type, request.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
		assertEquals(uri, ((AudioItem) request.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
		return request;
	}

	/** A playlist of the screen's folder, as its playlist manager expands it. */
	protected Playlist playlist(final String[] files, final String[] titles, final String[] descriptions,
			final String[] types) {
		return new Playlist.PlaylistExpander(folder, "").expand(files, titles, descriptions, types).build();
	}

	/**
	 * The service's process dies (the platform calls onServiceDisconnected), the screen stops and starts
	 * again; asserts that the stop released the binding and the start bound anew.
	 */
	protected void assertRebindsAfterDisconnectAndStop(final String connectionField) {
		final ServiceConnection connection = ReflectionHelpers.getField(activity, connectionField);
		connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
		controller.pause().stop();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
		controller.restart().resume();
		idle();
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
	}

	/** Tells the screen its playlist manager has the playlist. */
	protected void playlistLoaded() {
		app.sendBroadcast(new Intent(P + screen.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	/** A SHOUTcast server on 127.0.0.1 whose statistics page (/7.html) is page(n) at the nth request; returns its address. */
	protected String serveStatistics(final IntFunction<String> page) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			final byte[] body = page.apply(served.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
