/*
 * Resolves colours and resource ids from a Context's theme and picks readable text colours for a
 * background. getToolbarColor reuses getAttrColor under a wrapped theme, and the two text helpers
 * work on any ARGB int.
 */
package com.prileZa.BestNewRingtones;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme: an attribute's colour or resource, the toolbar's colour, and the
 * colours that read on it.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour the theme gives attr, or 0 when it gives none. */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references, so an attribute pointing at a colour resource
		// arrives as that colour or as the resource's id.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A colour literal comes back inline in data; any other resolved resource, such as a
		// colour state list, is read through ContextCompat.getColor.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
	}

	/** The resource (for instance a style) the theme gives attr, or 0 when it gives none. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs false a reference stays TYPE_REFERENCE with the target's id in data;
		// other values report the resource they came from, or 0.
		if (!context.getTheme().resolveAttribute(attr, value, false)) {
			return 0;
		}
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
	}

	/** The toolbar's colour under the toolbar theme toolbarTheme: its colorPrimary. */
	public static int getToolbarColor(Context context, int toolbarTheme) {
		// The wrapper lays toolbarTheme over the context's theme without changing the context
		// itself.
		return getAttrColor(new ContextThemeWrapper(context, toolbarTheme), R.attr.colorPrimary);
	}

	/** Near-black on a light background, white on a dark one. */
	public static int getTextColor(int backgroundColor) {
		// calculateLuminance runs from 0 for black to 1 for white; white's 1.0 picks the
		// near-black, and black's 0 picks opaque white.
		return ColorUtils.calculateLuminance(backgroundColor | 0xFF000000) > 0.5 ? 0xDE000000 : 0xFFFFFFFF;
	}

	/** color halfway to the background: still readable, and told apart from color itself. */
	public static int getSecondaryColor(int backgroundColor, int color) {
		// The background is made opaque and alpha is blended too, so an opaque colour gives an
		// opaque result: white on black gives mid-grey 0xFF7F7F7F.
		return ColorUtils.blendARGB(color, backgroundColor | 0xFF000000, 0.5f);
	}
}
