/*
 * Plays the items of a Playlist through one reused MediaPlayer, held in Playback. Start intents
 * reach onStartCommand, which maps each action to a method. Most paths end in load(), which resets
 * the player, sets the source and prepares it asynchronously; onPrepared then moves to Playing and
 * raises the foreground notification. playbackState, autoPlay and focusState are shared:
 * setPlaybackState drives the player and broadcasts the state, and AudioFocusHelper writes
 * focusState and calls updateState, which pauses, ducks or resumes. Completion and errors move
 * through the playlist or stop. Binding returns a ServiceBinder for reading state.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

/**
 * Service that plays the items of a playlist with a MediaPlayer. The screens start it with the
 * actions below and bind to it to read its state; it reports changes by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, OnCompletionListener, OnErrorListener {
	private static final String ACTION = "com.dalteno.ringtoneislamicmp3offline.audio.action.";
	private static final String BROADCAST = "com.dalteno.ringtoneislamicmp3offline.broadcast.";
	private static final String EXTRA = "com.dalteno.ringtoneislamicmp3offline.extra.";
	private static final String CHANNEL = "playback";
	/**
	 * One id for both notify and startForeground, so the foreground notification replaces the
	 * posted one.
	 */
	private static final int NOTIFICATION_ID = 1;

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	enum FocusState {
		NoFocusNoDuck, NoFocusCanDuck, Focused
	}

	/** The player and what it can do with the loaded item. */
	static final class Playback {
		final MediaPlayer player;
		/**
		 * False from each reset in load until the prepared listener sets it, and reset to false by
		 * a Stopped state.
		 */
		boolean prepared;
		boolean live;

		Playback(final MediaPlayer player) {
			this.player = player;
		}

		/**
		 * SEEK_TO is the only feature ever reported, and only for a prepared, non-live item.
		 */
		boolean supports(final PlaybackCapability.Feature feature) {
			return feature == PlaybackCapability.Feature.SEEK_TO && prepared && !live;
		}

		void seekTo(final int ms) {
			player.seekTo(ms);
		}
	}

	/** Requests and abandons audio focus; focus changes go to the service's updateState(). */
	static final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private final AudioService service;
		private final AudioManager audioManager;
		/**
		 * Kept from the last request on O and later, so abandonFocus passes the same
		 * AudioFocusRequest.
		 */
		private AudioFocusRequest request;

		AudioFocusHelper(final AudioService service) {
			this.service = service;
			audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		}

		boolean requestFocus(final int focusGain) {
			final int result;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				request = new AudioFocusRequest.Builder(focusGain).setOnAudioFocusChangeListener(this).build();
				result = audioManager.requestAudioFocus(request);
			} else {
				result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain);
			}
			return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			final int result;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// With no request made yet, abandoning counts as success.
				result = request == null ? AudioManager.AUDIOFOCUS_REQUEST_GRANTED : audioManager.abandonAudioFocusRequest(request);
			} else {
				result = audioManager.abandonAudioFocus(this);
			}
			return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(final int focusChange) {
			// AUDIOFOCUS_GAIN maps to Focused and a duckable transient loss maps to
			// NoFocusCanDuck. Every other change, including the other gain kinds, maps to
			// NoFocusNoDuck, which makes updateState pause.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				service.focusState = FocusState.Focused;
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				service.focusState = FocusState.NoFocusCanDuck;
			} else {
				service.focusState = FocusState.NoFocusNoDuck;
			}
			service.updateState();
		}
	}

	PlaybackState playbackState = PlaybackState.Stopped;
	Playback playback;
	FocusState focusState = FocusState.NoFocusNoDuck;
	AudioFocusHelper audioFocus;
	/**
	 * Counts consecutive failures. fail increments it and a successful prepare sets it back to 0.
	 */
	public int errorCount;

	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * True only after a pause the user did not ask for, such as a focus loss. Focus regained or
	 * PLAY_IF_PAUSED then resumes. load and resume clear it.
	 */
	private boolean autoPlay;
	/**
	 * Copied into every STATE_CHANGED broadcast. A bind or play intent without the extra keeps the
	 * previous value.
	 */
	private int playerType;
	private WifiManager.WifiLock wifiLock;
	private android.app.Notification notification;

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocus = new AudioFocusHelper(this);
		wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AudioService");
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A missing intent or an unknown action does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ((ACTION + "URL").equals(action)) {
				playUrl(intent);
			} else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
				pauseIfPlaying();
			} else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
				playIfPaused(intent);
			}
		}
		// The system does not restart the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getSkipAction() {
		return ACTION + "SKIP";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	/** Plays the TRACK_INDEX item of the playlist, or resumes it when paused on it. */
	void play(final Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// A missing TRACK_INDEX means the current index. An invalid one falls back to 0: for
		// example, index 7 in a 5-item list plays item 0.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// Resumes only when paused on the same track by uri and title. Otherwise, even on the same
		// index after a stop, the item is reloaded from the start.
		if (playbackState == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			resume();
		} else {
			playlist.setCurrentIndex(index);
			load(playlist.getItem(index));
		}
	}

	void pause(final boolean userRequest) {
		if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
			setPlaybackState(PlaybackState.Paused);
			// A user pause clears autoPlay so a later focus gain will not restart playback. A
			// focus pause sets it so playback comes back.
			autoPlay = !userRequest;
		} else if (userRequest) {
			// Even when not playing, a user pause cancels a pending automatic resume.
			autoPlay = false;
		}
		if (userRequest) {
			// The notification stays visible, but the service leaves the foreground.
			stopForeground(false);
		}
	}

	void skip() {
		// When advance reports false, playback stops instead of wrapping.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			playCurrent();
		} else {
			stop();
		}
	}

	void rewind() {
		if (playlist != null) {
			playlist.previous();
			playCurrent();
		}
	}

	void stop() {
		// Stopped is applied first, while the player still exists, so it is stopped, reset and
		// broadcast. Then it is released and dropped, and the next load builds a new one.
		setPlaybackState(PlaybackState.Stopped);
		if (playback != null) {
			playback.player.release();
			playback = null;
		}
		onPlaybackStopped();
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		// Removes the notification, then gives up audio focus so focusState matches.
		stopForeground(true);
		audioFocus.abandonFocus();
		focusState = FocusState.NoFocusNoDuck;
	}

	/** Plays the intent's URL as a one-off remote item. */
	void playUrl(final Intent intent) {
		// The item is not taken from the playlist, so isInPlaylist is false unless the playlist's
		// current item has the same uri and an empty title. Completion or an error then stops
		// rather than advancing.
		load(new AudioItem(intent.getDataString(), "", "", AudioItem.SourceType.REMOTE));
	}

	void pauseIfPlaying() {
		pause(false);
	}

	void playIfPaused(final Intent intent) {
		// Resumes only a pause the user did not request.
		if (playbackState == PlaybackState.Paused && autoPlay) {
			resume();
		}
	}

	int getSoundType() {
		return AudioAttributes.USAGE_MEDIA;
	}

	int getSourceType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	/** Applies the audio focus: pause without it, duck while ducking, full volume and resume with it. */
	void updateState() {
		if (focusState == FocusState.NoFocusNoDuck) {
			pause(false);
			return;
		}
		if (playback != null) {
			// While ducking the volume drops to 0.1, a tenth of full level. Regaining focus
			// restores 1.
			final float volume = focusState == FocusState.Focused ? 1f : 0.1f;
			playback.player.setVolume(volume, volume);
		}
		// Only an automatic pause is resumed here; a user pause has autoPlay false.
		if (focusState == FocusState.Focused && autoPlay && playbackState == PlaybackState.Paused) {
			resume();
		}
	}

	/** Drives the player into the state, then stores and broadcasts it. */
	void setPlaybackState(final PlaybackState state) {
		if (playback != null) {
			// start, pause and stop are called only on a prepared player, since MediaPlayer throws
			// IllegalStateException in other states.
			if (playback.prepared) {
				if (state == PlaybackState.Playing) {
					playback.player.start();
				} else if (state == PlaybackState.Paused) {
					playback.player.pause();
				} else if (state == PlaybackState.Stopped) {
					playback.player.stop();
				}
			}
			// Stopped resets the player even when unprepared, returning it to idle so a new data
			// source can be set.
			if (state == PlaybackState.Stopped) {
				playback.player.reset();
				playback.prepared = false;
				onPlaybackReset();
			}
		}
		playbackState = state;
		if (playlist != null) {
			// Mirrors the state into the playlist so holders of the playlist can read it.
			playlist.playerState = state;
		}
		final Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		// Every state change is broadcast with the state name, player type and current item,
		// including the Stopped sent by stop().
		send(intent);
	}

	/** Builds and posts the playback notification with the given title. */
	void updateNotification(final String title) {
		final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel with an existing id does not create a second one, so this runs on
			// every update.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(title)
				.setContentText(getString(R.string.audio_notification_playing));
		// Tapping the notification opens the activity named by ownerName. Without a name the
		// notification has no tap action.
		if (playlist != null && playlist.ownerName != null) {
			final Intent intent = new Intent().setClassName(this, playlist.ownerName);
			// FLAG_IMMUTABLE is added only from M on, where the flag exists.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
					| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		notification = builder.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	void startForegroundNotification() {
		// From Q on, the media-playback foreground type is passed with startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	protected void onSourceChanged(final String source) {
	}

	/** Tells the screens that a new track is ready, with its title. */
	protected void onTrackChanged(final String source, final long durationMs) {
		// Sends two broadcasts: TRACK_CHANGED, then the title through NOW_PLAYING_TEXT_CHANGED.
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		final Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle());
		send(intent);
	}

	protected void onPlaybackReset() {
	}

	/** Playback is asked to start: take the audio focus. */
	protected void onPlaybackStarted() {
		// Focus is requested only when not already held. A denied request leaves focusState as it
		// was, so the next updateState can pause.
		if (focusState != FocusState.Focused && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			focusState = FocusState.Focused;
		}
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// A successful prepare clears the failure count, so skipping resumes counting from zero.
		errorCount = 0;
		if (playbackState == PlaybackState.Paused) {
			// Paused while preparing: it stays paused until played or given the focus again.
			return;
		}
		setPlaybackState(PlaybackState.Playing);
		// The notification is built first because startForegroundNotification posts the
		// notification field.
		updateNotification(getTitle());
		startForegroundNotification();
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		onPlaybackCompleted();
		// Four outcomes: an item outside the playlist stops, ONE_TRACK reloads the same item, a
		// successful advance plays the next one, and otherwise playback stops.
		if (!isInPlaylist()) {
			stop();
		} else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			load(currentItem);
		} else if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		fail("MediaPlayer error " + what + ", " + extra);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Replaces the playlist; the loaded item keeps its place when the new list holds it. */
	public void setPlaylist(final Playlist newPlaylist) {
		// If the new list does not hold the current item (indexOf -1), its own current index is
		// kept.
		if (newPlaylist != null && newPlaylist != playlist && currentItem != null) {
			final int index = newPlaylist.indexOf(currentItem);
			if (index != -1) {
				newPlaylist.setCurrentIndex(index);
			}
		}
		playlist = newPlaylist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Falls back from the title to the uri, then to the no_track string when there is no item or
	 * both are empty.
	 */
	public String getTitle() {
		if (currentItem != null) {
			if (!TextUtils.isEmpty(currentItem.title)) {
				return currentItem.title;
			}
			if (!TextUtils.isEmpty(currentItem.uri)) {
				return currentItem.uri;
			}
		}
		return getString(R.string.no_track);
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * Decided by the uri's scheme only, not by the item's source type.
	 */
	public boolean isStreaming() {
		return currentItem != null && currentItem.uri != null
				&& (currentItem.uri.startsWith("http://") || currentItem.uri.startsWith("https://"));
	}

	public boolean hasTrack() {
		// Also true while Preparing or Paused.
		return playbackState != PlaybackState.Stopped;
	}

	public int getDuration() {
		// -1 stands for unknown: no player, not yet prepared, or a live stream.
		return playback != null && playback.prepared && !playback.live ? playback.player.getDuration() : -1;
	}

	public int getPosition() {
		return playback != null && playback.prepared && !playback.live ? playback.player.getCurrentPosition() : -1;
	}

	public void seekTo(final int ms) {
		// The position broadcast is sent only when the seek was actually made.
		if (playback != null && playback.supports(PlaybackCapability.Feature.SEEK_TO)) {
			playback.seekTo(ms);
			final Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", ms);
			send(intent);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** The loaded item is the playlist's current one (the same track, even from a reloaded copy of the list). */
	private boolean isInPlaylist() {
		return playlist != null && currentItem != null && currentItem.isSameAs(playlist.getCurrentItem());
	}

	private void playCurrent() {
		final AudioItem item = playlist.getCurrentItem();
		// A null current item stops playback.
		if (item != null) {
			load(item);
		} else {
			stop();
		}
	}

	private void resume() {
		// autoPlay is cleared before updateState so that, with focus held, updateState does not
		// call resume again.
		autoPlay = false;
		onPlaybackStarted();
		updateState();
		// Without focus, updateState has already asked pause(false), which changes nothing while
		// Paused. autoPlay is then set so a later focus gain resumes.
		if (focusState == FocusState.NoFocusNoDuck) {
			// Without the focus it stays paused, and resumes once the focus is gained.
			autoPlay = true;
			return;
		}
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle());
		startForegroundNotification();
	}

	/** Loads the item into the player and prepares it; it starts playing once prepared, unless paused meanwhile or without the audio focus. */
	private void load(final AudioItem item) {
		// A new load cancels any pending automatic resume, and focus is requested before
		// preparing.
		autoPlay = false;
		currentItem = item;
		onPlaybackStarted();
		// The player and its listeners are set up only once, and later loads reuse them.
		if (playback == null) {
			final MediaPlayer player = new MediaPlayer();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
					// prepared is set before onPrepared so setPlaybackState(Playing) actually
					// starts the player.
					playback.prepared = true;
					AudioService.this.onPrepared(mp);
					// Runs even when onPrepared returned early because of a pause, so the screens
					// still learn the new track.
					onTrackChanged(currentItem.uri, mp.getDuration());
				}
			});
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				player.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(getSoundType()).setContentType(getSourceType()).build());
			}
			playback = new Playback(player);
		}
		final MediaPlayer player = playback.player;
		// reset returns the player to idle, which setDataSource needs for a second item.
		player.reset();
		playback.prepared = false;
		playback.live = item.type.isLive();
		try {
			if (item.type == AudioItem.SourceType.ASSET) {
				// The path is the playlist folder, a slash and the uri: for example folder "audio"
				// and uri "a.mp3" open "audio/a.mp3". An asset item therefore needs a playlist.
				final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer allows the caller to close the descriptor once setDataSource
				// returns.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// The Wi-Fi lock is held only for remote and live items and released when switching to
			// local ones.
			if (item.isRemote()) {
				if (!wifiLock.isHeld()) {
					wifiLock.acquire();
				}
			} else if (wifiLock.isHeld()) {
				wifiLock.release();
			}
			onSourceChanged(item.uri);
			setPlaybackState(PlaybackState.Preparing);
			// Preparing is broadcast before preparing starts. updateState may pause right away
			// without focus, and onPrepared then leaves it paused.
			updateState();
			player.prepareAsync();
		} catch (final Exception e) {
			// Any failure in opening the asset, setting the source or preparing is routed to fail,
			// which may skip to the next item.
			fail(e.toString());
		}
	}

	/** Reports a track that cannot play, then skips it, or stops once every track has failed. */
	private void fail(final String message) {
		// Stops once the failures reach the playlist size. With 3 items that all fail, the first
		// and second failures skip and the third stops, because 3 < 3 is false.
		errorCount++;
		final Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getTitle() + ": " + message);
		send(intent);
		if (isInPlaylist() && errorCount < playlist.size()) {
			skip();
		} else {
			stop();
		}
	}

	private void send(final Intent intent) {
		// The DEFAULT category is added so receivers filtering on it match every broadcast.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
