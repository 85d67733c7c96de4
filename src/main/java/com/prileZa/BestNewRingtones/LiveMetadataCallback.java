/*
 * Routes a stream lookup's outcome back to the screen for one item, and every outcome ends in
 * showTrackInfo.
 */
package com.prileZa.BestNewRingtones;

/**
 * Bound to one item. It hands the resolved stream on with that item.
 */
final class LiveMetadataCallback implements TrackInfoTask.Callback {
	final Audio537566 outer;
	final AudioItem item;

	LiveMetadataCallback(Audio537566 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoFailed(String message, int code) {
		// Only an HTTP status or a bad response keeps the message. The item's own info is shown
		// either way.
		if ((code == TrackInfoTask.ERROR_HTTP_STATUS) || (code == TrackInfoTask.ERROR_BAD_RESPONSE))
			this.outer.lastBadUrl = message;
		// Any other failure code drops the message; StreamMetadata.empty() is passed rather than
		// null.
		this.outer.showTrackInfo(this.item, StreamMetadata.empty());
	}

	@Override
	public final void onTrackInfoLoaded(StreamMetadata stream) {
		this.outer.showTrackInfo(this.item, stream);
	}
}
