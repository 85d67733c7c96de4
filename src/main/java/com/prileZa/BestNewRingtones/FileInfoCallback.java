package com.prileZa.BestNewRingtones;

final class Audio537566$17 implements TrackInfoListener {
	final Audio537566 outer;
	final AudioItem val$item;

	Audio537566$17(Audio537566 outer, AudioItem item) {
		this.outer = outer;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
		// item.
		this.outer.removeDialog(3);
		Audio537566.access$5300(this.outer);
		this.outer.title = this.val$item.title;
		// A null result clears artist, album and year. Shoutcast is cleared in both branches.
		if (info != null) {
			this.outer.artist = info.artist;
			this.outer.album = info.album;
			this.outer.year = info.year;
			this.outer.shoutcast = "";
		} else {
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.year = "";
			this.outer.shoutcast = "";
		}
		this.outer.description = this.val$item.description;
		Audio537566.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio537566.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
