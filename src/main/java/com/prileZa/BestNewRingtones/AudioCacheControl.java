/*
 * Per-track cache operations keyed by the track's uri, with StatusListener told of status changes;
 * callers use them without seeing how records are stored.
 */
package com.prileZa.BestNewRingtones;

/**
 * What a client of the audio cache may ask and set for a track, by its uri.
 */
public interface AudioCacheControl {
	/** Told of every change of a track's status. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	boolean hasItem(String key);

	boolean isCached(String key);

	String getPath(String key);

	void setCachedFlag(String key, boolean cached);

	void setProgress(String key, int progress);
}
