/*
 * Clears and hides the given container and never shows an ad.
 */
package com.prileZa.BestNewRingtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: it loads no ad. The screen's ad
 * container is left empty and hidden, as it would be without an ad to show.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/** Would fetch fresh ads when the screen returns; there are none to fetch. */
	public static void refresh() {
	}
}
