/*
 * Hands out increasing int codes from one atomic counter seeded with the current time in seconds.
 */
package com.prileZa.BestNewRingtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The system keeps PendingIntents past the process, so the
 * count starts from the clock: codes of an earlier run are not handed out again soon.
 */
public final class IdGenerator {
	private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private IdGenerator() {
	}

	public static int nextId() {
		// Atomic, so two threads never get the same code. Example: a run started at second S that
		// issued 100 codes used S to S+99; a restart 30 seconds later begins at S+30 and repeats
		// 70 of them.
		return next.getAndIncrement();
	}
}
