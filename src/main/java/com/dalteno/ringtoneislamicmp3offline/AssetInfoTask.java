/*
 * Reads artist, album and year of one asset on a background thread through MediaMetadataRetriever,
 * then hands the TrackInfo to the callback on the main thread. A failure delivers null.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads artist, album and year from an audio file in the assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only files[0] is read. Its offset and length select the asset's bytes within the
			// shared descriptor.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return read(retriever);
		} catch (RuntimeException e) {
			// A RuntimeException, for example setDataSource rejecting the data, becomes a null
			// result for the callback.
			return null;
		} finally {
			// Runs on both paths: the retriever is released and the descriptor is closed, and
			// errors from either are swallowed.
			release(retriever);
			try {
				files[0].close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		callback.onTrackInfo(info);
	}

	static TrackInfo read(final MediaMetadataRetriever retriever) {
		final TrackInfo info = new TrackInfo();
		// extractMetadata returns null for a key the file lacks, so any of the three fields can be
		// null.
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(final MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
		}
	}
}
