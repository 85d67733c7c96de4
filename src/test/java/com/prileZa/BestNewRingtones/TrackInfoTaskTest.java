/*
 * Tests the three track-info tasks and StreamMetadata parsing. A local HTTP server stands in for a
 * radio server's stats page. The callback counts every report in reports, and run() executes a
 * task, waits for its background work, then idles the main looper so the result callback runs.
 * run() requires exactly one report per task. Metadata for assets and URLs comes from
 * ShadowMediaMetadataRetriever entries keyed by the same DataSource the task will open.
 */
package com.prileZa.BestNewRingtones;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	HttpServer server;
	String streamUrl, page, path;
	/**
	 * Each field sets up one case. status is the HTTP code the server sends, code is the error
	 * code the task reports, and reports counts callbacks of either kind.
	 */
	int status = 200, code, reports;
	/**
	 * The server counts down asked when a request arrives, then waits on hold. hold starts at zero
	 * so responses go out at once; the cancel test swaps in a latch of one to keep the request
	 * open.
	 */
	CountDownLatch asked = new CountDownLatch(1), hold = new CountDownLatch(0);
	StreamMetadata loaded;
	String response;
	final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
		public void onTrackInfoLoaded(StreamMetadata metadata) {
			loaded = metadata;
			reports++;
		}

		public void onTrackInfoFailed(String r, int c) {
			response = r;
			code = c;
			reports++;
		}
	};

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; streamUrl reads it back once the server exists.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			path = ex.getRequestURI().getPath();
			asked.countDown();
			try {
				hold.await();
			} catch (InterruptedException e) {
				return;
			}
			byte[] body = page.getBytes("UTF-8");
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@SafeVarargs
	final <T> void run(TrackInfoTask<T> task, T... params) throws Exception {
		// get() returns when the background work is done, but the callback is posted to the main
		// looper, so idle() is needed before counting reports.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, reports);
	}

	static void assertTags(StreamMetadata m) {
		assertEquals("Song", m.getSongTitle());
		assertEquals("Band", m.artist);
		assertEquals("Disc", m.album);
		assertEquals("1999", m.year);
	}

	static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Disc");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
	}

	@Test
	public void assetTags() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		// An empty file is enough, since the tags come from the shadow keyed by this descriptor
		// with offset 0 and length 0.
		new FileOutputStream(file).close();
		AssetFileDescriptor fd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		addTags(DataSource.toDataSource(fd.getFileDescriptor(), 0, 0));
		run(new AssetInfoTask(callback), fd);
		assertTags(loaded);
	}

	@Test
	public void urlTags() throws Exception {
		addTags(DataSource.toDataSource("http://127.0.0.1/song.mp3"));
		run(new UrlInfoTask(callback), "http://127.0.0.1/song.mp3");
		assertTags(loaded);
	}

	@Test
	public void unreadableTrackFails() throws Exception {
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp3"),
				new IllegalArgumentException("no tags"));
		run(new UrlInfoTask(callback), "/bad.mp3");
		assertEquals("no tags", response);
		assertEquals(TrackInfoTask.ERROR_UNREADABLE, code);
	}

	@Test
	public void liveStreamStats() throws Exception {
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "12,1,40,500,9,128,Band - Song, live &amp; loud</body></html>";
		run(new StreamInfoTask(callback), streamUrl);
		// The task requests /7.html at the server root, not the stream path /;stream.mp3.
		assertEquals("/7.html", path);
		// Everything after the sixth comma is the title, commas included, and &amp; is decoded to
		// &.
		assertEquals("Band - Song, live & loud", loaded.getSongTitle());
		int[] values = {loaded.currentListeners, loaded.status, loaded.peakListeners,
				loaded.maxListeners, loaded.uniqueListeners, loaded.bitrate};
		// The six numbers are read in order as current, status, peak, max, unique listeners and
		// bitrate.
		assertArrayEquals(new int[]{12, 1, 40, 500, 9, 128}, values);
	}

	@Test
	public void pageThatIsNoStatsLineFailsWithTheStreamUrl() throws Exception {
		page = "<html><body>Stream offline</body></html>";
		run(new StreamInfoTask(callback), streamUrl);
		assertEquals(streamUrl, response);
		assertEquals(TrackInfoTask.ERROR_BAD_RESPONSE, code);
	}

	@Test
	public void httpErrorFailsWithTheStreamUrl() throws Exception {
		page = "Forbidden";
		status = 403;
		run(new StreamInfoTask(callback), streamUrl);
		assertEquals(streamUrl, response);
		assertEquals(TrackInfoTask.ERROR_HTTP_STATUS, code);
	}

	@Test
	public void cancelledLookupReportsNothing() throws Exception {
		page = "1,1,1,1,1,64,Song";
		hold = new CountDownLatch(1);
		StreamInfoTask task = new StreamInfoTask(callback);
		task.execute(streamUrl);
		// Waits until the request is open at the server, so cancel hits a task that is still
		// working.
		asked.await();
		task.cancel(true);
		hold.countDown();
		FutureTask<Void> after = new FutureTask<>(() -> null);
		// SERIAL_EXECUTOR runs tasks one after another, so once after has run, the cancelled task
		// has ended. The idle() then delivers anything it posted, which must be no report.
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, reports);
	}

	@Test
	public void statsLineRules() {
		// A stats line needs seven fields with the first six numeric. Six fields, a word in the
		// status field or plain text each give null.
		assertNull(StreamMetadata.parse("1,1,40,500,9,128"));
		assertNull(StreamMetadata.parse("1,on,40,500,9,128,Song"));
		assertNull(StreamMetadata.parse("404 Not Found"));
		// Surrounding spaces and the newline are trimmed, and an empty seventh field gives an
		// empty title.
		assertEquals("", StreamMetadata.parse(" 0,0,0,32,0,0,\n").getSongTitle());
	}

	@Test
	public void statsPageIsAtTheServerRoot() throws Exception {
		// The path, the ;stream.mp3 part and the query are dropped, while the scheme, host and
		// port are kept.
		assertEquals("http://radio.example:8000/7.html",
				StreamInfoTask.getStatsUrl("http://radio.example:8000/live/;stream.mp3?x=1"));
		assertEquals("https://radio.example/7.html", StreamInfoTask.getStatsUrl("https://radio.example/live"));
	}
}
