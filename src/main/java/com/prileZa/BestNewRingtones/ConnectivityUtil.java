/*
 * Answers whether a network is up and whether it is unmetered, reading the system connectivity
 * service through a Context held in a static field.
 */
package com.prileZa.BestNewRingtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the audio cache. The calls take no Context: AudioCacheService hands over
 * the application's once, in its onCreate; before that there is no network as far as they know.
 */
public final class ConnectivityUtil {
	/**
	 * Null until it is set; while it is null, both checks return false.
	 */
	static Context context;

	private ConnectivityUtil() {
	}

	private static ConnectivityManager manager() {
		// No Context means no manager, which the callers treat as no network.
		return context != null
				? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
				: null;
	}

	/** A network is up. */
	public static boolean isConnected() {
		ConnectivityManager manager = manager();
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** Downloading is allowed now: a network is up and it is not metered. */
	public static boolean canDownload() {
		// isConnected short-circuits first, so manager() is reached only after it has proved
		// non-null.
		return isConnected() && !manager().isActiveNetworkMetered();
	}
}
