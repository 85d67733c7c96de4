package com.prileZa.BestNewRingtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * with the media store, makes it the default of the type and broadcasts RINGTONE_SET; on any
 * failure it broadcasts ERROR with the message in extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.prileZa.BestNewRingtones.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.prileZa.BestNewRingtones.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			File file = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			Uri uri = register(file, item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(RINGTONE_SET);
		} catch (Exception e) {
			result = new Intent(ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_error, e.getMessage()));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track into the shared storage folder of the type, under its own file name. */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		if (item == null)
			throw new IOException(getString(R.string.set_ringtone_no_track));
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0 || item.type == AudioItem.Type.LIVE_STREAM)
			throw new IOException(getString(R.string.set_ringtone_no_file, item.uri));
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException(getString(R.string.set_ringtone_no_folder, dir.getPath()));
		File file = new File(dir, name);
		InputStream in;
		if (item.type == AudioItem.Type.ASSET)
			// As in the screens: folder "tones" and uri "a.mp3" give the asset "tones/a.mp3".
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		else if (item.type == AudioItem.Type.FILE)
			in = new FileInputStream(item.uri);
		else
			in = new URL(item.uri).openStream();
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		return file;
	}

	/** Enters the copy in the media store as a sound of the type; a former entry of it goes. */
	private Uri register(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		if (item.artist.length() > 0)
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		// The copy lies in shared storage, whose tracks the external volume lists.
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = resolver.insert(contentUri, values);
		if (uri == null)
			throw new IOException(getString(R.string.set_ringtone_not_registered, file.getName()));
		return uri;
	}
}
