/*
 * Runs one set of checks against both playlist managers, Audio537563_PlaylistManager and
 * Audio537566_PlaylistManager, whose action and broadcast names differ only in the screen prefix
 * and whose static accessors have different names. Each test builds a manager, calls
 * onHandleIntent on the test thread, drains the main looper, and compares the broadcast short
 * names received, with any STATUS extra appended. The shared playlist and the load status are
 * static per manager, so setUp clears the playlist before every test and status() reads the stored
 * status back.
 */
package com.prileZa.BestNewRingtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both playlist managers, run with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra-name prefix common to both managers, unlike the screen-specific prefix from pre().
	 */
	static final String X = "com.prileZa.BestNewRingtones.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row is a screen name, which picks the manager class and the names built from it.
		return Arrays.asList(new Object[] { "Audio537563" }, new Object[] { "Audio537566" });
	}

	private final String screen;
	private final boolean is563;
	private final List<Intent> got = new ArrayList<>();
	private android.app.Application ctx;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		// Every helper branches on this flag; any screen other than Audio537563 means the
		// Audio537566 manager.
		is563 = screen.equals("Audio537563");
	}

	private String pre() {
		// Actions and broadcasts are this prefix plus "action." or "broadcast." and a short name.
		return "com.prileZa.BestNewRingtones." + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() {
		// LocalBroadcastManager is a process-wide singleton: a new one per test drops earlier tests' receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ctx = RuntimeEnvironment.getApplication();
		// The shared playlist is static, so one left by an earlier test would otherwise be seen
		// here.
		setShared(null);
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(pre() + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, filter);
	}

	private void setShared(Playlist p) {
		if (is563)
			Audio537563_PlaylistManager.setCurrentPlaylist(p);
		else
			Audio537566_PlaylistManager.setSharedPlaylist(p);
	}

	private Playlist shared() {
		return is563 ? Audio537563_PlaylistManager.getCurrentPlaylist() : Audio537566_PlaylistManager.getSharedPlaylist();
	}

	private LoadStatus status() {
		return is563 ? Audio537563_PlaylistManager.readStatus(ctx) : Audio537566_PlaylistManager.readStatus(ctx);
	}

	private Class<? extends IntentService> managerClass() {
		return is563 ? Audio537563_PlaylistManager.class : Audio537566_PlaylistManager.class;
	}

	private Intent intent(String action) {
		return new Intent(pre() + "action." + action, null, ctx, managerClass());
	}

	/** Hands the intent to a new manager as its worker thread would, and delivers the broadcasts. */
	private List<String> run(Intent intent) {
		// create() only builds the service; the intent becomes work through the explicit
		// onHandleIntent call below.
		ServiceController<? extends IntentService> c = Robolectric.buildService(managerClass(), intent).create();
		got.clear();
		if (is563)
			((Audio537563_PlaylistManager) c.get()).onHandleIntent(intent);
		else
			((Audio537566_PlaylistManager) c.get()).onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent i : got)
			names.add(i.getAction().substring(pre().length() + 10) + (i.hasExtra(X + "STATUS") ? ":" + i.getStringExtra(X + "STATUS") : ""));
		return names;
	}

	private int array(String name) {
		// Looks up <screen>_track_<name> by name so the same test reaches either screen's arrays.
		return ctx.getResources().getIdentifier(screen + "_track_" + name, "array", ctx.getPackageName());
	}

	/**
	 * An empty playlist whose id is <screen>/list, used as the shared playlist a manager expands
	 * or saves.
	 */
	private Playlist base() {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(ctx);
		e.path = screen + "/list";
		return e.build();
	}

	@Test
	public void expandBuildsFromTheArraysAndSaves() {
		Playlist base = base();
		base.ownerClassName = "com.prileZa.BestNewRingtones." + screen;
		setShared(base);
		// EXPAND reads the four array ids and the file name, and SAVE_AFTER_EXPANDING makes it
		// write the result as well.
		Intent i = intent("EXPAND").putExtra(X + "FILES_RES_ID", array("files")).putExtra(X + "TITLES_RES_ID", array("titles"))
				.putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(X + "FILENAME", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(i));
		Playlist p = shared();
		// The result keeps the base playlist's id and owner and holds one track per array entry,
		// three for each screen.
		assertEquals(screen + "/list", p.id);
		assertEquals(base.ownerClassName, p.ownerClassName);
		assertEquals(3, p.size());
		assertEquals(ctx.getResources().getStringArray(array("titles"))[2], p.getItem(2).title);
		assertEquals(LoadStatus.SAVED, status());
		assertTrue(new File(ctx.getFilesDir(), "e.json").exists());
	}

	@Test
	public void saveThenLoadFreshStaleAndMissing() throws Exception {
		Playlist p = base();
		setShared(p);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(X + "FILENAME", "s.json")));
		setShared(null);
		// LOAD puts the read playlist in the shared slot and names it by id in the broadcast.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD").putExtra(X + "FILENAME", "s.json")));
		assertEquals(p.id, got.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertTrue(p.isEqualTo(shared()));
		assertEquals(LoadStatus.FRESH, status());

		File f = new File(ctx.getFilesDir(), "s.json");
		JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		// savedAt is moved 25 × 3600000 ms, 25 hours, back, so only the age check differs from the
		// load that just succeeded.
		Files.write(f.toPath(), o.put("savedAt", System.currentTimeMillis() - 25 * 3600000L).toString().getBytes(StandardCharsets.UTF_8));
		// Without MAX_AGE_MILLISECS the limit is one day
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(intent("LOAD").putExtra(X + "FILENAME", "s.json")));
		// The managers' own load-intent helpers load the same stale file, unlike a LOAD carrying
		// only a file name.
		Intent anyAge = is563 ? Audio537563_PlaylistManager.createLoadIntent(ctx, "s.json") : Audio537566_PlaylistManager.loadIntent(ctx, "s.json");
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(anyAge));
		// A file that does not exist gives NOT_FOUND as a not-loaded status, not an error
		// broadcast.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(intent("LOAD").putExtra(X + "FILENAME", "none.json")));
	}

	@Test
	public void missingFileNameGivesError() {
		// Without a FILENAME extra, LOAD and SAVE each broadcast ERROR with their own status, and
		// the saving failure is also kept as the stored status.
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), run(intent("LOAD")));
		setShared(base());
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(intent("SAVE")));
		assertEquals(LoadStatus.ERROR_SAVING, status());
	}

	@Test
	public void cancelStopsTheWorkInHand() {
		// Built without an intent, so CANCEL arrives through onStartCommand before any work has
		// been handled.
		ServiceController<? extends IntentService> c = Robolectric.buildService(managerClass()).create();
		c.get().onStartCommand(intent("CANCEL"), 0, 1);
		Intent load = intent("LOAD").putExtra(X + "FILENAME", "s.json");
		if (is563)
			((Audio537563_PlaylistManager) c.get()).onHandleIntent(load);
		else
			((Audio537566_PlaylistManager) c.get()).onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		// The LOAD handled after CANCEL reports CANCELLED_LOADING and leaves the manager no longer
		// loading.
		assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(X + "STATUS"));
		assertEquals(LoadStatus.CANCELLED_LOADING, status());
		assertFalse(is563 ? Audio537563_PlaylistManager.isLoadingOrExpanding(ctx) : Audio537566_PlaylistManager.isLoading(ctx));

		// A cancelled expander builds nothing
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("x", "t");
		// Cancelling before addTracks makes build return null.
		e.cancel();
		assertNull(e.addTracks(new String[] { "a.ogg" }, null, null, null).build());
	}
}
