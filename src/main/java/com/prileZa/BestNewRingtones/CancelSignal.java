/*
 * A one-way cancel flag that any thread may set and poll.
 */
package com.prileZa.BestNewRingtones;

/**
 * The plain Cancellable: a flag that, once set, stays set.
 */
public class CancelSignal implements Cancellable {
	/**
	 * Volatile, so a poll on a worker thread sees a cancel set on another thread without locking.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
