package com.dalteno.ringtoneislamicmp3offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads the audio cache from a JSON file of the app and answers LOADED with it; a missing file gives an empty cache. */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_LOADED = "com.dalteno.ringtoneislamicmp3offline.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "com.dalteno.ringtoneislamicmp3offline.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final Intent answer = new Intent(BROADCAST_LOADED);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		AudioCacheMap cache = new AudioCacheMap();
		try (InputStream in = openFileInput(filename)) {
			cache = AudioCacheMap.fromJson(new JSONObject(new String(Streams.readAll(in), "UTF-8")));
		} catch (final FileNotFoundException e) {
			// nothing saved yet: the cache is empty
		} catch (final IOException | JSONException e) {
			answer.setAction(BROADCAST_ERROR);
		}
		if (BROADCAST_LOADED.equals(answer.getAction())) {
			answer.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		}
		sendBroadcast(answer);
	}
}
