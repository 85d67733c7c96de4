/*
 * Immutable value. The constructors turn every null into "" and a null type into ASSET, so matches
 * and the parcel code never see a null field. Two items match on type and uri only; title and tags
 * play no part.
 */
package com.prileZa.BestNewRingtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET's uri is a file name inside the playlist's asset folder; a
 * FILE's is a path on the device; a URL's or a LIVE_STREAM's is a web address. The screens pass
 * items in intents and bundles, hence Parcelable.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET, FILE, URL, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** Only a finite track on a server can be copied into the audio cache. */
		public boolean isDownloadable() {
			return this == URL;
		}

		public boolean hasUrl() {
			return this == URL || this == LIVE_STREAM;
		}

		/**
		 * Reads a track_types entry: "asset", "file", "url" or "stream" in any case; anything
		 * else is an asset, the kind every bundled track is.
		 */
		public static Type fromName(String name) {
			// Example: " URL " trims and lowercases to "url" and gives URL. "stream" and
			// "live_stream" both give LIVE_STREAM, and null or "mp3" give ASSET.
			if (name != null)
				switch (name.trim().toLowerCase(java.util.Locale.ROOT)) {
					case "file": return FILE;
					case "url": return URL;
					case "stream": case "live_stream": return LIVE_STREAM;
					default: break;
				}
			return ASSET;
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final Type type;

	public AudioItem(String uri, String title, String description, String album, String artist,
			String year, Type type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.album = album != null ? album : "";
		this.artist = artist != null ? artist : "";
		this.year = year != null ? year : "";
		this.type = type != null ? type : Type.ASSET;
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this(uri, title, description, "", "", "", type);
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.ASSET);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean hasUrl() {
		return type.hasUrl();
	}

	public boolean isDownloadable() {
		return type.isDownloadable();
	}

	/** The same track: the same source at the same uri. */
	public boolean matches(AudioItem item) {
		// An ASSET and a FILE with the same uri do not match, since the uri names a different
		// place for each.
		return item != null && type == item.type && uri.equals(item.uri);
	}

	/** matches, where two nulls are the same too. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Lets callers compare a possibly null current track without a null check.
		return a == null ? b == null : a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in CREATOR; type travels by its enum name.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Type.valueOf needs the exact name writeToParcel wrote; the constructor replaces any
			// null string with "".
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
