/*
 * Reads the user's StreamType from the default shared preferences, where it is stored under
 * KEY_STREAM_TYPE as the enum constant's name.
 */
package com.prileZa.BestNewRingtones;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, in the app's default shared preferences.
 */
public final class PodcastPreferences {
	static final String KEY_STREAM_TYPE = "stream_type";

	private PodcastPreferences() {
	}

	/** The stored StreamType; STREAM when none, or an unknown one, is stored. */
	public static StreamType getStreamType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
		try {
			// valueOf matches the exact constant name, so any stored string other than STREAM or
			// DOWNLOAD throws and lands in the fallback below.
			return StreamType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return StreamType.STREAM;
		}
	}
}
