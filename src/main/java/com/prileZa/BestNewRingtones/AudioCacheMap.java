/*
 * Keeps one record per track uri in insertion order, plus cachedOrder, the cached uris from oldest
 * to newest, which drives eviction. Setters create a record on first use; readers never do, and
 * answer defaults for unknown or null keys. load and save move the records through a JSON file of
 * the form {"items":[{key, cached, path, status, progress}]}. save writes the keys so that a later
 * load rebuilds cachedOrder.
 */
package com.prileZa.BestNewRingtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records, one CacheItem per track uri, saved to and loaded from a JSON file in
 * the app's files directory. Every method is synchronized: the loader, saver and updater use
 * maps on their worker threads while the service uses them on the main thread.
 */
public class AudioCacheMap {
	/** Tells that a cached file was given up to make room, and whether its file was deleted. */
	public interface EvictionListener {
		void onEvicted(String key, String filename, boolean deleted);
	}

	/** The map of no file; the service never writes into it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Where downloads go; AudioCacheService sets it in onCreate. */
	static String directory;

	/**
	 * Eviction rule: at most maxCachedFiles items are cached at once; caching one more deletes the
	 * file of the item cached longest ago (other than the one being cached) and clears its flag.
	 */
	static int maxCachedFiles = 50;

	public EvictionListener evictionListener;
	public AudioCacheControl.StatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * The keys whose records are cached, oldest first. setCached, load and mergeFrom update it
	 * together with the flags, and index 0 is the next to evict.
	 */
	private final List<String> cachedOrder = new ArrayList<>();

	public AudioCacheMap(EvictionListener evictionListener) {
		this.evictionListener = evictionListener;
	}

