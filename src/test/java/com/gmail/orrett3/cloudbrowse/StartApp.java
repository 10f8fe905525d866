/*
 * Starts the app the way a launcher does and prints the screen. The splash is shown, and after
 * three seconds of looper time its started intent is used to build Main. The output lists the
 * action bar title, each drawer row, and the file browser's entries.
 */
package com.gmail.orrett3.cloudbrowse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import calsavo.FileInfo;

/**
 * The README's start command: launches the app from its launcher activity, with the stand-in cloud server up,
 * and prints what the screen shows. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudServerProcess.ensureStarted();
		FullScreenSplash splash = Robolectric.buildActivity(FullScreenSplash.class).setup().get();
		System.out.println("Splash showing, waiting 3 s");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Main is built from the intent the splash actually started, not from a new one, so any
		// extras the splash sets are kept.
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		AppDriver.idle();

		System.out.println("Title: " + main.getSupportActionBar().getTitle());
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		String[] titles = main.getResources().getStringArray(R.array.nav_array);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			android.view.View row = drawer.getAdapter().getView(i, null, drawer);
			CharSequence text = ((TextView) row.findViewById(android.R.id.text1)).getText();
			boolean logo = ((ImageView) row.findViewById(R.id.drawer_logo)).getDrawable() != null;
			// A row with a logo drawable prints the nav_array title at its index and marks it with
			// "(logo)". Other rows print their text view.
			System.out.println("Drawer row " + i + ": " + (logo ? titles[i] + " (logo)" : text));
		}
		ListView files = (ListView) main.findViewById(R.id.file_path_list);
		System.out.println("File list (" + files.getAdapter().getCount() + " entries):");
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			FileInfo f = (FileInfo) files.getAdapter().getItem(i);
			// Folders are marked with a "[dir] " prefix, using FileInfo's IsDir flag.
			System.out.println("  " + (f.IsDir ? "[dir] " : "") + f.fileName);
		}
	}
}
