/*
 * Deletes the given paths on a background thread and passes one combined result to an optional
 * listener on the main thread.
 */
package com.prileZa.BestNewRingtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already absent counts as deleted; a failed delete makes the result
			// false, but the loop still tries the rest.
			if (file.exists() && !file.delete())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null listener is allowed, and the result is then dropped.
		if (listener != null)
			listener.onResult(success);
	}
}
