package com.Norderia.Fals.Full.Album;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped. start() may be called again
 * while running; the task keeps a single schedule.
 */
public class TextBlinker {

	private static final int INTERVAL = 500;

	public TextBlinker(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
}
