/*
 * Handles each request on the IntentService's worker thread, one at a time. onHandleIntent picks a
 * path by Android version: from 10 on, store inserts a media-store row and streams the track into
 * it; below 10, copyTrack writes a file into public storage and register inserts a row pointing at
 * that file. Both paths share fileName, directory, openTrack, copy and values. The resulting
 * content uri becomes the type's default sound, and the outcome goes out as a local broadcast, so
 * only receivers inside this app hear it.
 */
package com.prileZa.BestNewRingtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. Started with AUDIO_ITEM (the
 * AudioItem), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (a RingtoneManager
 * TYPE_ constant), it copies the track into the shared folder for that type, registers the copy
 * with the media store (from Android 10 on, the media store writes the copy itself), makes it the
 * default of the type and broadcasts RINGTONE_SET; on any failure it broadcasts ERROR with the
 * message in extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.prileZa.BestNewRingtones.SetRingtoneService.ERROR";
	/**
	 * The error message key has a different prefix from the other extras, so receivers must read
	 * it through this constant.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.prileZa.BestNewRingtones.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			// With no type extra, TYPE_RINGTONE is used; any other int falls through directory()
			// to the ringtones folder and sets all three IS_ flags in values to false.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			// VERSION_CODES.Q is Android 10 (API 29); on that path the app never writes to the
			// file system directly.
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? store(item, folder, type)
					: register(copyTrack(item, folder, type), item, type);
			// From Android 6 on, this call needs the WRITE_SETTINGS permission; without it the
			// SecurityException is caught below and reported like any other failure.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(RINGTONE_SET);
		} catch (Exception e) {
			result = new Intent(ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_error, e.getMessage()));
		}
		// Sent exactly once per intent, whichever branch ran.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The track's own file name; a track with none, or a live stream, can't be a sound. */
	private String fileName(AudioItem item) throws IOException {
		if (item == null)
			throw new IOException(getString(R.string.set_ringtone_no_track));
		String name = Uri.parse(item.uri).getLastPathSegment();
		// A live stream is rejected even when its uri ends in a name, because copy would read
		// until the stream ended.
		if (name == null || name.length() == 0 || item.type == AudioItem.Type.LIVE_STREAM)
			throw new IOException(getString(R.string.set_ringtone_no_file, item.uri));
		return name;
	}

	/** The shared storage folder of the type. */
	private static String directory(int type) {
		// Any type other than notification or alarm, TYPE_ALL included, goes to the ringtones
		// folder.
		return type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
	}

	/** Copies the track into the shared storage folder of the type, under its own file name. */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		String name = fileName(item);
		File dir = Environment.getExternalStoragePublicDirectory(directory(type));
		// A failed mkdirs is an error only when the folder still does not exist.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException(getString(R.string.set_ringtone_no_folder, dir.getPath()));
		// A file of the same name already there is overwritten, so setting the same track twice
		// reuses one file.
		File file = new File(dir, name);
		copy(openTrack(item, folder), new FileOutputStream(file));
		return file;
	}

	/** Opens the track: an asset of the folder, a file or a url. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		// An ASSET uri is a path inside the assets, a FILE uri is passed to FileInputStream as a
		// plain path, and anything else is opened as a URL.
		if (item.type == AudioItem.Type.ASSET)
			// As in the screens: folder "tones" and uri "a.mp3" give the asset "tones/a.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		if (item.type == AudioItem.Type.FILE)
			return new FileInputStream(item.uri);
		// URL.openStream uses the url's protocol handler; a malformed url throws
		// MalformedURLException, which is an IOException.
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// try-with-resources closes out before in, and closes both even when a read or a write
		// throws.
		try (InputStream input = in; OutputStream output = out) {
			byte[] buffer = new byte[8192];
			int count;
			// Only count bytes of each read are written, because the last read usually fills only
			// part of the 8192-byte buffer.
			while ((count = input.read(buffer)) != -1)
				output.write(buffer, 0, count);
		}
	}

	/**
	 * From Android 10 on (scoped storage): enters the track in the media store as a sound of the
	 * type, in the shared folder of the type, and writes its bytes through the store.
	 */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		String name = fileName(item);
		// The track is opened before the insert, so an unreadable track fails without leaving a
		// row in the store.
		InputStream in = openTrack(item, folder);
		ContentValues values = values(name, item, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// The trailing slash marks a folder: DIRECTORY_RINGTONES, "Ringtones", gives "Ringtones/".
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type) + "/");
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			// Closed here because copy, which otherwise closes the stream, is never reached on
			// this branch.
			in.close();
			throw new IOException(getString(R.string.set_ringtone_not_registered, name));
		}
		copy(in, resolver.openOutputStream(uri));
		return uri;
	}

	/** Enters the copy in the media store as a sound of the type; a former entry of it goes. */
	private Uri register(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = values(file.getName(), item, type);
		// DATA, the absolute path, ties the row to the copied file; the delete below uses it to
		// find an earlier row.
		values.put(MediaStore.MediaColumns.DATA, path);
		// The size is read from the finished file, since register runs only after copyTrack has
		// returned.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		ContentResolver resolver = getContentResolver();
		// The copy lies in shared storage, whose tracks the external volume lists.
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Removes a row left by an earlier setting of the same file, so each path has one row;
		// deleting nothing is fine.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = resolver.insert(contentUri, values);
		if (uri == null)
			throw new IOException(getString(R.string.set_ringtone_not_registered, file.getName()));
		return uri;
	}

	/** The media store's columns of the track named so, as a sound of the type. */
	private static ContentValues values(String name, AudioItem item, int type) {
		// Uri.encode escapes spaces and other characters getFileExtensionFromUrl rejects: "my
		// song.mp3" becomes "my%20song.mp3" and still gives "mp3".
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name));
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		// An empty title falls back to the file name, so the store never lists a blank sound.
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		if (item.artist.length() > 0)
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// For the three known types exactly one IS_ flag is true; IS_MUSIC false keeps the sound
		// from being listed as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}
}
