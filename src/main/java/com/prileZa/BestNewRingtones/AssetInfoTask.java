/*
 * In the background, points a MediaMetadataRetriever at the descriptor's byte range and reads four
 * tags through readTags. The retriever is always freed and the descriptor closed, whether or not
 * the read worked.
 */
package com.prileZa.BestNewRingtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (title, artist, album, year) of a bundled track, given the
 * AssetFileDescriptor of the track inside the playlist's asset folder.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
		// A missing descriptor fails before any retriever is made, so nothing needs freeing.
		AssetFileDescriptor fd = params.length > 0 ? params[0] : null;
		if (fd == null)
			return fail("", ERROR_UNREADABLE);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the asset's bytes out of the larger file the descriptor
			// opens; the descriptor alone would start at the wrong place.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// String.valueOf turns a null message into the text "null".
			return fail(String.valueOf(e.getMessage()), ERROR_UNREADABLE);
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (java.io.IOException e) {
				// The tags are read; a failed close changes nothing.
			}
		}
	}

	static StreamMetadata readTags(MediaMetadataRetriever retriever) {
		return StreamMetadata.fromTags(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// release() declares IOException from API 29 on; there is nothing left to free.
		}
	}
}
