/*
 * A plain mutable record of one cached track; copy gives a separate snapshot with the same four
 * fields.
 */
package com.prileZa.BestNewRingtones;

/**
 * What the audio cache knows of one track, keyed by its uri: whether a local copy is cached,
 * where it is, and the track's download or playback status.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	/**
	 * Starts empty rather than null, so a fresh item has a path that needs no null check.
	 */
	public String path = "";
	public Status status = Status.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * A field-by-field copy, so changing the copy leaves this item as it was.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.path = path;
		item.status = status;
		item.progress = progress;
		return item;
	}
}
