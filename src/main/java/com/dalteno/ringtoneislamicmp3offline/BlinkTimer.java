package com.dalteno.ringtoneislamicmp3offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop().
 */
final class BlinkTimer {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public final void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkTimer(final Runnable task) {
		this.task = task;
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
