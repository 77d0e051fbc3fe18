/*
 * Writes a parcelled AudioCacheMap to a private app file on the IntentService's worker thread,
 * handling queued requests one at a time. It then broadcasts the outcome with the filename in the
 * DEFAULT category.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the audio cache of the request to a JSON file of the app and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.dalteno.ringtoneislamicmp3offline.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.dalteno.ringtoneislamicmp3offline.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Unparcelled through AudioCacheMap.CREATOR, so the status listener is not present in this
		// copy.
		final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		final Intent answer = new Intent(BROADCAST_SAVED);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// MODE_PRIVATE replaces the file's previous content instead of appending, and
		// try-with-resources closes the stream on both paths.
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
		} catch (final IOException | JSONException e) {
			// Only the action changes, so an error answer still carries the filename of the file
			// that failed.
			answer.setAction(BROADCAST_ERROR);
		}
		sendBroadcast(answer);
	}
}
