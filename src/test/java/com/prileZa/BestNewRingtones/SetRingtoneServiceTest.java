package com.prileZa.BestNewRingtones;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	final Context app = RuntimeEnvironment.getApplication();
	final List<Intent> received = new ArrayList<>();
	MediaProvider media;

	/** The media store: keeps the rows it is given and answers each insert with a new uri. */
	public static class MediaProvider extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();
		Uri last;

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return last = ContentUris.withAppendedId(uri, rows.size());
		}

		public int delete(Uri uri, String where, String[] args) {
			return rows.removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) ? 1 : 0;
		}

		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	Intent set(String uri, int type) throws Exception {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Beep", "", AudioItem.Type.ASSET))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio537563")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent).create();
		service.startCommand(0, 1);
		for (int i = 0; i < 200 && received.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, received.size());
		return received.remove(0);
	}

	@Test
	public void eachTypeBecomesTheDefault() throws Exception {
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		byte[] tone = Files.readAllBytes(new File("src/main/assets/Audio537563/classic_bell.ogg").toPath());
		for (int i = 0; i < 3; i++) {
			assertEquals(SetRingtoneService.RINGTONE_SET, set("classic_bell.ogg", types[i]).getAction());
			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "classic_bell.ogg");
			assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
			ContentValues values = media.rows.get(media.rows.size() - 1);
			assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			for (int j = 0; j < 3; j++)
				assertEquals(i == j, values.getAsBoolean(flags[j]));
			assertEquals(media.last, getActualDefaultRingtoneUri(app, types[i]));
		}
	}

	@Test
	public void unreadableTrackSendsError() throws Exception {
		Intent result = set("missing.ogg", TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, result.getAction());
		assertTrue(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.ogg"));
		assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
	}
}
