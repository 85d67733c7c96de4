/*
 * Opens the url with MediaMetadataRetriever on the worker thread, reads its tags through
 * AssetInfoTask.readTags, and releases the retriever on every path. Any failure is reported as
 * ERROR_UNREADABLE.
 */
package com.prileZa.BestNewRingtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a track given by its URL (or path on the
 * device).
 */
public class UrlInfoTask extends TrackInfoTask<String> {
	public UrlInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		String url = params.length > 0 ? params[0] : null;
		// An empty or missing url fails with an empty response before a retriever is created.
		if (url == null || url.length() == 0)
			return fail("", ERROR_UNREADABLE);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource reports a source it can't open with IllegalArgumentException or
			// another RuntimeException, both caught below.
			retriever.setDataSource(url, new HashMap<String, String>());
			return AssetInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return fail(String.valueOf(e.getMessage()), ERROR_UNREADABLE);
		} finally {
			AssetInfoTask.release(retriever);
		}
	}
}
