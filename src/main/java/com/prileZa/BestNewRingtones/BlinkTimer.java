/*
 * Runs a caller's action every INTERVAL_MILLIS on the main looper by letting one Runnable repost
 * itself after each run; start and stop add or remove that single pending post.
 */
package com.prileZa.BestNewRingtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start() until stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				// Reposting after the action keeps the chain going; the first run comes one
				// interval after start, not at once.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts blinking, or starts over when already blinking. */
	public void start() {
		// Without this removal a second start would leave two chains running, and the action would
		// fire twice per interval.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
