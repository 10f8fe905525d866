package com.gmail.orrett3.cloudbrowse;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Drives the app as a user would: starts Main as Android starts it and clicks its drawer.
 */
public class AppDriver {

	/** Main built, started and resumed with the given intent (a plain launch when null), the tutorial already seen. */
	public static Main startMain(Intent intent) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_run", false).commit();
		Intent start = intent == null ? new Intent() : intent;
		start.setClass(RuntimeEnvironment.getApplication(), Main.class);
		Main main = Robolectric.buildActivity(Main.class, start).setup().get();
		idle();
		return main;
	}

	public static void clickDrawer(Main main, int position) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer, position, drawer.getItemIdAtPosition(position));
		idle();
	}

	public static Fragment content(Main main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
