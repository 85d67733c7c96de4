package com.prileZa.BestNewRingtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven by intents, as the screens drive it. Every stand-in track lasts 1 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String A = "com.prileZa.BestNewRingtones.audio.action.", E = "com.prileZa.BestNewRingtones.extra.";
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" })
			filter.addAction("com.prileZa.BestNewRingtones.broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String s = i.hasExtra(E + "STATE") ? i.getStringExtra(E + "STATE") : i.hasExtra(E + "ERROR_MESSAGE")
						? "ERROR " + i.getStringExtra(E + "ERROR_MESSAGE") : i.hasExtra(E + "SEEK_POSITION")
						? "at " + i.getIntExtra(E + "SEEK_POSITION", 0) : "text " + i.getStringExtra(E + "NOW_PLAYING_TEXT");
				got.add(s);
			}
		}, filter);
		Intent start = new Intent(A + "START", null, ctx, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
	}

	private Playlist playlist(String... extraFiles) {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(ctx);
		e.path = "Audio537563/playlist";
		e.ownerClassName = "com.prileZa.BestNewRingtones.Audio537563";
		e.loadResources(ctx, R.array.Audio537563_track_files, R.array.Audio537563_track_titles,
				R.array.Audio537563_track_descriptions, R.array.Audio537563_track_types);
		return e.addTracks(extraFiles, extraFiles, null, null).build();
	}

	private List<String> send(String action, int index) {
		got.clear();
		Intent i = new Intent(A + action, null, ctx, AudioService.class);
		if (index >= 0)
			i.putExtra(E + "TRACK_INDEX", index);
		service.onStartCommand(i, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	private List<String> play(int index) {
		return send("PLAY", index);
	}

	private List<String> elapse(int millis) {
		got.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return got;
	}

	@Test
	public void playPauseResumeStopAndTheNotification() {
		service.setPlaylist(playlist());
		assertEquals("[Preparing, text Double Beep, Playing, text Double Beep]", play(1).toString());
		assertTrue(service.isPlaying());
		assertEquals("Double Beep", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		Notification n = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.prileZa.BestNewRingtones.Audio537563", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		elapse(400);
		assertEquals("[Paused, text Double Beep]", send("PAUSE", -1).toString());
		int at = service.getCurrentPosition();
		assertTrue(at >= 400);
		assertEquals("[Playing, text Double Beep]", play(1).toString());
		assertEquals(at, service.getCurrentPosition());
		service.seekTo(100);
		assertEquals("[at 100]", elapse(0).toString());
		assertEquals(100, service.getCurrentPosition());
		assertEquals("[Stopped, text Double Beep]", send("STOP", -1).toString());
		assertFalse(service.isTrackLoaded());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void nextPrevAndTheRepeatModesAtTheEndOfATrack() {
		Playlist p = playlist();
		service.setPlaylist(p);
		play(0);
		send("NEXT", -1);
		assertEquals("Double Beep", service.getNowPlayingText());
		send("PREV", -1);
		assertEquals(0, p.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals("[Preparing, text Classic Bell, Playing, text Classic Bell]", elapse(1000).toString());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
		send("PREV", -1); // wraps to the last track
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		elapse(1000);
		assertEquals(0, p.getCurrentIndex());
		assertTrue(service.isPlaying());
		send("PREV", -1);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		assertEquals("[Stopped, text Rising Chirp]", elapse(1000).toString());
		assertEquals(AudioService.State.Stopped, p.playerState);
	}

	@Test
	public void aTrackThatCannotBeOpenedGivesError() {
		service.setPlaylist(playlist("missing.ogg"));
		assertEquals("[Stopped, text missing.ogg, ERROR Cannot play missing.ogg]", play(3).toString());
	}

	@Test
	public void aFailingNetworkTrackIsRetriedThenGivesError() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			info.scheduleErrorAtOffset(500, 1, 0);
			return info;
		});
		String url = "http://127.0.0.1/x.mp3";
		service.setPlaylist(new Playlist.PlaylistExpander("p", "").addTracks(new String[] { url }, null, null, new String[] { "url" }).build());
		play(0);
		assertTrue(service.isStreaming());
		for (int i = 1; i <= AudioService.MAX_RETRIES; i++) {
			elapse(500);
			assertEquals(i, service.retryCount);
			assertTrue(service.isPlaying());
		}
		assertEquals("[Stopped, text " + url + ", ERROR Cannot play " + url + "]", elapse(500).toString());
	}

	@Test
	public void aPendingPlayReloadsThePlaylistThroughItsManager() throws Exception {
		Playlist saved = playlist();
		new Playlist.PlaylistFile(saved).write(ctx, "Audio537563_playlist.json");
		Intent play = new Intent(A + "PLAY", null, ctx, AudioService.class).putExtra(E + "TRACK_INDEX", 2)
				.putExtra(E + "PLAYLIST_ID", saved.id).putExtra(E + "TITLE", "Rising Chirp")
				.putExtra(E + "PLAYLIST_MANAGER_PREFIX", Audio537563_PlaylistManager.getActionPrefix())
				.putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 1,
						Audio537563_PlaylistManager.createLoadIntent(ctx, "Audio537563_playlist.json"), 0));
		PendingIntent.getService(ctx, 2, play, 0).send();
		service.onStartCommand(shadowOf(ctx).getNextStartedService(), 0, 1);
		assertEquals("Rising Chirp", service.getNowPlayingText());
		Intent load = shadowOf(ctx).getNextStartedService();
		Audio537563_PlaylistManager manager = Robolectric.buildService(Audio537563_PlaylistManager.class, load).create().get();
		manager.onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(saved.isSamePlaylist(service.getPlaylist()));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Rising Chirp", service.getCurrentItem().title);
	}
}
