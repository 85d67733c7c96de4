/*
 * Robolectric tests that drive the Audio537563 screen through its list, player bar, context menu,
 * options menu and dialogs. A local HttpServer on a loopback port serves three things: a one-line
 * statistics page, a short track body, and a track whose answer is held back by a latch. setUp
 * starts the server before the screen opens, so `base` is ready for tests that load URL playlists.
 * tearDown releases the latch before stopping the server, so no handler thread is left waiting.
 * Playlists reach the screen through a static setter on the playlist manager followed by a local
 * PLAYLIST_LOADED broadcast and a pump of the host. Assertions compare AppHost.describe's text of
 * the list and player bar, or read host.audio and host.cache directly.
 */
package com.prileZa.BestNewRingtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.app.AppOpsManager;
import android.os.Process;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs of the Audio537563 screen, driven as a user drives it, with the app's services behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio537563Test extends ScreenTestBase<Audio537563> {
	HttpServer server;
	/**
	 * Stays closed until tearDown or a test counts it down. The /slow.ogg handler waits on it for
	 * up to five seconds, which keeps a download of that URL running long enough to be cancelled.
	 */
	final CountDownLatch slow = new CountDownLatch(1);
	/**
	 * Loopback URL with the port the server picked, set in setUp. Paths are appended to it to
	 * build track URLs for loaded playlists.
	 */
	String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 makes the system pick a free port, so repeated runs don't collide; a backlog of 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One comma-separated statistics line. The live-stream info test reads it back as
		// listeners 5, status online, peak 10, max 100, 4 unique, 128 kbps and the song title.
		serve("/7.html", "<html><body>5,1,10,100,4,128,Song Title</body></html>");
		serve("/tone.ogg", "OggS tone");
		server.createContext("/slow.ogg", exchange -> {
			try {
				slow.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// answer at once
			}
			// The declared length must equal the bytes written afterwards, here the four bytes of
			// "slow".
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("slow".getBytes());
			exchange.close();
		});
		server.start();
		// Read only after start(), since the port is known once the server is bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new AppHost();
		// Opened after the server is up, so a test can load playlists that point at base straight
		// away.
		open("Audio537563", null);
	}

	@After
	public void tearDown() {
		// Counting down first frees any handler still blocked on the latch, so stop(0) does not
		// leave it waiting out its five seconds.
		slow.countDown();
		server.stop(0);
	}

	/**
	 * Answers path with status 200 and body. body.length() is sent as the byte count, which
	 * matches getBytes() only while the body is ASCII, as both bodies here are.
	 */
	void serve(String path, String body) {
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
	}

	/** The playlist manager hands the screen a loaded playlist of these tracks. */
	void load(String[] files, String[] types) throws Exception {
		// Titles are assigned by position as Radio, Tone, Slow. A playing double_beep.ogg moved to
		// index 2 therefore shows as Slow in the refresh test.
		Audio537563_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio537563/loaded", "")
				.addTracks(files, new String[] { "Radio", "Tone", "Slow" }, null, types).build());
		// Only after this broadcast and the pump does the screen's list show the playlist set on
		// the manager just before.
		LocalBroadcastManager.getInstance(a).sendBroadcast(
				new Intent("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.pump();
	}

	String dialogText(int id) {
		// Reads a view from the newest dialog, so it must be called while the wanted dialog is
		// still the latest one.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Asks for track info on a row: the progress dialog, then the info dialog. */
	void trackInfo(int position) throws Exception {
		// The row position is carried as the menu item's id, with group 6, and passed straight to
		// onContextItemSelected rather than through a long-press.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		a.onContextItemSelected(item);
		// Checked before any pumping: the progress dialog must already be the latest dialog when
		// the handler returns.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The info dialog only replaces it once the pumped background work finishes.
		host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	@Config(qualifiers = "w320dp-h330dp")
	public void opensWithTheListAndIdleBarKeepsPlaceAndModesAndAutoPlays() throws Exception {
		// With nothing played, the bar shows "No track", zero times and the Play label.
		assertEquals("[Ringtones]\n   Classic Bell | A single bell tone that fades out.\n   Double Beep | Two short beeps.\n"
				+ "[player] No track | 0:00 | 0:00 | (Shuffle) | (Previous) | (Play) | (Next) | (Repeat)\n", AppHost.describe(a));
		((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(2);
		// Both modes are switched on before the screen is torn down, so the reopened screen can be
		// checked to keep them.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		screen.pause().stop().destroy();
		// AutoPlayTrack 2 names the third row, Rising Chirp, as the title check below confirms.
		open("Audio537563", new Intent().putExtra("AutoPlayTrack", 2));
		// The scrolled place survives: Double Beep is the first visible row, and the playing row
		// follows it marked with ">".
		assertTrue(AppHost.describe(a).startsWith("[Ringtones]\n   Double Beep | Two short beeps.\n > Rising Chirp"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
		// Auto-play starts the service playing without any row click.
		assertTrue(host.audio.isPlaying());
		assertEquals("Rising Chirp", text(R.id.track_title));
	}

	@Test
	public void rowsAndControlsActOnTheService() throws Exception {
		row(1);
		// Playing row 1 swaps Play for Pause and shows Double Beep's 1:30 length.
		assertTrue(AppHost.describe(a).endsWith("[player] Double Beep | 0:00 | 1:30 | (Shuffle) | (Previous) | (Pause) | (Next) | (Repeat)\n"));
		pausePlayAndSeek();
		click(R.id.next);
		assertEquals("Rising Chirp", host.audio.getNowPlayingText());
		click(R.id.prev);
		assertEquals("Double Beep", host.audio.getNowPlayingText());
		// Without this playlist playing, Prev and Next only move the current row.
		Playlist other = new Playlist.PlaylistExpander("Audio537566/other", "").addTracks(new String[] { "a.ogg" }, null, null, null).build();
		// A playlist from another folder is set on the service, so this screen's list is no longer
		// the one playing.
		host.audio.setPlaylist(other);
		click(R.id.next);
		assertTrue(AppHost.describe(a).contains(" > Rising Chirp"));
		click(R.id.prev);
		assertTrue(AppHost.describe(a).contains(" > Double Beep"));
		// Prev and Next must not swap the service's playlist back to this screen's list.
		assertSame(other, host.audio.getPlaylist());
	}

	@Test
	public void shuffleAndRepeatButtonsAndSubmenus() throws Exception {
		// The shared shuffle/repeat steps are told which repeat submenu item to pick and the mode
		// it must produce.
		shuffleAndRepeat(R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
	}

	@Test
	public void trackInfoOfABundledTrackAndOfALiveStream() throws Exception {
		trackInfo(1);
		assertEquals("Double Beep", dialogText(R.id.title_text).trim());
		assertEquals("Two short beeps.", dialogText(R.id.description_text));
		// A bundled track has no statistics, so that view is hidden.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();
		// Row 0 becomes the "stream" track Radio and row 1 a URL track, replacing the bundled
		// list.
		load(new String[] { base + "/stream", base + "/tone.ogg" }, new String[] { "stream", "url" });
		trackInfo(0);
		// The dialog title joins the row's title and the page's song title with a blank line
		// between.
		assertEquals("Radio\n\nSong Title", dialogText(R.id.title_text));
		assertEquals("Status: online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
	}

	@Test
	public void setAsRingtoneThroughThePromptsAndNotALiveStream() throws Exception {
		// Mounted storage plus a refused WRITE_SETTINGS op make the request go through the whole
		// prompt chain: dialog, settings screen, then the storage permission.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
		context(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		// The settings screen is started for a result, so its answer has to come back through
		// receiveResult.
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowing the op before delivering the result is what lets the flow go on to the storage
		// permission request checked next.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 1 is the code the screen asked with; the grant is also recorded in the
		// application shadow first.
		a.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// The finished chain starts SetRingtoneService with the ringtone type, this screen's
		// folder name and row 2's item, Rising Chirp.
		Intent set = shadowOf(a.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
		assertEquals("Audio537563", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		assertEquals("Rising Chirp", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
		load(new String[] { base + "/stream", base + "/tone.ogg" }, new String[] { "stream", "url" });
		// The live stream in row 0 is refused with a toast, before any prompt or service start.
		context(3, 0);
		assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackAndTheNowPlayingTrack() throws Exception {
		context(4, 1);
		// Sharing from a row uses that row's title, even though nothing is playing.
		assertEquals("Listening to Double Beep", shared());
		row(2);
		menu(R.id.share);
		// The menu's Share names the playing track, here Rising Chirp after row 2 was played.
		assertEquals("Listening to Rising Chirp", shared());
	}

	@Test
	@Config(qualifiers = "w320dp-h330dp")
	public void stopGoToCurrentTrackAndRefresh() throws Exception {
		stopAndGoToCurrentTrack();
		// The refresh is proved complete by this file being written.
		File saved = new File(a.getFilesDir(), "Audio537563_playlist.json");
		// The bundled list is built at once; as one the manager builds (a track list), it keeps Refresh.
		ReflectionHelpers.setField(a, "playlistExpandable", true);
		// Both fields are set by reflection so that the menu rebuilt by invalidateOptionsMenu
		// offers Refresh.
		ReflectionHelpers.setField(a, "needRefreshAction", true);
		a.invalidateOptionsMenu();
		host.pump();
		MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Selecting Refresh puts a progress action view on the item at once.
		a.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		// The action view is cleared only when the refresh ends, so waiting for null waits for the
		// whole refresh.
		host.pumpUntil(() -> refresh.getActionView() == null);
		assertTrue(saved.exists());
	}

	@Test
	public void refreshWithATrackInsertedKeepsThePlayingRow() throws Exception {
		String[] types = { "asset", "asset", "asset" };
		// A third type is included for the three-track list loaded below; here only the first two
		// are used.
		load(new String[] { "classic_bell.ogg", "double_beep.ogg" }, types);
		row(1);
		// Inserting rising_chirp.ogg ahead moves the playing double_beep.ogg from index 1 to 2.
		// The service's current index follows the file, not the old position.
		load(new String[] { "rising_chirp.ogg", "classic_bell.ogg", "double_beep.ogg" }, types);
		assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
		assertEquals("double_beep.ogg", host.audio.getCurrentItem().uri);
		// The third positional title, Slow, is what row 2 shows.
		assertTrue(AppHost.describe(a).contains(" > Slow"));
	}

	@Test
	public void cacheActionsReachTheServices() throws Exception {
		// Bound while started: a new start syncs the records, and a record without its file is cleared.
		host.cache.setStatus("classic_bell.ogg", CacheItem.Status.DOWNLOADED);
		screen.pause().stop().destroy();
		// No connection stays bound after destroy, so the reopened screen binds afresh.
		assertTrue(shadowOf(a.getApplication()).getBoundServiceConnections().isEmpty());
		open("Audio537563", null);
		// With no file behind it, the record falls back to NONE after the new bind.
		host.pumpUntil(() -> host.cache.getItem("classic_bell.ogg").status == CacheItem.Status.NONE);
		load(new String[] { "classic_bell.ogg", base + "/tone.ogg", base + "/slow.ogg" }, new String[] { "asset", "url", "url" });
		String url = base + "/tone.ogg";
		// The /slow.ogg answer is held by the latch, so the download is still DOWNLOADING when the
		// next action reaches it.
		context(12, 2);
		host.pumpUntil(() -> host.cache.getItem(base + "/slow.ogg").status == CacheItem.Status.DOWNLOADING);
		context(13, 2);
		// The latch is released only after the cancel was sent, so the cancel is seen before the
		// body can complete.
		slow.countDown();
		host.pumpUntil(() -> host.cache.getItem(base + "/slow.ogg").status == CacheItem.Status.CANCELLED);
		assertFalse(host.cache.isCached(base + "/slow.ogg"));
		context(12, 1);
		// Row 1's URL is cached first, then removed, to show that playing it afterwards caches it
		// again.
		host.pumpUntil(() -> host.cache.isCached(url));
		context(19, 1);
		host.pumpUntil(() -> !host.cache.isCached(url));
		context(11, 1);
		host.pumpUntil(() -> host.audio.isPlaying());
		// Playing the uncached URL put it back into the cache before playback began.
		assertTrue(host.cache.isCached(url));
		assertEquals("Tone", host.audio.getNowPlayingText());
		context(16, 1);
		assertTrue(host.audio.isPaused());
		context(18, 1);
		// Position 0 after the action confirms a seek back to the start.
		assertEquals(0, host.audio.getCurrentPosition());
		context(17, 1);
		assertTrue(host.audio.isStopped());
		context(14, 0);
		// Row 0 plays under its positional title, Radio.
		assertEquals("Radio", host.audio.getNowPlayingText());
	}

	@Test
	public void recreationKeepsTheTrackInfoDialog() throws Exception {
		trackInfo(2);
		// After recreate the old screen is gone, so the new instance is fetched from the
		// controller before reading dialogs.
		screen.recreate();
		a = (Audio537563) screen.get();
		host.pump();
		// The info dialog is shown again on the new screen rather than being lost.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Rising Chirp", dialogText(R.id.title_text).trim());
		assertEquals("A chirp that rises in pitch.", dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		// No folder is known while the list loads: the track's own info shows.
		recreateWhileTrackInfoAndPlaylistLoad("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager", 1);
		// Title and description come from row 1's bundled strings, not from any folder data.
		assertEquals("Double Beep|Two short beeps.", dialogText(R.id.title_text).trim() + "|" + dialogText(R.id.description_text));
	}
}
