package com.dalteno.ringtoneislamicmp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end; shared by the playlist and cache files, the stream statistics page
 * and the ringtone copy.
 */
final class Streams {
	private Streams() {
	}

	/** All the bytes left in the stream; the caller closes it. */
	static byte[] readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
