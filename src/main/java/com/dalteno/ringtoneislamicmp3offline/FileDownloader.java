/*
 * Downloads one remote file per queued intent and reports each outcome as a broadcast keyed by the
 * source uri. As an IntentService it handles queued intents one at a time on a worker thread,
 * while cancel requests skip the queue in onStartCommand and reach the worker through the volatile
 * cancelUri. The body is copied to toPath plus ".part" and renamed to toPath only when it is
 * complete.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/** Fetches one file over HTTP for AudioCacheService: into TO_PATH + ".part", then renamed to TO_PATH. */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.dalteno.ringtoneislamicmp3offline.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = "com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.dalteno.ringtoneislamicmp3offline.FileDownloader.broadcast.ERROR";

	/** The uri whose download is to stop, in the copy loop or before it starts. */
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handled here instead of being queued, since a queued cancel would only run after the
		// current download had ended; a second cancel that comes before the first is used replaces
		// it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		// The uri was cancelled while its intent waited; the field is cleared so a later request
		// for the same uri runs.
		if (fromUri.equals(cancelUri)) {
			// cancelled while it waited in the queue
			cancelUri = null;
			sendBroadcast(broadcast(BROADCAST_CANCELLED, fromUri));
			return;
		}
		// Without EXTRA_OVERWRITE an existing file at toPath counts as done and no connection is
		// opened; an empty toPath skips this check.
		if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && toPath.length() > 0 && new File(toPath).exists()) {
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}
		final File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream()) {
				final String type = connection.getContentType();
				final ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Compared as a bare lower-case media type, e.g. "Audio/MPEG; charset=x" becomes
				// "audio/mpeg"; no part file exists yet at this return.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
					broadcastError(fromUri, getString(R.string.unacceptable_content_type, type));
					return;
				}
				final Intent downloading = broadcast(BROADCAST_DOWNLOADING, fromUri);
				downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
				sendBroadcast(downloading);
				try (OutputStream out = new FileOutputStream(temp)) {
					final byte[] buffer = new byte[8192];
					int count;
					// A chunk read as the cancel is seen is not written; once read returns -1 the
					// check is skipped, so a cancel arriving after the last chunk leaves cancelled
					// false and the file is kept.
					while ((count = in.read(buffer)) != -1 && !(cancelled = fromUri.equals(cancelUri))) {
						out.write(buffer, 0, count);
					}
				}
			}
			if (cancelled) {
				// Cleared so the next queued intent is not taken as cancelled.
				cancelUri = null;
				temp.delete();
				sendBroadcast(broadcast(BROADCAST_CANCELLED, fromUri));
			} else if (temp.renameTo(new File(toPath))) {
				broadcastDownloaded(fromUri, toPath, autoplay);
			} else {
				// Turned into an IOException so the catch below deletes the part file and sends
				// ERROR.
				throw new IOException(getString(R.string.unable_to_save_file, toPath));
			}
		} catch (final IOException e) {
			// Also reached when opening the connection or reading fails, such as an HTTP error
			// status at getInputStream.
			temp.delete();
			broadcastError(fromUri, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent broadcast(final String action, final String fromUri) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		return intent;
	}

	private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
		final Intent intent = broadcast(BROADCAST_DOWNLOADED, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	private void broadcastError(final String fromUri, final String message) {
		final Intent intent = broadcast(BROADCAST_ERROR, fromUri);
		if (message != null) {
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		}
		sendBroadcast(intent);
	}
}
