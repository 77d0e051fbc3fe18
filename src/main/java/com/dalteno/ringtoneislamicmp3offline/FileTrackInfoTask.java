/*
 * Reads track details from the audio file at paths[0] by handing a MediaMetadataRetriever to
 * AssetInfoTask.read; the callback gets the TrackInfo, or null when setting the source or reading
 * throws a RuntimeException.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year from an audio file by its path.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public FileTrackInfoTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final String... paths) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(paths[0]);
			return AssetInfoTask.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and on failure alike.
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
