/*
 * Runs on the IntentService worker thread. Each intent carries an AudioItem, an optional asset
 * folder and a RingtoneManager type. onHandleIntent reads the whole sound into memory, writes it
 * into the shared media store, and sets the new uri as the system default for that type. readBytes
 * picks the source by item type, and store picks the storage route by platform version. The
 * outcome is sent as one broadcast: RINGTONE_SET on success, ERROR otherwise.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores a track's sound in the media store and makes it the default ringtone, notification
 * or alarm sound; broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	static final String EXTRA_AUDIO_ITEM = "com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.dalteno.ringtoneislamicmp3offline.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means ringtone; the same int later selects the media flags and the target
		// folder in store.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays false for a missing item, a null uri from store, or any caught exception, so each
		// of these ends in the ERROR broadcast.
		boolean done = false;
		try {
			if (item != null) {
				final Uri uri = store(item, readBytes(item, folder), type);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					done = true;
				}
			}
		} catch (final IOException | RuntimeException e) {
			Log.e(TAG, "Unable to set the sound", e);
		}
		final Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * Loads the item's whole content as bytes: FILE reads item.uri as a filesystem path, REMOTE
	 * fetches it over HTTP, and any other type opens it from the app's assets.
	 */
	private byte[] readBytes(final AudioItem item, final String folder) throws IOException {
		final InputStream in;
		HttpURLConnection connection = null;
		switch (item.type) {
			case FILE:
				in = new FileInputStream(item.uri);
				break;
			case REMOTE:
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				// Any status other than 200 becomes an IOException, which onHandleIntent catches
				// and reports as ERROR.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
				}
				in = connection.getInputStream();
				break;
			// The asset path joins folder and uri, e.g. folder "sounds" with uri "adhan.mp3" opens
			// "sounds/adhan.mp3"; a null or empty folder uses the uri alone.
			default:
				in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
				break;
		}
		// The stream, and the connection when there is one, are released even when reading fails.
		try {
			return Streams.readAll(in);
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Uri store(final AudioItem item, final byte[] bytes, final int type) throws IOException {
		// The file name is the uri's last path segment, e.g. "tones/adhan.mp3" gives "adhan.mp3";
		// a uri with no segment falls back to "sound.mp3".
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			fileName = "sound.mp3";
		}
		// The MIME type comes from the lower-cased extension after the last dot, so "Adhan.MP3"
		// looks up "mp3"; no dot or an unknown extension gives "audio/mpeg".
		final int dot = fileName.lastIndexOf('.');
		String mimeType = dot >= 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase())
				: null;
		if (mimeType == null) {
			mimeType = "audio/mpeg";
		}
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE,
				(item.title != null && item.title.length() > 0) ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// Only the flag matching the requested type is true, and IS_MUSIC is cleared, so the entry
		// is listed as that kind of sound only.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Notification and alarm types go to their public folders; every other type, ringtone
		// included, goes to the ringtones folder.
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// From Android 10 the row is inserted first with RELATIVE_PATH, and the bytes are then
		// written through the content resolver to the returned uri, with no file path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			final Uri uri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
			// A null uri from insert is returned as is, and onHandleIntent then reports ERROR.
			if (uri != null) {
				final OutputStream out = getContentResolver().openOutputStream(uri);
				if (out == null) {
					throw new IOException("No output stream for " + uri);
				}
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			return uri;
		}
		// Before Android 10 the file is written straight into the public folder, which is created
		// if needed, and only then registered with DATA and SIZE.
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create " + dir);
		}
		final File file = new File(dir, fileName);
		final FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(bytes.length));
		// A file of the same name is truncated and overwritten before this insert;
		// getContentUriForPath picks the media-store table for the file's volume.
		return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	}
}
