package com.dalteno.ringtoneislamicmp3offline;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Service that handles media playback. This is the Service implementation for
 * Soundboard playback. This is analogous to {@link AudioService} but uses its
 * own set of actions.
 */
public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(final MediaPlayer player) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startForegroundNotification();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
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
			} else if ("com.dalteno.ringtoneislamicmp3offline.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.dalteno.ringtoneislamicmp3offline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.dalteno.ringtoneislamicmp3offline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Gets the action type that we should use when starting playback through
	 * the Soundboard service.
	 * @return a playback action for starting Soundboard playback
	 */
	@Override
	public final String getPlayAction() {
		return "com.dalteno.ringtoneislamicmp3offline.soundboard.action.PLAY";
	}

	/**
	 * Gets the action type that we should use when pausing playback through the
	 * Soundboard service.
	 * @return a pause action for pausing Soundboard playback
	 */
	@Override
	public final String getPauseAction() {
		return "com.dalteno.ringtoneislamicmp3offline.soundboard.action.PAUSE";
	}

	/**
	 * Gets the action type that we should use when skipping tracks through the
	 * Soundboard service.
	 * @return a skip action for skipping during Soundboard playback
	 */
	@Override
	public final String getSkipAction() {
		return "com.dalteno.ringtoneislamicmp3offline.soundboard.action.SKIP";
	}

	/**
	 * Gets the action type that we should use when stopping playback through
	 * the Soundboard service.
	 * @return a stop action for stopping Soundboard playback
	 */
	@Override
	public final String getStopAction() {
		return "com.dalteno.ringtoneislamicmp3offline.soundboard.action.STOP";
	}

	/**
	 * Gets the action type that we should use when rewinding tracks through the
	 * Soundboard service.
	 * @return a rewind action for rewinding during Soundboard playback
	 */
	@Override
	public final String getRewindAction() {
		return "com.dalteno.ringtoneislamicmp3offline.soundboard.action.REWIND";
	}

	@Override
	final void play(final Intent intent) {
		if (playbackState == PlaybackState.Playing) {
			// Restart playback from the beginning
			if (playback != null && playback.supports(PlaybackCapability.Feature.SEEK_TO)) {
				playback.seekTo(0);
			}
		}
		super.play(intent);
	}

	@Override
	final int getSoundType() {
		return AudioAttributes.USAGE_MEDIA;
	}

	@Override
	final int getSourceType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	@Override
	protected final void onSourceChanged(String source) {
	}

	@Override
	protected final void onTrackChanged(String source, long duration) {
	}

	@Override
	protected final void onPlaybackReset() {
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	final void updateState() {
		if (focusState != FocusState.Focused && audioFocus != null) {
			if (audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
				focusState = FocusState.Focused;
			}
		}
	}
}
