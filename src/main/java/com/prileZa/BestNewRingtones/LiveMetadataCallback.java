package com.prileZa.BestNewRingtones;

/**
 * Bound to one item. It hands the resolved stream on with that item.
 */
final class Audio537566$16 implements StreamResolver.Listener {
	final Audio537566 outer;
	final AudioItem val$item;

	Audio537566$16(Audio537566 outer, AudioItem item) {
		this.outer = outer;
		this.val$item = item;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message. Other error codes are ignored.
		if ((code == -3) || (code == -1))
			this.outer.errorMessage = message;
	}

	@Override
	public final void onResolved(ResolvedStream stream) {
		Audio537566.access$3300(this.outer, this.val$item, stream);
	}
}
