/*
 * Drives an activity under Robolectric as a user would and checks what the screen and the audio
 * service show. open() launches the screen through host and keeps the activity in a. Each user
 * step (click, row, menu, context) is followed by host.pump() so the app's queued work finishes
 * before the next assertion. The scenario methods run those steps in a fixed order on a shared
 * AppHost. Subclasses must set host before calling open() or any step.
 */
package com.prileZa.BestNewRingtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

/** What a user does on either screen, each step followed by the app's work (AppHost.pump). */
abstract class ScreenTestBase<T extends Activity> {
	/**
	 * Every step method below goes through this, so it must be set before open() and before any
	 * step.
	 */
	AppHost host;
	ActivityController<? extends Activity> screen;
	T a;

	@Before
	public void newBroadcastManager() {
		// LocalBroadcastManager is a process-wide singleton: a new one per test drops earlier tests' receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@SuppressWarnings("unchecked")
	void open(String name, Intent extras) throws Exception {
		// The controller is kept so recreateWhileTrackInfoAndPlaylistLoad can recreate the screen.
		// a is only a snapshot of the current activity and must be refreshed after a recreate.
		screen = host.launch(name, extras);
		a = (T) screen.get();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void click(int id) throws Exception {
		a.findViewById(id).performClick();
		host.pump();
	}

	/**
	 * getChildAt counts attached child views, not adapter positions, so position 0 is the first
	 * row laid out, which is not always item 0 once the list has scrolled.
	 */
	void row(int position) throws Exception {
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(position).performClick();
		host.pump();
	}

	void menu(int id) throws Exception {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		host.pump();
	}

	/**
	 * Only builds the menu item, with the item id as the position and the group id as the group.
	 * It does not pump, so the work it starts is still pending when it returns.
	 */
	void select(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		a.onContextItemSelected(item);
	}

	void context(int group, int position) throws Exception {
		select(group, position);
		host.pump();
	}

	/**
	 * Takes the next started activity from the shadow's queue, so each call consumes one intent.
	 * If the last action started no activity, send is null and this throws.
	 */
	String shared() {
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Pause, Play and a seek to 0:30 on the playing track: the service and the bar follow. */
	void pausePlayAndSeek() throws Exception {
		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		// 30_000 is milliseconds; fromUser=true makes the listener treat it as a user seek. After
		// the pump, the service position is 30000 and the label shows 0:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
		host.pump();
		assertEquals(30_000, host.audio.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	/**
	 * The shuffle and repeat buttons cycle with a toast each; then the submenus set shuffle on and
	 * the repeat mode of repeatItem, which the options menu shows checked.
	 */
	void shuffleAndRepeat(int repeatItem, Playlist.RepeatMode repeatMode) throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// Each click advances the repeat mode one step. Three clicks go from off to the current
		// song, then all songs, then back to off.
		for (String toast : new String[] { "Repeating the current song", "Repeating all songs", "Repeat is off" }) {
			click(R.id.indicator_repeat);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		menu(repeatItem);
		menu(R.id.shuffle_mode_on);
		assertEquals(repeatMode, host.audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
		Menu options = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		// The checked state is set only when the menu is prepared, so this call is needed before
		// the items are read.
		a.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(repeatItem).isChecked());
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
	}

	/**
	 * Recreates the screen while a bundled track's info (group 6) is still being read and the
	 * playlist manager, named by its preferences, is still loading; the read then goes on.
	 */
	@SuppressWarnings("unchecked")
	void recreateWhileTrackInfoAndPlaylistLoad(String manager, int position) throws Exception {
		// Blocks the track's file read until the screen has been recreated, so the read is still
		// running during the recreate.
		CountDownLatch held = new CountDownLatch(1);
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				// the old screen cancelled its read
			}
			return "asset";
		});
		// Starts the track-info read for the given row of group 6 without pumping, so the read
		// stays blocked on held.
		select(6, position);
		// Marks the named playlist manager as still loading. The recreated screen therefore starts
		// with the load unfinished.
		a.getSharedPreferences(manager, 0).edit().putString("STATUS", LoadStatus.LOADING.name()).commit();
		screen.recreate();
		// recreate() replaces the activity, so a must be read again or later steps would act on
		// the destroyed screen.
		a = (T) screen.get();
		// Lets the blocked read finish only now, so its result reaches the new screen.
		held.countDown();
		// Pumps until an AlertDialog is showing, which shows the read has completed on the
		// recreated screen.
		host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	/**
	 * Go to current track with none current, then Stop on the playing first row: Go to current
	 * track brings that row back in view.
	 */
	void stopAndGoToCurrentTrack() throws Exception {
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		row(0);
		menu(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertEquals("", text(R.id.track_title));
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		// Scrolls away from row 0 first, so the last assertion proves that Go to current track
		// scrolled the list back.
		list.scrollToPosition(2);
		menu(R.id.goto_current_track);
		assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
	}
}
