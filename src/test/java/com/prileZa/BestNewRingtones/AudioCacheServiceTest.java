/*
 * Robolectric tests of AudioCacheService, driven both by direct calls and by onStartCommand
 * intents, with a local server behind it. runServices acts as the system: it takes each
 * started-service intent from the application shadow and delivers it. AudioCacheService intents go
 * to this test's one service instance; helper services such as FileDownloader, AudioCacheSaver and
 * AudioCacheLoader get one instance per class, made on first use. It keeps delivering and idling
 * the main looper until a condition holds. Every cache and loader broadcast is recorded in heard,
 * in arrival order. Tests wait for a given action to appear there and read extras from its first
 * occurrence, clearing the list between phases that expect the same action again.
 */
package com.prileZa.BestNewRingtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache's jobs, driven as the screens drive AudioCacheService, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes for extra keys and for cache action and broadcast names; the short names are
	 * appended to them.
	 */
	static final String X = "com.prileZa.BestNewRingtones.extra.";
	static final String CACHE = "com.prileZa.BestNewRingtones.AudioCache.";

	HttpServer server;
	String base;
	Application app;
	AudioCacheService service;
	/**
	 * Arrival order matters: heard(action) returns the first match, so a repeated action is only
	 * seen afresh after a clear.
	 */
	final List<Intent> heard = new ArrayList<>();
	/**
	 * One instance per helper service class, kept for the whole test so state across deliveries is
	 * preserved.
	 */
	final Map<Class<? extends Service>, Service> started = new HashMap<>();
	/**
	 * Incremented before each delivery, so the ids handed out by runServices rise from 1.
	 */
	int startId;

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager is a process-wide singleton: a new one per test drops earlier tests' receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// 200_000 zero bytes as audio/ogg. Both the cached file's length and the progress
		// notification's maximum are checked against this size.
		serve("/tone.ogg", 200, "audio/ogg", new byte[200_000]);
		// A 200 answer with an HTML content type; the failure test expects it to end in ERROR just
		// like the 404.
		serve("/page.ogg", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		serve("/missing.ogg", 404, "text/plain", "no".getBytes());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = filter(AudioCacheLoader.BROADCAST_CANCELLED);
		// The eight cache broadcasts are built from the prefix; the loader's cancelled,
		// file-not-found and error actions are added as constants.
		for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"})
			filter.addAction(CACHE + "broadcast." + a);
		filter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
		filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
		listen(filter, heard::add);
		// Created once here. runServices hands every AudioCacheService intent back to this
		// instance rather than building another.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	void listen(IntentFilter filter, java.util.function.Consumer<Intent> onIntent) {
		// Receivers stay registered until setUp resets the LocalBroadcastManager instance before
		// the next test.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onIntent.accept(intent);
			}
		}, filter);
	}

	static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	void serve(String path, int code, String type, byte[] body) {
		server.createContext(path, exchange -> {
			// The header must be added before sendResponseHeaders, which sends the headers at
			// once.
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** Delivers the intents the app started to their services, as the system would, until done. */
	void runServices(BooleanSupplier done) throws Exception {
		// Ten-second cap, so a condition that never comes true fails with "timed out" instead of
		// hanging the run.
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent intent;
			// The inner loop drains starts that delivered services queue in turn, before the
			// looper is idled.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// A class not yet seen is built and created once, then reused for later intents.
				Service target = type == AudioCacheService.class ? service : started.get(type);
				if (target == null) {
					target = Robolectric.buildService(type).create().get();
					started.put(type, target);
				}
				// Flags 0 and the next start id, as onStartCommand receives them from the system.
				target.onStartCommand(intent, 0, ++startId);
			}
			// Idling runs posted main-thread work and delivers local broadcasts, which is usually
			// what makes the condition true.
			shadowOf(Looper.getMainLooper()).idle();
			// The pause gives server and worker threads time to progress between rounds.
			Thread.sleep(5);
		}
	}

	Intent heard(String action) {
		for (Intent i : heard)
			if (i.getAction().equals(action))
				return i;
		return null;
	}

	boolean heardAny(String... actions) {
		for (String a : actions)
			if (heard(a) != null)
				return true;
		return false;
	}

	Intent action(String name, String uri) {
		// An explicit intent to AudioCacheService for the named cache action, with the source in
		// the FROM_URI extra.
		return new Intent(CACHE + "action." + name, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
	}

	@Test
	public void downloadFetchesIntoTheCacheAndTellsClients() throws Exception {
		String uri = base + "/tone.ogg";
		// A one-element array lets the lambda keep the notification read on each PROGRESS
		// broadcast; the last one wins.
		Notification[] progress = new Notification[1];
		listen(filter(FileDownloader.BROADCAST + "PROGRESS"), intent -> progress[0] =
				shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification));
		// An immutable broadcast PendingIntent; finding test.AUTOPLAY among the sent broadcasts
		// proves the service fired it once the file was ready.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(action("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
		// The service goes foreground at once, before any helper service has run.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		runServices(() -> heard(CACHE + "broadcast.DOWNLOADED") != null);

		assertNotNull(heard(CACHE + "broadcast.DOWNLOADING"));
		String path = heard(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
		assertEquals(200_000, new File(path).length());
		// Cached files are placed under the app's files dir, in audio_cache.
		assertTrue(path.startsWith(new File(app.getFilesDir(), "audio_cache").getPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		// The progress maximum equals the 200_000-byte content length.
		assertEquals(200_000, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

		// Asking again for the same URI is answered from the cache with the same path, and the
		// status becomes READY rather than DOWNLOADED.
		service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
		runServices(() -> heard(CACHE + "broadcast.ALREADY_IN_CACHE") != null);
		assertEquals(path, heard(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
	}

	/** Downloads uri into the cache and forgets what was heard; gives the cached file. */
	File cache(String uri) throws Exception {
		// Waits for DOWNLOADED only, so a failing server answer would end in the ten-second
		// timeout.
		service.download(uri, false, false, null);
		runServices(() -> heard(CACHE + "broadcast.DOWNLOADED") != null);
		// Clearing lets later waits on DOWNLOADED or SAVED see only the next occurrence.
		heard.clear();
		return new File(service.getPath(uri));
	}

	@Test
	public void requestForACachedTrackLeavesTheCountAndForegroundAsTheyWere() throws Exception {
		// Switching to a file that does not exist yet starts a load that reports FILE_NOT_FOUND;
		// waiting for it lets that load finish before downloads begin.
		service.setCurrentFile("c.dat");
		runServices(() -> heardAny(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND));
		String uri = base + "/tone.ogg";
		cache(uri);
		// A request for an already cached URI leaves the service out of foreground.
		service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
		assertTrue(shadowOf(service).isForegroundStopped());
		// The end of the next download is the last one's again, and saves the cache file.
		service.download(base + "/missing.ogg", false, false, null);
		// Even the failed 404 download ends with the cache file being saved, reported as SAVED.
		runServices(() -> heard(CACHE + "broadcast.SAVED") != null);
	}

	@Test
	public void downloadAndPlayOfACachedTrackPlaysIt() throws Exception {
		String uri = base + "/tone.ogg";
		cache(uri);
		// Earlier broadcasts are cleared, so an AUTOPLAY found below can only come from the cached
		// answer.
		shadowOf(app).clearBroadcastIntents();
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(action("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 2);
		runServices(() -> heard(CACHE + "broadcast.ALREADY_IN_CACHE") != null);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
	}

	@Test
	public void overwriteFetchesTheFileAgain() throws Exception {
		String uri = base + "/tone.ogg";
		File file = cache(uri);
		// The cached file is cut to one byte. OVERWRITE makes the service fetch again instead of
		// answering ALREADY_IN_CACHE, restoring all 200_000 bytes.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(1);
		}
		service.onStartCommand(action("DOWNLOAD", uri).putExtra(X + "OVERWRITE", true), 0, 2);
		runServices(() -> heard(CACHE + "broadcast.DOWNLOADED") != null);
		assertEquals(200_000, file.length());
	}

	@Test
	public void failedDownloadsEndInErrorAndCancelledOnesInCancelled() throws Exception {
		// A 404 and a 200 HTML page both end in ERROR, with the URI inside the FILE extra, and
		// leave nothing cached.
		for (String name : new String[]{"/missing.ogg", "/page.ogg"}) {
			heard.clear();
			String uri = base + name;
			// download accepts both requests; each failure is reported later, by broadcast.
			assertTrue(service.download(uri, false, false, null));
			runServices(() -> heard(CACHE + "broadcast.ERROR") != null);
			assertTrue(heard(CACHE + "broadcast.ERROR").getStringExtra(X + "FILE").contains(uri));
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			assertFalse(service.isCached(uri));
		}

		// The server holds its answer until the CANCEL is delivered, so the download can't end first.
		CountDownLatch held = new CountDownLatch(1);
		server.createContext("/held.ogg", exchange -> {
			try {
				held.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			// -1 sends the headers with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		String uri = base + "/held.ogg";
		// Enqueue and cancel happen before any delivery. The first runServices delivers everything
		// queued, and only then is the server allowed to answer.
		service.enqueueDownload(uri);
		service.cancelDownload(uri);
		runServices(() -> shadowOf(app).peekNextStartedService() == null);
		held.countDown();
		runServices(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(service.isCached(uri));
		// A cancelled download never reports DOWNLOADED.
		assertNull(heard(CACHE + "broadcast.DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = base + "/tone.ogg";
		File file = cache(uri);

		service.onStartCommand(action("DELETE", uri), 0, 3);
		runServices(() -> heard(CACHE + "broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		// DELETED carries the path of the removed file.
		assertEquals(file.getPath(), heard(CACHE + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void saveAndLoadGoThroughTheSaverAndLoader() throws Exception {
		service.setCurrentFile("saved.dat");
		runServices(() -> heardAny(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND));
		service.setCachedFlag("http://x/1.ogg", true);
		// A record marked cached and DOWNLOADED, with no real file behind it, to be saved and read
		// back.
		service.setStatus("http://x/1.ogg", CacheItem.Status.DOWNLOADED);
		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 4);
		// The saver is run by hand with the intent the service started. This lets a change be made
		// after its write but before its SAVED reaches the service.
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(2);
		// A change made after the saver wrote, before its SAVED arrives, is saved next time.
		service.setStatus("http://x/1.ogg", CacheItem.Status.READY);
		runServices(() -> heard(CACHE + "broadcast.SAVED") != null);
		assertTrue(app.getFileStreamPath("saved.dat").exists());
		heard.clear();
		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 5);
		assertNotNull(shadowOf(app).peekNextStartedService());
		// ONLY_IF_CHANGED still starts a save, because the READY change came after the last write.
		runServices(() -> heard(CACHE + "broadcast.SAVED") != null);

		// Clearing the static entry makes LOAD_CACHE read saved.dat from disk.
		AudioCacheService.putCache("saved.dat", null);
		service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "saved.dat"), 0, 6);
		runServices(() -> heard(CACHE + "broadcast.LOADED") != null);
		assertTrue(AudioCacheService.getCache("saved.dat").isCachedFile("http://x/1.ogg"));
		// READY, not DOWNLOADED, shows that the second save wrote the later change.
		assertEquals(CacheItem.Status.READY, AudioCacheService.getCache("saved.dat").getItem("http://x/1.ogg").status);
	}

	/** A loader that a CANCEL stops, and so destroys, while it reads the file. */
	static class DestroyedWhileLoading extends AudioCacheLoader {
		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// onDestroy runs just as the file is opened, so the loader is ended in the middle of
			// its read.
			onDestroy();
			return super.openFileInput(name);
		}
	}

	@Test
	public void loaderReportsMissingUnreadableAndCancelledLoadsAndACancelledSaveWritesNothing() throws Exception {
		// Contents that are not JSON, for the ERROR case.
		try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes());
		}
		AudioCacheMap map = new AudioCacheMap(null);
		map.setCached("k", true);
		// big.dat is written through AudioCacheMap with a fresh signal, so the cancelled loader
		// has a valid file to start reading.
		map.save(app, "big.dat", new CancelSignal());
		AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
		loader.onHandleIntent(new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, "none.dat"));
		loader.onHandleIntent(new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, "bad.dat"));
		// A missing name gives FILE_NOT_FOUND, bad contents give ERROR, and an intent with no name
		// gives a second ERROR; hence the count of 2 below.
		loader.onHandleIntent(new Intent());
		Robolectric.buildService(DestroyedWhileLoading.class).create().get()
				.onHandleIntent(new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, "big.dat"));
		// The loaders' broadcasts are delivered only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("none.dat", heard(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND).getStringExtra(X + "FILENAME"));
		assertEquals("bad.dat", heard(AudioCacheLoader.BROADCAST_ERROR).getStringExtra(X + "FILENAME"));
		assertEquals(2, heard.stream().filter(i -> AudioCacheLoader.BROADCAST_ERROR.equals(i.getAction())).count());
		assertEquals("big.dat", heard(AudioCacheLoader.BROADCAST_CANCELLED).getStringExtra(X + "FILENAME"));
		// A cancelled load stores nothing under its file name.
		assertNull(AudioCacheService.getCache("big.dat"));

		Cancellable cancelled = new CancelSignal();
		cancelled.cancel();
		// A save given an already cancelled signal returns false and creates no file.
		assertFalse(map.save(app, "other.dat", cancelled));
		assertFalse(app.getFileStreamPath("other.dat").exists());
	}

	@Test
	public void cachingPastTheLimitDeletesTheOldestFile() throws Exception {
		// With a limit of 1, the second cached flag pushes the first out. The field is static, so
		// finally puts it back to 50 for later tests.
		AudioCacheMap.maxCachedFiles = 1;
		try {
			File first = new File(app.getFilesDir(), "first.ogg");
			first.createNewFile();
			// Only the first URI is given a real file, so its deletion can be checked on disk.
			service.cache.setPath("http://x/1.ogg", first.getPath());
			service.setCachedFlag("http://x/1.ogg", true);
			service.setCachedFlag("http://x/2.ogg", true);
			runServices(() -> heard(CACHE + "broadcast.DELETED") != null);
			assertFalse(first.exists());
			assertFalse(service.isCached("http://x/1.ogg"));
			assertTrue(service.isCached("http://x/2.ogg"));
		} finally {
			AudioCacheMap.maxCachedFiles = 50;
		}
	}

	@Test
	public void switchingFilesSavesTheOldOneAndMergeFoldsAnotherIn() throws Exception {
		AudioCacheMap other = new AudioCacheMap(null);
		other.setCached("http://x/old.ogg", true);
		// old.dat is written beforehand so there is a file for mergeAndDelete to fold in.
		other.save(app, "old.dat", new CancelSignal());

		service.setCurrentFile("a.dat");
		service.setCachedFlag("http://x/a.ogg", true);
		// Switching to b.dat saves a.dat, reported with FILENAME a.dat, and leaves the new current
		// map without a.dat's record.
		service.setCurrentFile("b.dat");
		runServices(() -> heard(CACHE + "broadcast.SAVED") != null && !heard.isEmpty());
		assertEquals("a.dat", heard(CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
		assertFalse(service.isCached("http://x/a.ogg"));

		// The merge loads old.dat into the current map, and the file is deleted once that is done.
		service.mergeAndDelete("old.dat");
		runServices(() -> heard(CACHE + "broadcast.LOADED") != null);
		assertTrue(service.isCached("http://x/old.ogg"));
		runServices(() -> !app.getFileStreamPath("old.dat").exists());
		// Merging the same, now deleted, file again starts no service.
		service.mergeAndDelete("old.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		String uri = base + "/tone.ogg";
		service.setCurrentFile("first.dat");
		runServices(() -> heardAny(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND));
		service.download(uri, false, false, null);
		// The download intent is taken before the switch, so it still belongs to first.dat.
		Intent download = shadowOf(app).getNextStartedService();
		service.setCurrentFile("second.dat");
		// Services queued by the switch are dropped, so only the hand-run download is delivered
		// below.
		shadowOf(app).clearStartedServices();
		// With the static entry cleared, the download's result can only show up in first.dat on
		// disk.
		AudioCacheService.putCache("first.dat", null);
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
		runServices(() -> heard(CACHE + "broadcast.DOWNLOADED") != null);

		AudioCacheMap a = new AudioCacheMap(null);
		a.load(app, "first.dat", new CancelSignal());
		// first.dat on disk records the URI, while the current map, second.dat's, does not.
		assertTrue(a.isCachedFile(uri));
		assertFalse(service.isCached(uri));
	}
}
