/*
 * The cancel contract shared by download and playlist jobs.
 */
package com.prileZa.BestNewRingtones;

/**
 * A token that a long-running job polls, so another thread can ask it to stop.
 */
public interface Cancellable {
	void cancel();

	boolean isCancelled();
}
