/*
 * Gives the app's display name, preferring the string resource of the manifest label and falling
 * back to the package manager's label.
 */
package com.prileZa.BestNewRingtones;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name as the screens show it: getIndex gives the resource of the app's label, and
 * getName the name it holds.
 */
public final class AppLabel {

	private AppLabel() {
	}

	/** The string resource of the app's label, or 0 when the label is no resource. */
	public static int getIndex(Context context) {
		// labelRes is 0 when the manifest label is a literal string rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int index) {
		if (index != 0) {
			try {
				return context.getString(index);
			} catch (Resources.NotFoundException e) {
				// Fall back to the label the package manager gives.
			}
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
