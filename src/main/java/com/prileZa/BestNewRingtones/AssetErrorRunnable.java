package com.prileZa.BestNewRingtones;

final class Audio537566$18 implements Runnable {
	final Audio537566 outer;
	final AudioItem val$item;

	Audio537566$18(Audio537566 outer, AudioItem item) {
		this.outer = outer;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio537566.access$5300(this.outer);
		Audio537566.access$5500(this.outer);
		this.outer.title = this.val$item.title;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.year = "";
		this.outer.shoutcast = "";
		this.outer.description = this.val$item.description;
		Audio537566.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
