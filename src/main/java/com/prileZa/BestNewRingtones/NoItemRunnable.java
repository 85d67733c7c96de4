/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.prileZa.BestNewRingtones;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
	final Audio537566 outer;

	NoItemRunnable(Audio537566 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast
				.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