	/**
	 * Creates the record on first use, so every setter works on a key never seen before; callers
	 * hold the lock.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasEntry(String key) {
		return key != null && items.containsKey(key);
	}

	/** A copy of the record, or an empty one for an unknown key. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// A copy, so a caller can change or keep it without touching the map or racing other
		// threads.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized boolean isCachedFile(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.cached;
	}

	public synchronized String getPath(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.path : "";
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public synchronized void setPath(String key, String path) {
		if (key != null)
			entry(key).path = path != null ? path : "";
	}

	public synchronized void setProgress(String key, int progress) {
		if (key != null)
			entry(key).progress = progress;
	}

	/** The listener hears of a status only when it changes. */
	public void setStatus(String key, CacheItem.Status status) {
		AudioCacheControl.StatusListener listener;
		synchronized (this) {
			// The check and the set happen under the lock, but the listener is called after
			// leaving it, so listener code never runs while holding this map's monitor.
			if (key == null || status == null || entry(key).status == status)
				return;
			entry(key).status = status;
			listener = statusListener;
		}
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	public void setCached(String key, boolean cached) {
		String evictedKey = null;
		String evictedPath = null;
		synchronized (this) {
			if (key == null)
				return;
			entry(key).cached = cached;
			// Removing first means caching a key again moves it to the newest end, and uncaching
			// drops it from the eviction order.
			cachedOrder.remove(key);
			if (cached) {
				cachedOrder.add(key);
				// Example with maxCachedFiles 50: the 51st cached key is appended, the order then
				// holds 51, and index 0, the oldest, is evicted. The key just added sits at the
				// end, so with a limit of at least 1 it is not the one chosen.
				if (cachedOrder.size() > maxCachedFiles) {
					evictedKey = cachedOrder.remove(0);
					CacheItem evicted = items.get(evictedKey);
					evicted.cached = false;
					evictedPath = evicted.path;
				}
			}
		}
		if (evictedKey != null) {
			// The file is removed outside the lock. A path with no file counts as deleted, so the
			// listener's flag is false only when a delete failed.
			boolean deleted = !new File(evictedPath).exists() || new File(evictedPath).delete();
			if (evictionListener != null)
				evictionListener.onEvicted(evictedKey, evictedPath, deleted);
		}
	}

	/** Takes the other map's records for the keys this one lacks or holds uncached. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this)
			return;
		// Both locks are held only while copying. Records are copied so the two maps never share a
		// CacheItem.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		List<String> order;
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet())
				copies.put(e.getKey(), e.getValue().copy());
			order = new ArrayList<>(other.cachedOrder);
		}
		for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
			CacheItem mine = items.get(e.getKey());
			// A key this map lacks takes the other's record, and an uncached record here is
			// replaced by a cached one. A cached record here is kept either way.
			if (mine == null || (!mine.cached && e.getValue().cached))
				items.put(e.getKey(), e.getValue());
		}
		// Keys join cachedOrder in the other map's age order, after this map's own cached keys.
		for (String key : order)
			if (items.get(key).cached && !cachedOrder.contains(key))
				cachedOrder.add(key);
	}

	public String cacheDirectory() {
		return directory;
	}

	/**
	 * A file name of the cache directory for the key: the hex hash of the uri, then the last part
	 * of its path with anything but letters, digits, dot, dash and underscore made '_'.
	 */
	public String getTempPath(String key) {
		String name = key;
		int slash = name.lastIndexOf('/');
		if (slash >= 0)
			name = name.substring(slash + 1);
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Replaces the records with those of the file. A cancel stops the read and leaves the map as
	 * far as it got. Throws FileNotFoundException for a missing file and IOException for one that
	 * is not a cache file.
	 */
	public void load(Context context, String filename, Cancellable cancel) throws IOException {
		// The directory defaults here too, so load works before AudioCacheService has set it.
		if (directory == null)
			directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
		byte[] data;
		try (InputStream in = context.openFileInput(filename)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			data = out.toByteArray();
		}
		try {
			JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
			synchronized (this) {
				// The old records are dropped only after the file has parsed as JSON, so a file
				// that is not JSON leaves the map untouched.
				items.clear();
				cachedOrder.clear();
				for (int i = 0; i < array.length() && !cancel.isCancelled(); i++) {
					JSONObject o = array.getJSONObject(i);
					CacheItem item = entry(o.getString("key"));
					item.cached = o.optBoolean("cached");
					item.path = o.optString("path");
					// An unknown status name throws IllegalArgumentException, which becomes the
					// IOException below; a missing status reads as NONE.
					item.status = CacheItem.Status.valueOf(o.optString("status", "NONE"));
					item.progress = o.optInt("progress");
					// The file lists cached keys oldest first, so appending them in file order
					// rebuilds the eviction order.
					if (item.cached)
						cachedOrder.add(o.getString("key"));
				}
			}
		} catch (JSONException | IllegalArgumentException ex) {
			throw new IOException("Not an audio cache file: " + filename, ex);
		}
	}

	/**
	 * Writes the records to the file, through a temporary file so a cancelled or failed save
	 * leaves the old file whole. Returns false when cancelled.
	 */
	public boolean save(Context context, String filename, Cancellable cancel) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				// The JSON is built under the lock, but the file is written after it, so other
				// threads do not wait on the disk.
				for (Iterator<String> it = keysInSaveOrder().iterator(); it.hasNext() && !cancel.isCancelled(); ) {
					String key = it.next();
					CacheItem item = items.get(key);
					array.put(new JSONObject().put("key", key).put("cached", item.cached)
							.put("path", item.path).put("status", item.status.name())
							.put("progress", item.progress));
				}
			}
			if (cancel.isCancelled())
				return false;
			File file = context.getFileStreamPath(filename);
			File temp = new File(file.getPath() + ".tmp");
			try (OutputStream out = new FileOutputStream(temp)) {
				out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
			}
			// Renaming over the old file is the last step, so the file is either the old one or
			// the whole new one.
			if (!temp.renameTo(file))
				throw new IOException("Unable to write " + file);
			return true;
		} catch (JSONException ex) {
			throw new IOException(ex);
		}
	}

	/** Uncached keys, then the cached ones oldest first, so a load rebuilds the eviction order. */
	private List<String> keysInSaveOrder() {
		List<String> keys = new ArrayList<>();
		for (String key : items.keySet())
			if (!items.get(key).cached)
				keys.add(key);
		// Uncached keys come first, in insertion order, then cached keys from cachedOrder. Called
		// only from save, under the lock.
		keys.addAll(cachedOrder);
		return keys;
	}
}
