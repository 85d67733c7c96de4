/*
 * Runs one save per queued intent on the IntentService worker, with a fresh CancelSignal each
 * time. A CANCEL intent bypasses that queue in onStartCommand and cancels the save that is
 * running. Replies are local broadcasts named after the service, e.g.
 * com.prileZa.BestNewRingtones.AudioCacheSaver.broadcast.SAVED, so AudioCacheUpdater's replies
 * carry its own prefix.
 */
package com.prileZa.BestNewRingtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService.getCache(FILENAME) holds to that file, on the worker
 * thread, and answers SAVED, CANCELLED or ERROR with the request's extras. AudioCacheService
 * starts it with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.prileZa.BestNewRingtones.extra.FILENAME";
	public static final String ACTION_CANCEL = "com.prileZa.BestNewRingtones.AudioCacheSaver.action.CANCEL";

	/**
	 * Volatile because the worker sets it and the main thread reads it in onStartCommand.
	 */
	protected volatile Cancellable cancelToken;
	private final String broadcastPrefix;

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	AudioCacheSaver(String name) {
		super(name);
		broadcastPrefix = "com.prileZa.BestNewRingtones." + name + ".broadcast.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setContentTitle(getString(R.string.saving_audio_cache))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
	}

	/** A cancel is seen at once, on the main thread, while the worker may be saving. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Matching on the suffix lets a subclass's CANCEL action work too. Not calling super keeps
		// the cancel out of the worker's queue, where it would wait behind the save it should
		// stop.
		if (intent != null && intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
			Cancellable token = cancelToken;
			if (token != null)
				token.cancel();
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// null when the service no longer holds this file's map, which is answered with ERROR.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map == null) {
			reply(intent, "ERROR");
			return;
		}
		cancelToken = new CancelSignal();
		try {
			reply(intent, map.save(this, filename, cancelToken) ? "SAVED" : "CANCELLED");
		} catch (IOException ex) {
			ex.printStackTrace();
			reply(intent, "ERROR");
		}
	}

	/** Sends the event with every extra of the request. */
	protected void reply(Intent request, String event) {
		Intent broadcast = new Intent(broadcastPrefix + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver tell which file and request the reply is
		// about.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
