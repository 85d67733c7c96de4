/*
 * Holds either the numbers and song title of a stream's statistics line or a track's tags, filled
 * in by parse or fromTags; fields left unset stay 0 or "". The screens tell a real result from the
 * shared empty() instance by identity.
 */
package com.prileZa.BestNewRingtones;

import android.text.Html;

/**
 * What a track info lookup found: for a live stream the line of the server's statistics page
 * "7.html" (currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle),
 * for a bundled track or a track URL its tags (title, artist, album, year).
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int currentListeners;
	/** 1 when the stream's source is connected, 0 when it is not. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Package-private; code outside the package reads it through getSongTitle.
	 */
	String songTitle = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	/** The shared "nothing found" instance; the screens compare against it by identity. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a statistics page: the HTML tags around the line are dropped and entities decoded,
	 * the first six fields must be whole numbers, and the song title is the rest of the line
	 * (it may hold commas). Returns null when the page is not such a line.
	 */
	public static StreamMetadata parse(String page) {
		if (page == null)
			return null;
		// Html.fromHtml drops wrapping tags and decodes entities such as &amp;; the limit of 7
		// keeps any commas of the title in the last field: "5,1,9,100,7,128,Artist - A, B" gives
		// the title "Artist - A, B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// Fewer than seven fields, for example the single field of an empty page, is not a
		// statistics line.
		if (fields.length < 7)
			return null;
		StreamMetadata metadata = new StreamMetadata();
		try {
			// parseInt rejects decimals, blanks and values beyond the int range; any one of them
			// makes the whole page return null.
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}

	/** Tags read from a track; a missing tag is "". */
	static StreamMetadata fromTags(String title, String artist, String album, String year) {
		// The listener counts and bitrate stay 0, since tags carry none.
		StreamMetadata metadata = new StreamMetadata();
		metadata.songTitle = title != null ? title : "";
		metadata.artist = artist != null ? artist : "";
		metadata.album = album != null ? album : "";
		metadata.year = year != null ? year : "";
		return metadata;
	}
}
