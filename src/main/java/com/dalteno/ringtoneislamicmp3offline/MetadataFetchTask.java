/*
 * Fetches the 7.html page from the stream's host, strips its tags and parses the seven
 * comma-separated values into a TrackMetadata. doInBackground stores the url and an error code in
 * fields that onPostExecute reads to report a failure.
 */
package com.dalteno.ringtoneislamicmp3offline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's statistics from its 7.html page:
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
	static final int ERROR_IO = -1;
	static final int ERROR_PARSE = -3;

	public interface DownloadListener {
		void onResult(TrackMetadata m);

		default void onError(String url, int code) {
		}
	}

	private final DownloadListener listener;
	private String url;
	private int error;

	public MetadataFetchTask(final DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(final String... urls) {
		url = urls[0];
		final String body;
		try {
			body = download(url);
		} catch (IOException | IllegalArgumentException e) {
			error = ERROR_IO;
			return null;
		}
		// The split limit of 7 keeps commas inside the song title: "<body>3,1,10,100,5,128,A,
		// B</body>" gives songTitle "A, B".
		final String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			final TrackMetadata m = new TrackMetadata();
			m.currentListeners = Integer.parseInt(fields[0].trim());
			m.online = Integer.parseInt(fields[1].trim());
			m.peakListeners = Integer.parseInt(fields[2].trim());
			m.maxListeners = Integer.parseInt(fields[3].trim());
			m.uniqueListeners = Integer.parseInt(fields[4].trim());
			m.bitrate = Integer.parseInt(fields[5].trim());
			m.songTitle = fields[6].trim();
			return m;
		} catch (RuntimeException e) {
			error = ERROR_PARSE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final TrackMetadata m) {
		// On failure onError runs first, and onResult is still called, with TrackMetadata.empty().
		if (m == null) {
			listener.onError(url, error);
		}
		listener.onResult(m != null ? m : TrackMetadata.empty());
	}

	private static String download(final String streamUrl) throws IOException {
		final URL stream = new URL(streamUrl);
		final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		connection.setRequestProperty("User-Agent", "Mozilla");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try (InputStream in = connection.getInputStream()) {
			return new String(Streams.readAll(in), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
