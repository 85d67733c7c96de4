/*
 * Starts SetRingtoneService on a bundled asset and collects the local broadcast it answers with.
 * set() builds the start intent, runs onCreate and onStartCommand, then waits for exactly one
 * RINGTONE_SET or ERROR broadcast. The tests then check either the stored alarm tone, its bytes
 * and flags, or the error message and the unchanged default.
 */
package com.prileZa.BestNewRingtones;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main looper. set() expects one entry and removes it, so the
	 * next call starts empty.
	 */
	final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager is a process-wide singleton: a new one per test drops earlier tests' receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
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
		// Polls up to 200 × 20 ms, about 4 s, for the service's background work. Each pass idles
		// the main looper so posted broadcasts are delivered.
		for (int i = 0; i < 200 && received.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one broadcast is expected. A second one, such as both success and error, fails
		// here.
		assertEquals(1, received.size());
		return received.remove(0);
	}

	@Test
	public void bundledTrackBecomesTheAlarmSound() throws Exception {
		assertEquals(SetRingtoneService.RINGTONE_SET, set("classic_bell.ogg", TYPE_ALARM).getAction());
		Uri uri = getActualDefaultRingtoneUri(app, TYPE_ALARM);
		// The stored ringtone must be a byte-for-byte copy of the asset under the Audio537563
		// folder that set() passes in.
		byte[] tone = Files.readAllBytes(new File("src/main/assets/Audio537563/classic_bell.ogg").toPath());
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(tone, in.readAllBytes());
		}
		try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.AudioColumns.IS_ALARM,
				MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The new row is flagged as an alarm only, because the type was TYPE_ALARM.
			assertEquals(1, row.getInt(0));
			assertEquals(0, row.getInt(1));
		}
	}

	@Test
	public void unreadableTrackSendsError() throws Exception {
		Intent result = set("missing.ogg", TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, result.getAction());
		assertTrue(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.ogg"));
		// A failed copy leaves the default alarm unset.
		assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
	}
}
