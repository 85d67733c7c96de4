/*
 * Downloads one URL to one file per queued Intent on the IntentService worker thread, and reports
 * each step as a local broadcast that also carries every extra of the request. A cancel arrives as
 * an ACTION_CANCEL intent with the same FROM_URI: onStartCommand marks the uri and trips the
 * running job's token at once, and the cancel intent later passes through the queue to clear the
 * mark. The worker publishes the current key and token in volatile fields shared with the main
 * thread. Data goes to a ".part" file, which replaces the target only after the whole body has
 * been read.
 */
package com.prileZa.BestNewRingtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. Every broadcast
 * carries the request's extras back (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, …):
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR with
 * ERROR_MESSAGE. The file is written beside TO_PATH and renamed only when complete.
 */
public class FileDownloader extends IntentService {
	/**
	 * Prefix for extra names, so "FROM_URI" is read as EXTRA + "FROM_URI".
	 */
	static final String EXTRA = "com.prileZa.BestNewRingtones.extra.";
	/**
	 * Prefix for broadcast actions; the event name, such as "PROGRESS", is appended to it.
	 */
	static final String BROADCAST = "com.prileZa.BestNewRingtones.FileDownloader.broadcast.";
	public static final String ACTION_CANCEL = "com.prileZa.BestNewRingtones.FileDownloader.action.CANCEL";

	/** Uris cancelled before or while their download ran; the CANCEL request clears its mark. */
	private final Set<String> cancelledKeys = ConcurrentHashMap.newKeySet();
	/**
	 * Set by the worker for the job it runs and cleared when that job ends; read by onStartCommand
	 * on the main thread.
	 */
	private volatile String currentKey;
	private volatile Cancellable currentToken;

	public FileDownloader() {
		super("FileDownloader");
	}

	/** A cancel is seen at once, on the main thread, while the worker may be downloading. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a running
		// download without waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String key = intent.getStringExtra(EXTRA + "FROM_URI");
			if (key != null) {
				cancelledKeys.add(key);
				Cancellable token = currentToken;
				// The token is tripped only when the running job has this uri; a job still in the
				// queue is stopped later by the mark.
				if (token != null && key.equals(currentKey))
					token.cancel();
			}
		}
		// Every intent, the cancel included, is still queued, and onHandleIntent clears the mark
		// when the cancel's turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String key = intent.getStringExtra(EXTRA + "FROM_URI");
		// Example: the queue holds download A, then cancel A. A is handled first, sees the mark
		// and reports CANCELLED; the cancel then removes the mark, so a later download of A runs
		// normally.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			if (key != null)
				cancelledKeys.remove(key);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// A missing or empty uri or path is reported as ERROR without opening any connection.
		if (key == null || key.length() == 0 || toPath == null || toPath.length() == 0) {
			send(intent, "ERROR", EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, key));
			return;
		}
		// The token is published before the cancelled keys are read, so a CANCEL arriving in
		// between is seen either here or by onStartCommand through the token.
		Cancellable token = new CancelSignal();
		currentToken = token;
		currentKey = key;
		File target = new File(toPath);
		File part = new File(toPath + ".part");
		try {
			if (cancelledKeys.contains(key)) {
				send(intent, "CANCELLED", null, null);
				return;
			}
			send(intent, "DOWNLOADING", null, null);
			// An existing target is kept unless OVERWRITE is true, and the job then reports
			// DOWNLOADED without fetching.
			if (!target.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				fetch(intent, key, part, token);
				// fetch returns normally when it is cancelled mid-stream, so the token decides
				// here whether the partial file is discarded.
				if (token.isCancelled()) {
					part.delete();
					send(intent, "CANCELLED", null, null);
					return;
				}
				// The old target is removed before the rename; if the rename still fails, the
				// IOException thrown below also deletes the part file.
				if (target.exists())
					target.delete();
				if (!part.renameTo(target))
					throw new IOException(getString(R.string.download_failed, key));
			}
			send(intent, "DOWNLOADED", null, null);
		} catch (IOException ex) {
			// Any I/O failure, including an HTTP status or a refused type raised by fetch, leaves
			// no part file behind.
			part.delete();
			// Some IOExceptions carry no message, so the exception's own text is sent instead.
			String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			send(intent, "ERROR", EXTRA + "ERROR_MESSAGE", message);
		} finally {
			// Cleared in every outcome, so a cancel arriving after this job cannot trip a token
			// that no longer runs anything.
			currentToken = null;
			currentKey = null;
		}
	}

	/** Copies the body into part, refusing an error status or an unacceptable content type. */
	private void fetch(Intent intent, String key, File part, Cancellable token) throws IOException {
		// The uri itself is the address; a malformed one throws MalformedURLException, an
		// IOException, and is reported as ERROR.
		HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
		try {
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Only 200 is accepted; any other status aborts before a byte is written.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException(getString(R.string.download_http_error, code, key));
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				// Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
				// "audio/mpeg" against each refused type, ignoring case.
				String mime = type.split(";")[0].trim();
				for (String bad : refused)
					if (bad.equalsIgnoreCase(mime))
						throw new IOException(getString(R.string.download_wrong_type, mime, key));
			}
			// This is -1 when the server sends no length; done then never equals total, and
			// progress is reported only every 64 KiB.
			long total = connection.getContentLengthLong();
			// Creates the target's folder, since the part file sits beside the target.
			part.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				long done = 0;
				long lastReport = 0;
				// The token is checked before every read, so a cancel stops the copy within one 16
				// KiB chunk; the loop also ends at end of stream, when read returns -1.
				for (int n; !token.isCancelled() && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// Example: with a total of 150000 bytes and every read filling the buffer,
					// reports go out at 65536, 131072 and 150000.
					if (done - lastReport >= 65536 || done == total) {
						lastReport = done;
						Intent progress = new Intent(BROADCAST + "PROGRESS");
						progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						send(intent, progress);
					}
				}
			}
		} finally {
			// Runs even after an error status or a refused type, releasing the connection.
			connection.disconnect();
		}
	}

	private void send(Intent request, String event, String name, String value) {
		Intent broadcast = new Intent(BROADCAST + event);
		// Events such as DOWNLOADING pass a null name and add no extra.
		if (name != null)
			broadcast.putExtra(name, value);
		send(request, broadcast);
	}

	private void send(Intent request, Intent broadcast) {
		// Intent categories must all appear in a receiver's filter, so receivers have to list
		// CATEGORY_DEFAULT to get these broadcasts.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go in first and the broadcast's own extras over them, so an event
		// extra wins over a request extra of the same name.
		Intent extras = new Intent().putExtras(request);
		extras.putExtras(broadcast);
		broadcast.replaceExtras(extras);
		// Delivered within this process only.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
