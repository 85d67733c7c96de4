/*
 * When run, ends the pending info lookup on outer and removes dialog 3. It then shows dialog 2
 * with only item's own title and description, the tag fields emptied and the scroll reset.
 */
package com.prileZa.BestNewRingtones;

final class AssetErrorRunnable implements Runnable {
	final Audio537566 outer;
	final AudioItem item;

	AssetErrorRunnable(Audio537566 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.infoItem = null;
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
