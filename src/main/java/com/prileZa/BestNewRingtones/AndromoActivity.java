/*
 * Base for the app's screens. onCreate colours the status bar, calls the screen's setContentView,
 * and installs R.id.toolbar as the action bar when isToolbarEnabled(). onPostCreate then reports
 * the toolbar's colours and schedules the ad hook, which onDestroy cancels. Up navigation and
 * ParentResolver both go through findParentClassName, so they agree on which parent exists.
 */
package com.prileZa.BestNewRingtones;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It lays the screen out through setContentView(), sets up the
 * toolbar (R.id.toolbar) when isToolbarEnabled(), shows an Up arrow to the first reachable class
 * of getParentClassNamesArray(), hands the toolbar's colours to onToolbarSwatchReady once the
 * screen is built, and calls onDelayedAdLoad a moment after the screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether any parent screen of an activity can be started, that is whether one of the
	 * names of getParentClassNamesArray() is an activity of this app.
	 */
	public static class ParentResolver {
		/**
		 * style names the look the caller's toolbar is drawn in (the screens pass "material");
		 * whether a parent can be reached does not depend on it.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return findParentClassName(activity) != null;
		}
	}

	/**
	 * One second, in milliseconds, between onPostCreate and onDelayedAdLoad.
	 */
	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	/**
	 * Handler() binds to the looper of the thread that builds the activity. delayedAdLoad is the
	 * only message posted, so onDestroy can remove it by reference.
	 */
	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};
	private Toolbar toolbar;

	/** Only declared: the screens name themselves for analytics, which this build does not send. */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True when the screen colours the window itself; otherwise the status bar takes colorPrimaryDark. */
	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	/** A detail screen shows an Up arrow even without a reachable parent; Up then closes it. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Lays out the screen. */
	protected abstract void setContentView();

	/**
	 * Called once the screen is built, with the toolbar's colour and the colour that reads on it.
	 */
	protected abstract void onToolbarSwatchReady(int primaryColor, int secondaryColor);

	/** The first name of getParentClassNamesArray() that is an activity of this app, or null. */
	static String findParentClassName(AndromoActivity activity) {
		// Names are tried in order and the first declared one wins. For names {A, B} where only B
		// is in the manifest, A throws NameNotFoundException and B is returned. A null or empty
		// array gives null.
		String[] names = activity.getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					// ComponentName(activity, name) puts name in this app's package, so only
					// activities this app declares are found.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// Not in this app; try the next one.
				}
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window.setStatusBarColor exists from API 21 on; older systems keep the theme's status
		// bar.
		if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
		// The layout must be set before the toolbar is looked up below.
		setContentView();
		if (isToolbarEnabled()) {
			// A layout without R.id.toolbar leaves toolbar null, which also skips the colour
			// callback in onPostCreate.
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && (isParentReachable() || isDetailActivity())) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
			onToolbarSwatchReady(primaryColor, ThemeUtils.getTextColor(primaryColor));
		}
		// Posted once per creation of the activity. onDestroy removes it, so the hook does not run
		// after the screen is destroyed.
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** The screen's hook to load its ad once it is shown. */
	public void onDelayedAdLoad() {
	}

	/** Sets the title the toolbar shows. */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Finishes a screen's options menu, which the screen has inflated with inflater. With tintIcons
	 * the item icons take the colour that reads on the toolbar.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		if (tintIcons) {
			// The tint is the colour ThemeUtils.getTextColor picks for colorPrimary, the same pair
			// onPostCreate passes to onToolbarSwatchReady.
			int color = ThemeUtils.getTextColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			for (int i = 0; i < menu.size(); i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					// mutate() gives this icon its own state, so the filter does not spread to
					// other users of the same drawable.
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// With a reachable parent, Up opens it with CLEAR_TOP, which brings an instance
			// already in the task forward and closes those above it, then finishes this screen.
			String parent = findParentClassName(this);
			if (parent != null) {
				Intent intent = new Intent();
				intent.setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
			// Without a parent, a detail screen just closes; any other screen leaves Up to the
			// default handling.
			if (isDetailActivity()) {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
