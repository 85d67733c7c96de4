/*
 * The constant names are what PodcastPreferences stores, so renaming one makes stored choices read
 * back as STREAM.
 */
package com.prileZa.BestNewRingtones;

/**
 * How the user wants tracks played (PodcastPreferences): streamed, or downloaded first.
 */
public enum StreamType {
	STREAM, DOWNLOAD
}
