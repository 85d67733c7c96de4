/*
 * Checks Playlist without the service: how the path sets id and folder, how the current index
 * moves under each repeat and shuffle mode, the JSON write and read through PlaylistFile, and how
 * remote m3u and pls lists become tracks when a playlist is built. A local HTTP server on a free
 * port serves the list files, so expansion reads real responses.
 */
package com.prileZa.BestNewRingtones;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds n tracks named t0.ogg to t<n-1>.ogg, each titled with its file name and given no
	 * type.
	 */
	private static Playlist list(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++)
			files[i] = "t" + i + ".ogg";
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Music/list", "Title");
		return e.addTracks(files, files, null, null).build();
	}

	@Test
	public void pathGivesIdAndAssetFolder() {
		Playlist p = list(1);
		assertEquals("Music/list", p.id);
		// The part of the path before the slash becomes the folder, and a track with no type is an
		// asset.
		assertEquals("Music", p.folder);
		assertEquals(AudioItem.Type.ASSET, p.getItem(0).type);
	}

	@Test
	public void indexMovesWrapManuallyAndFollowRepeatAtTheEnd() {
		Playlist p = list(3);
		// The first MANUAL next returns 0, previous from 0 wraps to 2, and next from 2 wraps back
		// to 0.
		assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, p.previous());
		assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
		// Setting 7 in a three-track list is not kept; the index reads 0 afterwards.
		p.setCurrentIndex(7);
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.OFF;
		// At the last track, AUTOMATIC with OFF returns -1 and stays on 2; ONE_TRACK repeats 2,
		// yet MANUAL still moves on to 0; ALL_TRACKS wraps to 0.
		assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce() {
		Playlist p = list(20), q = list(20);
		p.shuffleMode = q.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(5);
		q.setCurrentIndex(5);
		// Resetting the random source makes shuffles repeatable: p shuffled alone differs from
		// unshuffled q, and both shuffled after a reset match.
		Playlist.resetRandom();
		p.shuffle();
		assertFalse(p.hasSameOrder(q));
		Playlist.resetRandom();
		q.shuffle();
		assertTrue(p.hasSameOrder(q));
		assertTrue(p.isEqualTo(q));
		boolean[] seen = new boolean[20];
		for (int i = 0; i < 20; i++)
			seen[p.next(Playlist.AdvanceMode.AUTOMATIC) == -1 ? 5 : p.getCurrentIndex()] = true;
		assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
		for (boolean b : seen)
			assertTrue(b);
		assertEquals("t0.ogg", p.getItem(0).uri); // the list itself keeps its order
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// Under SEQUENTIAL the orders differ although q is still shuffled.
		assertFalse(p.hasSameOrder(q));
	}

	@Test
	public void jsonRoundTripKeepsTracksModesAndOrder() throws Exception {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(ctx);
		e.path = "A/b";
		e.ownerClassName = "x.Owner";
		e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		e.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Only the first track has a title and description; missing titles read back as empty
		// strings, and type "stream" becomes LIVE_STREAM.
		Playlist p = e.addTracks(new String[] { "1.ogg", "http://h/2.mp3", "http://h/live" }, new String[] { "One" },
				new String[] { "D" }, new String[] { "asset", "url", "stream" }).build();
		p.setCurrentIndex(1);
		p.shuffle();
		p.playerState = AudioService.State.Paused;
		new Playlist.PlaylistFile(p).write(ctx, "r.json");
		Playlist.PlaylistFile f = new Playlist.PlaylistFile();
		f.read(ctx, "r.json");
		Playlist q = f.getPlaylist(ctx);
		// savedAtMillis is set when the file is written, so it lies within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - f.savedAtMillis) < 60000);
		assertTrue(p.isEqualTo(q));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals("x.Owner", q.ownerClassName);
		assertEquals(AudioService.State.Paused, q.playerState);
		assertEquals(AudioItem.Type.LIVE_STREAM, q.getItem(2).type);
		assertEquals("One", q.getItem(0).title);
		assertEquals("", q.getItem(1).title);
		assertEquals(1, q.indexOfUri("http://h/2.mp3"));
	}

	@Test
	public void aBadFileFailsTheRead() throws Exception {
		// A lone brace is not valid JSON, so the read throws and marks the file failed.
		ctx.openFileOutput("bad.json", 0).write("{".getBytes(StandardCharsets.UTF_8));
		Playlist.PlaylistFile f = new Playlist.PlaylistFile();
		try {
			f.read(ctx, "bad.json");
			fail();
		} catch (java.io.IOException expected) {
			assertTrue(f.isFailed());
		}
	}

	@Test
	public void aTrackListIsExpandedByTheBuild() throws Exception {
		// The Audio537563 resource tracks contain no list to expand.
		assertFalse(Playlist.isExpandable(ctx, R.array.Audio537563_track_types, R.array.Audio537563_track_files));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Paths ending in .pls get a one-entry pls list; every other path gets an m3u list with
		// one titled entry and one untitled relative entry.
		server.createContext("/", x -> {
			byte[] b = (x.getRequestURI().getPath().endsWith(".pls")
					? "[playlist]\nFile1=http://s/live\nTitle1=Radio\nNumberOfEntries=1\n"
					: "#EXTM3U\n#EXTINF:3,First\na.mp3\n\nsub/b.mp3\n").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		try {
			// Relative entries in the lists resolve against this directory URL.
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/d/";
			Playlist p = new Playlist.PlaylistExpander("x", "").addTracks(new String[] { base + "l.m3u", base + "r.pls", "c.ogg" },
					new String[] { "L", "R", "C" }, null, new String[] { "url", "stream", "asset" }).build();
			// The m3u gives two tracks, the pls one, plus the asset: four in all.
			assertEquals(4, p.size());
			assertEquals(base + "a.mp3", p.getUri(0));
			assertEquals("First", p.getItem(0).title);
			assertEquals(base + "sub/b.mp3", p.getUri(1));
			// An entry without EXTINF takes the title given for the list it came from.
			assertEquals("L", p.getItem(1).title);
			assertEquals("http://s/live", p.getUri(2));
			assertEquals("Radio", p.getItem(2).title);
			// Entries from a list of type "stream" become live streams.
			assertEquals(AudioItem.Type.LIVE_STREAM, p.getItem(2).type);
			assertEquals("c.ogg", p.getUri(3));
		} finally {
			server.stop(0);
		}
	}
}
