/*
 * Tests SoundboardService through the helpers shared from AudioServiceTest, which send actions,
 * advance the clock and read recorded player states. Each states() check here lists only the
 * transitions since the previous check. The test shows that a generic audio PLAY leaves the
 * service stopped and that only soundboard-prefixed actions drive it. It also shows that a
 * repeated PLAY restarts the track at zero, and that pause, skip, rewind, conditional pause and
 * play, and stop give the expected sequence. Finally, it checks that a URL request plays a remote
 * stream whose title is the URL.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static com.dalteno.ringtoneislamicmp3offline.AudioServiceTest.P;
import static com.dalteno.ringtoneislamicmp3offline.AudioServiceTest.broadcasts;
import static com.dalteno.ringtoneislamicmp3offline.AudioServiceTest.idle;
import static com.dalteno.ringtoneislamicmp3offline.AudioServiceTest.list;
import static com.dalteno.ringtoneislamicmp3offline.AudioServiceTest.send;
import static com.dalteno.ringtoneislamicmp3offline.AudioServiceTest.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String SB = P + "soundboard.action.";

	@Test
	public void playsThroughItsOwnActionsAndReplaysFromTheStart() {
		// Every source reports a 2000 ms duration and a 10 ms preparation delay, so each idle(10)
		// below is long enough to reach Playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 10));
		final SoundboardService service = AudioServiceTest.bind(SoundboardService.class);
		service.setPlaylist(AudioServiceTest.screen67());

		send(service, P + "audio.action.PLAY", 0);
		assertTrue(service.isStopped());
		send(service, SB + "PLAY", 0);
		idle(10);
		assertEquals(list("Preparing:Adhan tone 1", "Playing:Adhan tone 1"), states());
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Adhan tone 1 (Playing)", notification.extras.getString(Notification.EXTRA_TITLE));
		final AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The soundboard requests transient focus that lets other audio duck rather than stop.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
		// Starting a soundboard track sends no track-changed broadcast.
		assertTrue(broadcasts(P + "broadcast.TRACK_CHANGED").isEmpty());

		idle(500);
		assertEquals(500, service.getPosition());
		// After 500 ms of play, a second PLAY prepares the same track again and resets the
		// position to 0.
		send(service, SB + "PLAY", 0);
		idle(10);
		assertEquals(list("Preparing:Adhan tone 1", "Playing:Adhan tone 1"), states());
		assertEquals(0, service.getPosition());

		send(service, SB + "PAUSE", -1);
		send(service, SB + "SKIP", -1);
		idle(10);
		send(service, SB + "REWIND", -1);
		idle(10);
		// SKIP moves to tone 2, and REWIND issued right after it returns to tone 1 rather than
		// restarting tone 2.
		assertEquals(list("Paused:Adhan tone 1", "Preparing:Adhan tone 2", "Playing:Adhan tone 2",
				"Preparing:Adhan tone 1", "Playing:Adhan tone 1"), states());

		send(service, SB + "PAUSE_IF_PLAYING", -1);
		send(service, SB + "PLAY_IF_PAUSED", -1);
		send(service, SB + "STOP", -1);
		// The URL arrives as intent data through onStartCommand; its states show an empty track
		// name, while getTitle returns the URL itself.
		service.onStartCommand(new Intent(SB + "URL").setData(android.net.Uri.parse("http://sounds.test/a.mp3")), 0, 1);
		idle(10);
		// PLAY_IF_PAUSED resumes without a new Preparing step, whereas the URL stream is prepared
		// afresh after STOP.
		assertEquals(list("Paused:Adhan tone 1", "Playing:Adhan tone 1", "Stopped:Adhan tone 1",
				"Preparing:", "Playing:"), states());
		assertEquals("http://sounds.test/a.mp3", service.getTitle());
	}
}
