/*
 * Tests AudioService playback through its start intents, with Robolectric's shadow MediaPlayer
 * standing behind it. Every source lasts TRACK_MS and prepares in 10 ms. idle(ms) advances the
 * simulated main-looper clock, so preparation, position, track end and the repeat or shuffle step
 * happen at exact times. The helpers read the broadcasts recorded by the shadow application.
 * states() clears them afterwards, so each assertion sees only the changes since the previous
 * call. Most tests bind a fresh service, set a playlist, send an action with a track index, then
 * idle and compare the state sequence.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of every action, broadcast and extra name.
	 */
	static final String P = "com.dalteno.ringtoneislamicmp3offline.";
	/**
	 * Track length in ms for every source; tests idle TRACK_MS + 10 to cover a whole track plus
	 * the next one's 10 ms preparation.
	 */
	static final int TRACK_MS = 1000;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every source plays for a second, after a 10 ms preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MS, 10));
	}

	/** A playlist of n file tracks, /music/t0.mp3 … */
	static Playlist files(final int n) {
		final List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// Track i has URI /music/t<i>.mp3 and title "Track i"; the tests that make sources
			// fail match these URIs.
			items.add(new AudioItem("/music/t" + i + ".mp3", "Track " + i, "", AudioItem.SourceType.FILE));
		}
		final Playlist playlist = new Playlist(items);
		// A fixed id.
		playlist.id = "test";
		return playlist;
	}

	/** Screen 67's real playlist: three asset tracks. */
	static Playlist screen67() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		// The first test expects the playing notification's content intent to open the class named
		// by ownerName.
		builder.id = "Audio205767/playlist_681796_245788_205767";
		builder.ownerName = P + "Audio205767";
		// The four resource arrays give, position by position, each track's file, title,
		// description and type.
		return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio205767_track_files,
				R.array.Audio205767_track_titles, R.array.Audio205767_track_descriptions, R.array.Audio205767_track_types).build();
	}

	/** Starts the service and binds to it the way the screens do. */
	static <T extends AudioService> T bind(final Class<T> type) {
		// The same START intent, with PLAYER_TYPE 0, both creates the service and binds to it.
		final Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
		final T service = Robolectric.buildService(type, start).create().get();
		@SuppressWarnings("unchecked")
		final T bound = ((ServiceBinder<T>) service.onBind(start)).serviceRef.get();
		return bound;
	}

	static void send(final AudioService service, final String action, final int index) {
		final Intent intent = new Intent(action);
		// A negative index omits TRACK_INDEX, so the action applies to the current track.
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
	}

	static void idle(final int ms) {
		// Moves the simulated clock by ms and runs every task that falls due, including the shadow
		// player's prepared and completion events.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The STATE_CHANGED broadcasts so far, as "State:item title", then forgets them. */
	static List<String> states() {
		final List<String> states = new ArrayList<>();
		for (final Intent intent : broadcasts(P + "broadcast.STATE_CHANGED")) {
			final AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
			// A broadcast without an item shows as State:null.
			states.add(intent.getStringExtra(P + "extra.STATE") + ":" + (item == null ? null : item.title));
		}
		// Clears every recorded broadcast, of all actions, so later broadcasts() calls also see
		// only newer ones.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return states;
	}

	static List<Intent> broadcasts(final String action) {
		final List<Intent> found = new ArrayList<>();
		for (final Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				// Every matching broadcast must carry CATEGORY_DEFAULT.
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				found.add(intent);
			}
		}
		return found;
	}

	static List<String> list(final String... values) {
		final List<String> list = new ArrayList<>();
		for (final String value : values) {
			list.add(value);
		}
		return list;
	}

	@Test
	public void playsPausesResumesSeeksSkipsRewindsAndStopsThroughItsIntents() {
		final AudioService service = bind(AudioService.class);
		assertEquals(app.getString(R.string.no_track), service.getTitle());
		service.setPlaylist(screen67());
		final String play = service.getPlayAction();

		// Playing track 1 reports Preparing first; playback only starts when preparation completes
		// 10 ms later.
		send(service, play, 1);
		assertEquals(list("Preparing:Adhan tone 2"), states());
		assertFalse(service.isPlaying());
		idle(10);
		assertEquals(list("Playing:Adhan tone 2"), states());
		assertTrue(service.isPlaying());
		assertEquals("Adhan tone 2", service.getTitle());
		assertEquals(TRACK_MS, service.getDuration());
		assertFalse(service.isStreaming());
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Adhan tone 2", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.audio_notification_playing), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(P + "Audio205767", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		idle(300);
		// Position follows the simulated clock: 300 ms after the start it reads 300.
		assertEquals(300, service.getPosition());
		send(service, service.getPauseAction(), -1);
		// The clock moves another 300 ms while paused, yet the position stays at 300.
		idle(300);
		assertEquals(list("Paused:Adhan tone 2"), states());
		assertEquals(300, service.getPosition());
		// Resuming a prepared track plays at once, without a new Preparing state.
		send(service, play, 1);
		assertEquals(list("Playing:Adhan tone 2"), states());
		service.seekTo(800);
		// idle(0) runs the posted seek without moving the clock; states() last cleared the
		// broadcasts, so this is the first POSITION_CHANGED since then.
		idle(0);
		assertEquals(800, broadcasts(P + "broadcast.POSITION_CHANGED").get(0).getIntExtra(P + "extra.SEEK_POSITION", 0));
		assertEquals(800, service.getPosition());

		// Skip moves from index 1 to index 2 and prepares it anew.
		send(service, service.getSkipAction(), -1);
		idle(10);
		assertEquals(list("Preparing:Takbir chime", "Playing:Takbir chime"), states());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		// Rewind here returns to the previous track, index 1.
		send(service, service.getRewindAction(), -1);
		idle(10);
		assertEquals(list("Preparing:Adhan tone 2", "Playing:Adhan tone 2"), states());

		send(service, service.getStopAction(), -1);
		assertEquals(list("Stopped:Adhan tone 2"), states());
		assertFalse(service.hasTrack());
		// With no track loaded, the duration reads -1.
		assertEquals(-1, service.getDuration());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void preparedTrackAnnouncesItsTitle() {
		final AudioService service = bind(AudioService.class);
		service.setPlaylist(files(2));
		send(service, service.getPlayAction(), 0);
		// Nothing is announced while the track is still preparing.
		assertTrue(broadcasts(P + "broadcast.TRACK_CHANGED").isEmpty());
		idle(10);
		// Once prepared, exactly one TRACK_CHANGED is sent, and the now-playing text is the title.
		assertEquals(1, broadcasts(P + "broadcast.TRACK_CHANGED").size());
		assertEquals("Track 0", broadcasts(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").get(0)
				.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		final AudioService service = bind(AudioService.class);
		final Playlist playlist = files(2);
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service, service.getPlayAction(), 1);
		idle(10);
		states();
		// Track 1 ends at 1000 ms and ONE_TRACK restarts it; the extra 10 ms covers its new
		// preparation.
		idle(TRACK_MS + 10);
		assertEquals(list("Preparing:Track 1", "Playing:Track 1"), states());

		// The mode is read at each track's end: from the last track, ALL_TRACKS wraps to track 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(TRACK_MS + 10);
		assertEquals(list("Preparing:Track 0", "Playing:Track 0"), states());

		// With OFF, track 0 goes on to track 1, and the end of that last track stops playback.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		idle(TRACK_MS + 10);
		assertEquals(list("Preparing:Track 1", "Playing:Track 1"), states());
		idle(TRACK_MS + 10);
		assertEquals(list("Stopped:Track 1"), states());
	}

	@Test
	public void shuffledPlaylistGoesOnInShuffleOrder() {
		final AudioService service = bind(AudioService.class);
		final Playlist playlist = files(12);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The order is shuffled before the service gets the playlist.
		playlist.shuffle();
		service.setPlaylist(playlist);
		send(service, service.getPlayAction(), 0);
		final List<Integer> played = new ArrayList<>();
		// Thirteen rounds: each waits 10 ms for preparation, records the current index, then plays
		// the track through.
		for (int i = 0; i <= 12; i++) {
			idle(10);
			played.add(playlist.getCurrentIndex());
			idle(TRACK_MS);
		}
		// Twelve tracks, each once, not in list order; then the order starts again.
		assertEquals(played.get(0), played.remove(12));
		final List<Integer> sorted = new ArrayList<>(played);
		java.util.Collections.sort(sorted);
		// The first twelve indices are all different, so each of the 12 tracks played once.
		assertEquals(12, new java.util.HashSet<>(played).size());
		assertNotEquals(sorted, played);
	}

	@Test
	public void trackThatFailsIsReportedAndSkipped() {
		// setDataSource for t1 throws, so track 1 fails while it is being loaded.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/t1.mp3"), new IOException("bad file"));
		final AudioService service = bind(AudioService.class);
		service.setPlaylist(files(3));
		send(service, service.getPlayAction(), 1);
		idle(10);
		final List<Intent> errors = broadcasts(P + "broadcast.ERROR");
		assertEquals(1, errors.size());
		// The error broadcast carries the exception's message.
		assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("bad file"));
		assertEquals(list("Preparing:Track 2", "Playing:Track 2"), states());
		// errorCount is back at 0 once track 2 plays.
		assertEquals(0, service.errorCount);

		// An error while playing skips too: past the bad track 1, on to track 2.
		send(service, service.getPlayAction(), 0);
		idle(10);
		// states() clears every broadcast, including the first error.
		states();
		// Reports an error from the playing player, with MediaPlayer codes MEDIA_ERROR_UNKNOWN and
		// MEDIA_ERROR_IO.
		shadowOf(service.playback.player).invokeErrorListener(1, -1004);
		idle(10);
		// Two errors since the clear: one from the playing track 0 and one from track 1 failing to
		// load.
		assertEquals(2, broadcasts(P + "broadcast.ERROR").size());
		assertEquals(list("Preparing:Track 2", "Playing:Track 2"), states());
	}

	@Test
	public void failingEveryTrackStops() {
		final Playlist playlist = files(3);
		for (int i = 0; i < 3; i++) {
			// Every track's source throws on load.
			ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(i).uri), new IOException("gone"));
		}
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		final AudioService service = bind(AudioService.class);
		service.setPlaylist(playlist);
		send(service, service.getPlayAction(), 0);
		// The failures happen during the play call itself, with no idling; after three errors the
		// service stops rather than wrapping round under ALL_TRACKS.
		assertEquals(3, broadcasts(P + "broadcast.ERROR").size());
		assertEquals(list("Stopped:Track 2"), states());
	}

	@Test
	public void losingAudioFocusPausesAndRegainingResumesOnlyItsOwnPause() {
		final AudioService service = bind(AudioService.class);
		service.setPlaylist(files(2));
		send(service, service.getPlayAction(), 0);
		idle(10);
		states();
		final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The listener comes from the service's focus request, which asks for full
		// AUDIOFOCUS_GAIN.
		final AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// A duckable loss lowers the volume to 0.1 without pausing.
		assertEquals(0.1f, shadowOf(service.playback.player).getLeftVolume(), 0.001f);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// A transient loss pauses and the following gain resumes, restoring full volume.
		assertEquals(list("Paused:Track 0", "Playing:Track 0"), states());
		assertEquals(1f, shadowOf(service.playback.player).getLeftVolume(), 0.001f);

		// The user's own pause is not undone: the later loss and gain add no state.
		send(service, service.getPauseAction(), -1);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(list("Paused:Track 0"), states());
		assertTrue(service.isPaused());
	}

	@Test
	public void refusedAudioFocusKeepsTheTrackPausedUntilTheFocusIsGained() {
		final AudioService service = bind(AudioService.class);
		service.setPlaylist(files(2));
		final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The next focus request fails, so the prepared track waits in Paused instead of playing.
		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		send(service, service.getPlayAction(), 0);
		idle(10);
		assertEquals(list("Preparing:Track 0", "Paused:Track 0"), states());
		// Playing again while focus is still refused changes nothing.
		send(service, service.getPlayAction(), 0);
		assertTrue(states().isEmpty());
		assertFalse(service.playback.player.isPlaying());

		// A later focus gain starts the waiting track.
		shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(list("Playing:Track 0"), states());
		assertTrue(service.playback.player.isPlaying());
	}

	@Test
	public void pauseWhilePreparingHoldsOnceTheTrackIsPrepared() {
		final AudioService service = bind(AudioService.class);
		service.setPlaylist(files(2));
		send(service, service.getPlayAction(), 0);
		// The pause arrives before preparation completes and takes effect once the track is
		// prepared.
		send(service, service.getPauseAction(), -1);
		idle(10);
		assertEquals(list("Preparing:Track 0", "Paused:Track 0"), states());
		assertFalse(service.playback.player.isPlaying());
		// The prepared, paused track then plays at once, without preparing again.
		send(service, service.getPlayAction(), 0);
		assertEquals(list("Playing:Track 0"), states());
		assertTrue(service.playback.player.isPlaying());
	}

	@Test
	public void pauseIfPlayingAndPlayIfPausedPairUp() {
		final AudioService service = bind(AudioService.class);
		service.setPlaylist(files(2));
		send(service, service.getPlayAction(), 0);
		idle(10);
		// PLAY_IF_PAUSED does nothing while playing; PAUSE_IF_PLAYING pauses, and the next
		// PLAY_IF_PAUSED resumes that pause.
		send(service, P + "audio.action.PLAY_IF_PAUSED", -1);
		send(service, P + "audio.action.PAUSE_IF_PLAYING", -1);
		send(service, P + "audio.action.PLAY_IF_PAUSED", -1);
		assertTrue(service.isPlaying());
		// After a user pause, PLAY_IF_PAUSED leaves the track paused.
		send(service, service.getPauseAction(), -1);
		send(service, P + "audio.action.PLAY_IF_PAUSED", -1);
		assertTrue(service.isPaused());
	}

	@Test
	public void urlPlaysAsOneOffStream() {
		final AudioService service = bind(AudioService.class);
		service.setPlaylist(files(2));
		// A URL intent plays the Uri in its data instead of a playlist track; its title is the URL
		// itself.
		service.onStartCommand(new Intent(P + "audio.action.URL").setData(android.net.Uri.parse("https://radio.test/live")), 0, 1);
		idle(10);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals("https://radio.test/live", service.getTitle());
		idle(TRACK_MS);
		// When the stream's source ends, playback stops rather than going on into the playlist,
		// whose current index is -1.
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void newPlaylistKeepsTheLoadedItemsIndex() {
		final AudioService service = bind(AudioService.class);
		service.setPlaylist(files(3));
		// Track 2 is still preparing when the playlist is replaced.
		send(service, service.getPlayAction(), 2);
		final Playlist reloaded = files(3);
		service.setPlaylist(reloaded);
		// An equal fresh copy takes over the loaded item's position, index 2.
		assertEquals(2, reloaded.getCurrentIndex());
		// The reloaded copy of the playing item counts as current, so the track's end goes on.
		reloaded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		idle(10);
		states();
		idle(TRACK_MS + 10);
		assertEquals(list("Preparing:Track 0", "Playing:Track 0"), states());
		// A newly bound service starts without a playlist.
		assertNull(bind(AudioService.class).getPlaylist());
	}
}
