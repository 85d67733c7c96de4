/*
 * Runs on the saver's worker and shares its cancel, reply and foreground handling; only
 * onHandleIntent differs.
 */
package com.prileZa.BestNewRingtones;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, for a
 * download that finished after AudioCacheService switched to another file. The map is taken from
 * memory when AudioCacheService still holds it, else read from the file (none yet: a new one),
 * then saved. Answers SAVED, CANCELLED or ERROR with the request's extras, KEY and PATH among them.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.prileZa.BestNewRingtones.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.prileZa.BestNewRingtones.extra.KEY");
		String path = intent.getStringExtra("com.prileZa.BestNewRingtones.extra.PATH");
		// An empty path is accepted; the file name and key must be present and non-empty.
		if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null) {
			reply(intent, "ERROR");
			return;
		}
		cancelToken = new CancelSignal();
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				try {
					// Loading into a new map leaves the service's maps alone. A file that is not a
					// cache file throws an IOException and ends in ERROR.
					map.load(this, filename, cancelToken);
				} catch (FileNotFoundException ex) {
					// A file not written yet starts empty.
				}
			}
			// setCached may evict this map's oldest cached file to stay within maxCachedFiles.
			map.setPath(key, path);
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// A cancel during load leaves a partial map, so checking first keeps it from being
			// saved over the full file.
			reply(intent, !cancelToken.isCancelled() && map.save(this, filename, cancelToken) ? "SAVED" : "CANCELLED");
		} catch (IOException ex) {
			ex.printStackTrace();
			reply(intent, "ERROR");
		}
	}
}
