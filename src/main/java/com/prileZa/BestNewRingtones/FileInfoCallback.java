/*
 * Receives a track-info lookup for one item, copies the result and the item's own title and
 * description into the screen's track fields, and then shows dialog 2; a failure takes the same
 * path with no result.
 */
package com.prileZa.BestNewRingtones;

final class FileInfoCallback implements TrackInfoTask.Callback {
	final Audio537566 outer;
	final AudioItem item;

	FileInfoCallback(Audio537566 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(StreamMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
		// item.
		this.outer.removeDialog(3);
		// The finished task is dropped from the screen.
		this.outer.infoTask = null;
		this.outer.trackTitle = this.item.title;
		// A null result clears artist, album and year. Shoutcast is cleared in both branches.
		if (info != null) {
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackYear = info.year;
			this.outer.trackShoutcast = "";
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
			this.outer.trackShoutcast = "";
		}
		this.outer.trackDescription = this.item.description;
		// A new track's info opens scrolled to the top.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.infoItem = null;
		// Every field is set before this call, so dialog 2 is built from the new values.
		this.outer.showDialog(2);
	}

	@Override
	public final void onTrackInfoFailed(String response, int code) {
		// A failed lookup shows what the item itself holds, as a null result does.
		onTrackInfoLoaded(null);
	}
}
