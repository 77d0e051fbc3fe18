/*
 * Tests SetRingtoneService under Robolectric by building a request that carries an asset sound,
 * its asset folder and a ringtone type, then checking what the service stored and announced. The
 * run helper creates the service and gives the media store's expected first new row a byte stream.
 * It then calls onHandleIntent and collects the last insert, the written bytes and the last
 * broadcast action into a Stored record. One test checks the alarm case against the asset's bytes,
 * columns, default alarm and success broadcast. The other checks that an unreadable file leads to
 * no insert, no default and an error broadcast.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService: the sound into the media store, then the default set, then the broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Shared prefix for the extra keys and the broadcast actions; for example, P + "ERROR" is the
	 * failure action.
	 */
	private static final String P = "com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.";
	private static final String FOLDER = "Audio205767/playlist_681796_245788_205767";

	/** What one run of the service stored and announced. */
	static final class Stored {
		/**
		 * Both uri and values stay null when the service made no insert.
		 */
		Uri uri;
		ContentValues values;
		byte[] bytes;
		String broadcast;
	}

	/** Runs the service on the request, with the media store's first new row given a stream to write to. */
	static Stored run(final Intent request) {
		final Application app = RuntimeEnvironment.getApplication();
		final SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, request).create().get();
		final ShadowContentResolver resolver = shadowOf(service.getContentResolver());
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream must be registered before the service runs so that writes to row 1 land in
		// out; if the insert got another id, bytes would stay empty and the asset comparison would
		// fail.
		resolver.registerOutputStream(Uri.parse("content://media/external_primary/audio/media/1"), out);
		// The intent is handled directly, so all work is finished before the checks below read the
		// resolver and broadcasts.
		service.onHandleIntent(request);
		final Stored stored = new Stored();
		final List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
		if (!inserts.isEmpty()) {
			// The URI is assumed rather than read back: it is the same row 1 that the stream was
			// registered for.
			stored.uri = Uri.parse("content://media/external_primary/audio/media/1");
			assertEquals(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
					inserts.get(inserts.size() - 1).getUri());
			stored.values = inserts.get(inserts.size() - 1).getContentValues();
		}
		stored.bytes = out.toByteArray();
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The get throws on an empty list, so every run requires the service to broadcast its
		// outcome.
		stored.broadcast = sent.get(sent.size() - 1).getAction();
		assertTrue(sent.get(sent.size() - 1).hasCategory(Intent.CATEGORY_DEFAULT));
		return stored;
	}

	private static Intent request(final String file, final int type) {
		return new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Takbir chime", "", AudioItem.SourceType.ASSET))
				.putExtra(P + "AUDIO_FOLDER", FOLDER)
				.putExtra(P + "RINGTONE_TYPE", type);
	}

	@Test
	public void storesTheAssetSoundAsAlarmAndSetsIt() throws Exception {
		final Stored stored = run(request("takbir_chime.mp3", RingtoneManager.TYPE_ALARM));
		final ByteArrayOutputStream asset = new ByteArrayOutputStream();
		// The asset is read in 4096-byte chunks until read returns 0 or less, giving the exact
		// bytes the service should have copied.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(FOLDER + "/takbir_chime.mp3")) {
			final byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				asset.write(buffer, 0, n);
			}
		}
		assertArrayEquals(asset.toByteArray(), stored.bytes);
		// The alarm type must place the file under the "Alarms/" relative path.
		assertEquals("Alarms/", stored.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("takbir_chime.mp3", stored.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("Takbir chime", stored.values.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(stored.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// Comparing with Boolean.FALSE makes a missing column, which reads as null, fail instead
		// of passing.
		assertEquals(Boolean.FALSE, stored.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(stored.uri, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
				RingtoneManager.TYPE_ALARM));
		assertEquals(P + "RINGTONE_SET", stored.broadcast);
	}

	@Test
	public void aSoundThatCannotBeReadIsAnError() {
		// The notification type is used here, so the null check below shows that no default
		// notification sound was set.
		final Stored stored = run(request("missing.mp3", RingtoneManager.TYPE_NOTIFICATION));
		// Null values means that the resolver recorded no insert at all.
		assertNull(stored.values);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
				RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(P + "ERROR", stored.broadcast);
	}
}
