/*
 * Robolectric tests that drive the app's start-up and main screen. They cover the timed splash,
 * the first-run showcase steps, drawer navigation, back handling, the offline alert and the help
 * screen. The splash tests advance the main looper clock by hand and read started intents from the
 * activity shadow. The Main tests read the shared default preferences and the view tree. The
 * helpers at the end build drawer rows and find visible ShowcaseViews so the tests can check them.
 */
package com.gmail.orrett3.cloudbrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.gmail.orrett3.cloudbrowse.Dropbox.DropboxMainFragment;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.NetworkAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import calsavo.FileExplorerTabActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The Robolectric application context, used for default SharedPreferences, system services and
	 * string resources.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void splashShowsThenOpensMainAfterThreeSeconds() {
		// setup() runs create, start and resume. At that point the splash has one content child,
		// no support action bar, and has not yet started anything.
		FullScreenSplash splash = Robolectric.buildActivity(FullScreenSplash.class).setup().get();
		ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		assertNull(splash.getSupportActionBar());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Advancing the main looper clock by three seconds runs the messages due by then, so the
		// splash's delayed start of Main happens here and not before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashLeftByBackOrRotationOpensMainOnceAtMost() {
		ActivityController<FullScreenSplash> c = Robolectric.buildActivity(FullScreenSplash.class).setup();
		// recreate() rebuilds the activity as a rotation would. getNextStartedActivity removes the
		// intent it returns, so a non-null result followed by null means Main was started exactly
		// once.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotNull(shadowOf(c.get()).getNextStartedActivity());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		c = Robolectric.buildActivity(FullScreenSplash.class).setup();
		// Back is pressed and the activity destroyed before the three seconds pass, so no start of
		// Main may follow.
		c.get().onBackPressed();
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void splashTurnedOffOpensMainAtOnce() {
		// With SHOW_SPLASH stored as false, Main must already be started during setup(), without
		// any looper time passing.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(Constants.SHOW_SPLASH, false).commit();
		FullScreenSplash splash = Robolectric.buildActivity(FullScreenSplash.class).setup().get();
		assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstRunShowsBothStepsAndLocksNavigationUntilTheSecondHides() {
		// first_run is not set here, and the preference reads below default it to true, so this
		// start counts as a first run.
		Main main = Robolectric.buildActivity(Main.class, new Intent(app(), Main.class)).setup().get();
		AppDriver.idle();
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
		ShowcaseView first = showcase(main);
		assertNotNull(first);
		// Drawn only when its target, the home button, lies inside it
		assertTrue(first.getShowcaseX() > 0 && first.getShowcaseY() > 0);

		// Drawer row 1 opens Dropbox in the drawer test, so finding the file browser still in
		// place shows that navigation is locked while the first step shows.
		AppDriver.clickDrawer(main, 1);
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);

		first.hide();
		AppDriver.idle();
		ShowcaseView second = showcase(main);
		assertNotNull(second);
		assertTrue(second != first);
		// first_run is still true after only the first step, because it is written false only once
		// the second step hides.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("first_run", true));

		second.hide();
		AppDriver.idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("first_run", true));
	}

	@Test
	public void drawerSwapsScreensAndBackReturnsToTheFileBrowser() {
		Main main = AppDriver.startMain(null);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// There are seven rows: 0 is File Browser, 1 to 5 each carry a logo drawable, and 6 is
		// Exit.
		assertEquals(7, drawer.getAdapter().getCount());
		assertEquals("File Browser", ((TextView) row(drawer, 0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Exit", ((TextView) row(drawer, 6).findViewById(android.R.id.text1)).getText().toString());
		for (int i = 1; i <= 5; i++) {
			assertNotNull(((ImageView) row(drawer, i).findViewById(R.id.drawer_logo)).getDrawable());
		}
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
		assertEquals("File Browser", main.getSupportActionBar().getTitle().toString());

		AppDriver.clickDrawer(main, 1);
		assertTrue(AppDriver.content(main) instanceof DropboxMainFragment);
		assertEquals("Dropbox", main.getSupportActionBar().getTitle().toString());

		// Back from a provider screen returns to the file browser fragment and restores its title.
		main.onBackPressed();
		AppDriver.idle();
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
		assertEquals("File Browser", main.getSupportActionBar().getTitle().toString());

		AppDriver.clickDrawer(main, 6);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backAfterRecreationLeavesTheFileBrowser() {
		// first_run is stored as false so that this start is a normal one, without the showcase
		// steps.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("first_run", false).commit();
		ActivityController<Main> c = Robolectric.buildActivity(Main.class, new Intent(app(), Main.class)).setup();
		AppDriver.idle();
		// recreate() leaves a new Main instance behind the controller. Back on its file browser
		// must still finish the activity.
		Main main = c.recreate().get();
		AppDriver.back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void noNetworkShowsTheAlertOnTheFileBrowserAndOnAProvider() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection. The alert shows on start and again when the
		// Dropbox row is opened after it was dismissed.
		shadowOf(cm).setActiveNetworkInfo(null);
		Main main = AppDriver.startMain(null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof NetworkAlertDialog);
		ShadowDialog.getLatestDialog().dismiss();

		AppDriver.clickDrawer(main, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof NetworkAlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void helpOpensFromTheMenuAndShowsItsText() {
		Main main = AppDriver.startMain(null);
		AppDriver.menu(main, R.id.menu_help);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
		// HelpActivity is built from the intent that Main started, and its first content child
		// must be a TextView holding help_text.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
		View content = ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app().getString(R.string.help_text), ((TextView) content).getText().toString());
	}

	private static View row(ListView list, int position) {
		// With a null convertView the adapter inflates a new row, so rows are checked even if they
		// were never laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Takes the last visible ShowcaseView in a depth-first walk of the decor view, or null when
	 * there is none.
	 */
	private static ShowcaseView showcase(Main main) {
		List<ShowcaseView> found = new ArrayList<ShowcaseView>();
		collect(main.getWindow().getDecorView(), found);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	private static void collect(View v, List<ShowcaseView> found) {
		// Only views whose visibility is VISIBLE are collected, so a showcase that is still
		// attached but not visible does not count.
		if (v instanceof ShowcaseView && v.getVisibility() == View.VISIBLE) {
			found.add((ShowcaseView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}
}
