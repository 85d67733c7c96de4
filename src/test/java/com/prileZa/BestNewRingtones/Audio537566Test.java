/*
 * Robolectric tests that drive the Audio537566 screen as a user would, with the app's services
 * behind it. A single HttpServer context answers every path under base. /7.html returns `page` and
 * counts each request in statsAsked; /slow.ogg is held until its latch opens; every other path
 * returns a short track body. ShadowMediaMetadataRetriever gets tag data for chosen sources, so
 * the info dialog can show artist, album and year. Playlists reach the screen through the playlist
 * manager's shared-playlist setter plus a PLAYLIST_LOADED broadcast. tearDown frees the held
 * handler, ends the screen and destroys every service the host started before stopping the server.
 */
package com.prileZa.BestNewRingtones;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** The jobs of the Audio537566 screen, driven as a user drives it, with the app's services behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio537566Test extends ScreenTestBase<Audio537566> {
	HttpServer server;
	/**
	 * page is the body for /7.html; a test must set it before any statistics request reaches the
	 * server.
	 */
	String base, page;
	/**
	 * Volatile because the server's handler thread increments it while the test thread reads it.
	 */
	volatile int statsAsked;
	/**
	 * Held until tearDown or the cache test counts it down; the /slow.ogg handler waits on it with
	 * no time limit.
	 */
	final CountDownLatch slow = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context at "/" catches every path, so any URL under base gets an answer instead of a
		// 404.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean stats = path.equals("/7.html");
			try {
				// /slow.ogg blocks with no timeout. If the thread is interrupted, the handler
				// returns without sending anything.
				if (path.equals("/slow.ogg"))
					slow.await();
			} catch (InterruptedException e) {
				return;
			}
			// The stats flag is taken before the wait, and the body is chosen by it: page for
			// /7.html, the track text for everything else.
			byte[] body = (stats ? page : "OggS tone").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// The count goes up only after the response is closed, so a request that fails part
			// way is not counted.
			if (stats)
				statsAsked++;
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new AppHost();
		open("Audio537566", null);
	}

	@After
	public void tearDown() {
		// The latch opens first so no handler is left blocked. The screen and the host's services
		// are then ended by hand so their work stops before the server goes away.
		slow.countDown();
		screen.pause().stop().destroy();
		for (Service service : host.services.values())
			service.onDestroy();
		server.stop(0);
	}

	/** The playlist manager hands the screen a loaded playlist: a live stream, two track URLs and a bundled track. */
	void load() throws Exception {
		// Titles follow positions: row 0 Radio (stream), row 1 Tone, row 2 Chime (the bundled
		// soft_chime.ogg), row 3 Slow.
		load(new Playlist.PlaylistExpander("Audio537566/loaded", "")
				.addTracks(new String[] { base + "/live", base + "/tone.ogg", "soft_chime.ogg", base + "/slow.ogg" },
						new String[] { "Radio", "Tone", "Chime", "Slow" }, null, new String[] { "stream", "url", "asset", "url" })
				.build());
	}

	void load(Playlist playlist) throws Exception {
		// This screen's manager takes the list through setSharedPlaylist; the broadcast action is
		// qualified with this screen's name.
		Audio537566_PlaylistManager.setSharedPlaylist(playlist);
		LocalBroadcastManager.getInstance(a).sendBroadcast(
				new Intent("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.pump();
	}

	String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A view that is not VISIBLE reads as "(gone)" instead of its leftover text, so several
		// fields can be joined into one string and compared.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(gone)";
	}

	/** Asks for track info on a row: the progress dialog, then the info dialog. */
	void trackInfo(int position) throws Exception {
		// Group 6 on the given row, then a wait until the info dialog replaces the progress dialog
		// as the latest one.
		context(6, position);
		host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	/**
	 * The retriever shadow returns these four tags only for a data source equal to the one built
	 * from source.
	 */
	static void tags(String source, String title) {
		DataSource data = DataSource.toDataSource(source);
		ShadowMediaMetadataRetriever.addMetadata(data, METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(data, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(data, METADATA_KEY_ALBUM, "Disc");
		ShadowMediaMetadataRetriever.addMetadata(data, METADATA_KEY_YEAR, "1999");
	}

	@Test
	@Config(qualifiers = "w320dp-h330dp")
	public void opensWithTheListAndIdleBarKeepsPlaceAndModesAndAutoPlays() throws Exception {
		assertEquals("[Alert Tones]\n   Soft Chime | Two mellow tones together.\n   Alarm Pulse | Four quick pulses.\n"
				+ "[player] No track | 0:00 | 0:00 | (Shuffle) | (Previous) | (Play) | (Next) | (Repeat)\n", AppHost.describe(a));
		((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(2);
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		screen.pause().stop().destroy();
		host = new AppHost();
		// A new host was made above, so the modes and playback seen here come from the reopened
		// screen, not from the old host's services. AutoPlayTrack 1 is the second row, Alarm
		// Pulse.
		open("Audio537566", new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
		// The repeat mode is read from the service itself here, not from the playlist.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		assertTrue(host.audio.isPlaying());
		// The scrolled place is kept: Alarm Pulse, marked as playing, is the first visible row.
		assertTrue(AppHost.describe(a).startsWith("[Alert Tones]\n > Alarm Pulse | Four quick pulses.\n   Falling Tone"));
	}

	@Test
	public void rowsAndControlsActOnTheService() throws Exception {
		row(1);
		// Playing row 1 swaps Play for Pause and shows the 1:30 length.
		assertTrue(AppHost.describe(a).endsWith("[player] Alarm Pulse | 0:00 | 1:30 | (Shuffle) | (Previous) | (Pause) | (Next) | (Repeat)\n"));
		pausePlayAndSeek();
		click(R.id.next);
		assertEquals("Falling Tone", host.audio.getNowPlayingText());
		click(R.id.prev);
		// After Prev, the bar's title shows the previous track again.
		assertEquals("Alarm Pulse", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatButtonsAndSubmenus() throws Exception {
		// The shared steps are told which repeat submenu item to pick and the mode it must
		// produce.
		shuffleAndRepeat(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
	}

	@Test
	public void trackInfoOfABundledTrackATrackUrlAndALiveStream() throws Exception {
		// Every data source opened from a file descriptor maps to "asset", so tags registered
		// under "asset" are found for any bundled track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		tags("asset", "Ignored");
		// The tag titles are never shown: the dialog keeps the row's own title and takes only
		// artist, album and year from the tags.
		tags(base + "/tone.ogg", "Ignored too");
		trackInfo(0);
		// Bundled row 0 shows Soft Chime with Band, Disc and 1999 from the tags, its own
		// description, and no statistics.
		assertEquals("Soft Chime|Band|Disc|1999|Two mellow tones together.|(gone)", dialogText(R.id.title_text) + "|"
				+ dialogText(R.id.artist_text) + "|" + dialogText(R.id.album_text) + "|" + dialogText(R.id.year_text) + "|"
				+ dialogText(R.id.description_text) + "|" + dialogText(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();
		load();
		trackInfo(1);
		// After the load, row 1 is the Tone URL; its tags are found by that URL.
		assertEquals("Tone|Band|1999", dialogText(R.id.title_text) + "|" + dialogText(R.id.artist_text) + "|" + dialogText(R.id.year_text));
		ShadowDialog.getLatestDialog().dismiss();
		// Set before row 0, the stream, asks for statistics.
		page = "<html><body>5,1,10,100,4,128,Song Title</body></html>";
		trackInfo(0);
		assertEquals("Radio\n\nSong Title", dialogText(R.id.title_text));
		assertEquals("Status: online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
		// A stream shows no artist, even though tags exist for other sources.
		assertEquals("(gone)", dialogText(R.id.artist_text));
		ShadowDialog.getLatestDialog().dismiss();
		// A page that is no statistics line shows the item's own info, is remembered, and the
		// stream is not asked again.
		page = "<html><body>Stream offline</body></html>";
		trackInfo(0);
		// The failed page is recorded on the screen, so the same stream is not asked again.
		assertNotNull(a.lastBadUrl);
		assertEquals("Radio|(gone)", dialogText(R.id.title_text) + "|" + dialogText(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();
		trackInfo(0);
		assertEquals("Radio|(gone)", dialogText(R.id.title_text) + "|" + dialogText(R.id.shoutcast_text));
		// Only two statistics requests reached the server, the good page and the bad one; the last
		// dialog was built without asking.
		assertEquals(2, statsAsked);
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmThroughThePrompts() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
		// A refused WRITE_SETTINGS op makes the first request go through the settings screen and
		// then the storage permission prompt.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
		context(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		// Request code 1 here is the code reported back to onRequestPermissionsResult below.
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PackageManager.PERMISSION_GRANTED.
		a.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		select(2, 1);
		select(3, 0);
		// Each pair is a RingtoneManager type and a row, in the order the services were started. 1
		// (TYPE_RINGTONE) is row 2 from the prompted request; 2 (TYPE_NOTIFICATION) is row 1 and 4
		// (TYPE_ALARM) is row 0 from the two select calls.
		int[][] expected = { { 1, 2 }, { 2, 1 }, { 4, 0 } };
		for (int[] sound : expected) {
			Intent set = shadowOf(a.getApplication()).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals(sound[0], set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
			assertEquals("Audio537566", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
			// The item's uri must match the bundled file-name array at the row's index, so rows
			// keep the array's order.
			assertEquals(a.getResources().getStringArray(R.array.Audio537566_track_files)[sound[1]],
					((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
		}
	}

	@Test
	public void shareATrackAndTheNowPlayingTrack() throws Exception {
		context(4, 1);
		// Sharing from a row names that row's track, even though nothing is playing.
		assertEquals("Listening to Alarm Pulse", shared());
		row(2);
		menu(R.id.share);
		// The menu's Share names the playing track, Falling Tone after row 2 was played.
		assertEquals("Listening to Falling Tone", shared());
	}

	@Test
	@Config(qualifiers = "w320dp-h330dp")
	public void stopGoToCurrentTrackAndRefresh() throws Exception {
		stopAndGoToCurrentTrack();
		File saved = new File(a.getFilesDir(), "Audio537566_playlist.json");
		// Refresh is offered in this screen's menu directly, without setting any fields first.
		menu(R.id.refresh);
		host.pumpUntil(saved::exists);
		// Once the saved file exists, the manager's stored status must read SAVED.
		assertEquals(LoadStatus.SAVED, Audio537566_PlaylistManager.readStatus(a));
		// The refreshed list still shows the bundled tracks.
		assertTrue(AppHost.describe(a).contains("Soft Chime"));
	}

	@Test
	public void refreshWithATrackInsertedKeepsThePlayingRow() throws Exception {
		String[] types = { "asset", "asset", "asset" };
		load(new Playlist.PlaylistExpander("Audio537566/loaded", "").addTracks(new String[] { "soft_chime.ogg", "alarm_pulse.ogg" },
				new String[] { "Chime", "Pulse" }, null, types).build());
		// Row 1, alarm_pulse.ogg, is playing before the longer list arrives.
		row(1);
		load(new Playlist.PlaylistExpander("Audio537566/loaded", "").addTracks(new String[] { "falling_tone.ogg", "soft_chime.ogg",
				"alarm_pulse.ogg" }, new String[] { "Falling", "Chime", "Pulse" }, null, types).build());
		// Inserting falling_tone.ogg first moves the playing file from index 1 to 2. The service
		// follows the file, and the row titled Pulse stays marked.
		assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
		assertEquals("alarm_pulse.ogg", host.audio.getCurrentItem().uri);
		assertTrue(AppHost.describe(a).contains(" > Pulse"));
	}

	@Test
	public void cacheActionsReachTheServices() throws Exception {
		load();
		String url = base + "/tone.ogg", held = base + "/slow.ogg";
		// Row 3 is the held /slow.ogg, so its download stays DOWNLOADING until the cancel arrives.
		context(12, 3);
		host.pumpUntil(() -> host.cache.getItem(held).status == CacheItem.Status.DOWNLOADING);
		context(13, 3);
		// Released only after the cancel was sent, so the cancel reaches the download before its
		// body can finish.
		slow.countDown();
		host.pumpUntil(() -> host.cache.getItem(held).status == CacheItem.Status.CANCELLED);
		context(12, 1);
		host.pumpUntil(() -> host.cache.isCached(url));
		// Bound again on a restart, the cache service is reconciled with the files on disk.
		new File(host.cache.getPath(url)).delete();
		// The cached file was deleted behind the service's back. A stop and restart, not a
		// recreate, must bind again and drop the record.
		screen.pause().stop().restart().resume();
		host.pumpUntil(() -> !host.cache.isCached(url));
		context(11, 1);
		host.pumpUntil(() -> host.audio.isPlaying());
		// Playing the uncached URL put it back into the cache before playback.
		assertTrue(host.cache.isCached(url));
		assertEquals("Tone", host.audio.getNowPlayingText());
		context(16, 1);
		assertTrue(host.audio.isPaused());
		context(18, 1);
		// Position 0 confirms a seek back to the start.
		assertEquals(0, host.audio.getCurrentPosition());
		context(17, 1);
		assertTrue(host.audio.isStopped());
		context(19, 1);
		// Removing it from the cache while stopped clears the record again.
		host.pumpUntil(() -> !host.cache.isCached(url));
		context(15, 2);
		// Row 2, the bundled Chime, plays under its positional title.
		assertEquals("Chime", host.audio.getNowPlayingText());
	}

	@Test
	public void recreationKeepsTheTrackInfoDialog() throws Exception {
		trackInfo(2);
		// After recreate the old screen instance is gone, so the new one is fetched from the
		// controller.
		screen.recreate();
		a = (Audio537566) screen.get();
		host.pump();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Falling Tone|A tone that falls in pitch.", dialogText(R.id.title_text) + "|" + dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		// No folder is known while the list loads: the track's own info shows.
		recreateWhileTrackInfoAndPlaylistLoad("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager", 1);
		// Title and description come from row 1's bundled strings, not from any folder data.
		assertEquals("Alarm Pulse|Four quick pulses.", dialogText(R.id.title_text) + "|" + dialogText(R.id.description_text));
	}
}
