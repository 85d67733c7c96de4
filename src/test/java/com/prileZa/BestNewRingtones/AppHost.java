/*
 * Drives the app under test. The constructor builds the AudioService and AudioCacheService once
 * and registers each under its bind intents, so bindService from a screen connects to those
 * instances. launch then starts a screen, and pump repeatedly delivers started intents to
 * onStartCommand, creating services on first use, and idles the main looper until a condition
 * holds and no start is pending. describe and texts turn the visible screen into plain text for
 * assertions.
 */
package com.prileZa.BestNewRingtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for a screen under Robolectric: it launches the launcher activity,
 * binds the screen to real AudioService and AudioCacheService instances, and hands every intent
 * the app starts to its service. Stand-in tracks last 90 s.
 */
class AppHost {
	/**
	 * The trailing dot lets PKG + "audio.action.PLAY" form a full action.
	 */
	static final String PKG = "com.prileZa.BestNewRingtones.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service instance the host drives, keyed by class; pump reuses an entry, so a started
	 * intent reaches the same instance a screen is bound to.
	 */
	final Map<Class<?>, Service> services = new HashMap<>();
	final AudioService audio;
	final AudioCacheService cache;
	/** Robolectric lists bound intents with the started ones; these two are only ever bound. */
	final Intent[] bindOnly;
	/**
	 * Goes up with each delivered start, so each onStartCommand gets a distinct start id.
	 */
	int startId;

	/**
	 * Robolectric's ShadowActivity keeps managed dialogs apart from the platform's: a dialog shown
	 * again is not prepared again, and none is saved and restored with the activity. This shadow
	 * lets the platform's own showDialog, dismissDialog and removeDialog run.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		Activity real;

		@ForType(Activity.class)
		interface Platform {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		protected void showDialog(int id) {
			// Routes the one-argument form through the two-argument one, as Activity does.
			showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// The reflector's @Direct call runs Activity's own method and bypasses this shadow, so
			// it does not recurse.
			return Reflector.reflector(Platform.class, real).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			Reflector.reflector(Platform.class, real).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			Reflector.reflector(Platform.class, real).removeDialog(id);
		}
	}

	AppHost() {
		// Every data source gets the same info with no preparation delay, so prepareAsync
		// completes on the next looper idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
		// Registered under both actions, so a bind with either one reaches this instance.
		audio = (AudioService) bind(AudioService.class, PKG + "audio.action.START", PKG + "audio.action.PLAY");
		// The (String) cast passes one null action, so an intent without action is registered; a
		// bare null would hand the varargs a null array and the loop would throw.
		cache = (AudioCacheService) bind(AudioCacheService.class, (String) null);
		// These must equal the bind intents in action and component, because pump compares them
		// with filterEquals.
		bindOnly = new Intent[] { new Intent(PKG + "audio.action.START", null, app, AudioService.class),
				new Intent(app, AudioCacheService.class) };
	}

	private Service bind(Class<? extends Service> type, String... actions) {
		// Only created, not started; onStartCommand comes later from pump.
		Service service = Robolectric.buildService(type).create().get();
		services.put(type, service);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			// onBind runs here once per action, before any screen binds, and Robolectric answers a
			// bindService with an equal intent using this component and binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, type), service.onBind(intent));
		}
		return service;
	}

	/** The launcher activity named screen (its simple class name), or the first one, with extras. */
	ActivityController<? extends Activity> launch(String screen, Intent extras) throws Exception {
		// setPackage keeps launcher activities of other packages out of the query.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			String name = info.activityInfo.name;
			// The dot before the name means "MainActivity" doesn't match "xMainActivity"; a null
			// or empty screen takes the first match.
			if (screen == null || screen.isEmpty() || name.endsWith("." + screen)) {
				Intent launch = new Intent(main).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (extras != null)
					launch.putExtras(extras);
				ActivityController<? extends Activity> c = Robolectric.buildActivity(
						Class.forName(name).asSubclass(Activity.class), launch).setup();
				pump();
				return c;
			}
		}
		throw new IllegalArgumentException("no launcher activity " + screen);
	}

	/** Hands started intents to their services and runs the main thread until nothing is left. */
	void pump() throws Exception {
		pumpUntil(() -> true);
	}

	void pumpUntil(BooleanSupplier done) throws Exception {
		// A wall-clock limit of 10 s for the whole loop; going past it fails the test.
		long end = System.currentTimeMillis() + 10_000;
		do {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Skips intents Robolectric recorded from bindService, which must not be delivered
				// as starts.
				if (intent.filterEquals(bindOnly[0]) || intent.filterEquals(bindOnly[1]))
					continue;
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				Service target = services.get(type);
				if (target == null) {
					// A service the host did not bind is created on its first start and kept for
					// later intents.
					target = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
					services.put(type, target);
				}
				target.onStartCommand(intent, 0, ++startId);
			}
			// Runs everything due on the main looper, including callbacks posted by the services
			// just started.
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep lets other threads post their results before the next round.
			Thread.sleep(5);
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
		} while (!done.getAsBoolean() || shadowOf(app).peekNextStartedService() != null);
	}

	/** What the screen shows: its title, the rows (the current one marked), the player bar. */
	static String describe(Activity activity) {
		StringBuilder out = new StringBuilder();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		out.append("[").append(toolbar != null ? toolbar.getTitle() : activity.getTitle()).append("]\n");
		// The screen must have R.id.recycler; without it the loop below throws
		// NullPointerException.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only attached children, the rows the RecyclerView has laid out, are listed, with " > "
		// before the activated one.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			out.append(row.isActivated() ? " > " : "   ").append(texts(row)).append('\n');
		}
		View bar = activity.findViewById(R.id.music_controls);
		out.append("[player] ").append(bar != null ? texts(bar) : "(none)").append('\n');
		return out.toString();
	}

	/** The visible texts and button labels under view, joined with " | ". */
	static String texts(View view) {
		// A hidden or gone view yields "", and so does everything under it.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		if (!(view instanceof ViewGroup))
			return view.getContentDescription() != null && view.isClickable() ? "(" + view.getContentDescription() + ")" : "";
		StringBuilder out = new StringBuilder();
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			String text = texts(group.getChildAt(i));
			if (!text.isEmpty())
				out.append(out.length() > 0 ? " | " : "").append(text);
		}
		return out.toString();
	}
}
