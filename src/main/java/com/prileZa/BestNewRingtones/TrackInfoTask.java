/*
 * A subclass implements doInBackground and, on failure, returns fail(...), which records the
 * response and code in fields that onPostExecute reads on the main thread. A non-null result goes
 * to onTrackInfoLoaded, a null one to onTrackInfoFailed. AsyncTask makes the fields written in
 * doInBackground visible to onPostExecute.
 */
package com.prileZa.BestNewRingtones;

import android.os.AsyncTask;

/**
 * The base of the track info lookups (AssetInfoTask, UrlInfoTask, StreamInfoTask). The lookup
 * runs in the background and reports once, on the main thread, through its Callback. A task
 * cancelled with cancel(true) reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
	/** The server answered, but not with a statistics line. */
	public static final int ERROR_BAD_RESPONSE = -1;
	/** The track or page could not be read at all. */
	public static final int ERROR_UNREADABLE = -2;
	/** The server answered with an HTTP error status. */
	public static final int ERROR_HTTP_STATUS = -3;

	public interface Callback {
		void onTrackInfoLoaded(StreamMetadata metadata);

		/** response is what came back (or why nothing did); code is one of the ERROR_ values. */
		void onTrackInfoFailed(String response, int code);
	}

	private final Callback callback;
	/**
	 * Only read when the result is null; a subclass that returns null without calling fail reports
	 * a null response and code 0.
	 */
	private String failedResponse;
	private int failedCode;

	protected TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	/** Called from doInBackground, which then returns null. */
	protected StreamMetadata fail(String response, int code) {
		// A null response becomes "", so onTrackInfoFailed never gets null through fail.
		failedResponse = response != null ? response : "";
		failedCode = code;
		return null;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// With no callback the result is dropped.
		if (callback == null || isCancelled())
			return;
		if (metadata != null)
			callback.onTrackInfoLoaded(metadata);
		else
			callback.onTrackInfoFailed(failedResponse, failedCode);
	}
}
