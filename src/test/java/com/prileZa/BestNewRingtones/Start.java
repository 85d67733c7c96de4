/*
 * JUnit entry point that launches the app's launcher screen through AppHost and prints its
 * description.
 */
package com.prileZa.BestNewRingtones;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches the launcher activity named by -Dscreen (the first one without it)
 * as the system would, and prints what the screen shows. See README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Activity screen = new AppHost().launch(System.getProperty("screen"), null).get();
		String shown = AppHost.describe(screen);
		System.out.println(shown);
		// Passes only if the description contains the player section and the activity has not
		// finished itself on start.
		assertTrue(shown, shown.contains("[player]") && !screen.isFinishing());
	}
}
