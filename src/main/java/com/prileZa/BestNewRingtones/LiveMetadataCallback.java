package com.prileZa.BestNewRingtones;

/**
 * Bound to one item. It hands the resolved stream on with that item.
 */
final class LiveMetadataCallback implements TrackInfoTask.Callback {
	final Audio537566 outer;
	final AudioItem val$item;

	LiveMetadataCallback(Audio537566 outer, AudioItem item) {
		this.outer = outer;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoFailed(String message, int code) {
		// Only codes -3 and -1 keep the message. The item's own info is shown either way.
		if ((code == -3) || (code == -1))
			this.outer.lastBadUrl = message;
		this.outer.showTrackInfo(this.val$item, StreamMetadata.empty());
	}

	@Override
	public final void onTrackInfoLoaded(StreamMetadata stream) {
		this.outer.showTrackInfo(this.val$item, stream);
	}
}
