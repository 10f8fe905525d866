/*
 * Drives the app's Box screen end to end under Robolectric against the server process, working the
 * UI as a user would. Each test starts from the Box folder seeded in setUp and signs in through
 * open(), which answers the sign-in activity Main starts for a result. It then clicks, selects and
 * picks menu items, and waits for the listing or for files to appear on disk. Files written under
 * the Box CloudFolder show up in the app's listings, and what the app changes appears there too,
 * so box() reads results back directly.
 */
package com.gmail.orrett3.cloudbrowse.Box;

import static com.gmail.orrett3.cloudbrowse.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.gmail.orrett3.cloudbrowse.AppDriver;
import com.gmail.orrett3.cloudbrowse.CloudServerProcess;
import com.gmail.orrett3.cloudbrowse.Main;
import com.gmail.orrett3.cloudbrowse.R;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import calsavo.FileExplorerTabActivity;
import standin.CloudFolder;

@RunWith(RobolectricTestRunner.class)
public class BoxTest {

	/**
	 * Set by open() and replaced in aFolderGoneMeanwhileListsItsParent; every helper reads the
	 * current value.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		// The server is shared by all tests, while clean() wipes the Box folder so every test
		// starts from exactly docs/d.txt and notes.txt, whatever earlier tests left.
		CloudServerProcess.ensureStarted();
		clean(CloudFolder.of(CloudFolder.BOX));
		put(box("docs/d.txt"), "d");
		put(box("notes.txt"), "hi");
		// The folder downloads are written to must exist before any test downloads.
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
	}

	@Test
	public void signsInListsTheRootOpensAFolderAndGoesBack() throws Exception {
		put(box("docs/site.weblink"), "https://example.com"); // a web link, not listed
		open(null);
		click(main, "docs");
		waitFor(main, "d.txt");
		// The path bar joins the provider's root label and the folder names, so one level down
		// reads Box/docs.
		assertEquals("Box/docs", path());
		back(main);
		waitFor(main, "docs", "notes.txt");
		back(main);
		// A second back, from the root, leaves the Box screen for the local file explorer.
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
		// signed in with the kept token
		AppDriver.clickDrawer(main, 2);
		// No activity is started for a result this time, so the token saved by the first sign-in
		// is reused.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		waitFor(main, "docs", "notes.txt");
	}

	@Test
	public void newFolderRenameCopyMoveAndDelete() throws Exception {
		put(box("b.txt"), "b");
		put(box("docs/docs/old.txt"), "o");
		open(null);
		menu(main, R.id.menu_new_folder);
		answer("made");
		waitFor(main, "docs", "made", "b.txt", "notes.txt");
		// a taken name adds nothing
		menu(main, R.id.menu_new_folder);
		answer("made");
		// Finding a single kept and no made after this rename shows that the second create made no
		// duplicate.
		select(main, "made");
		menu(main, R.id.menu_rename);
		answer("kept");
		waitFor(main, "docs", "kept", "b.txt", "notes.txt");
		select(main, "notes.txt");
		menu(main, R.id.menu_rename);
		answer("n.txt");
		waitFor(main, "docs", "kept", "b.txt", "n.txt");
		select(main, "n.txt");
		menu(main, R.id.menu_copy);
		// With a copy pending, clicking a folder only opens it; the paste waits for confirm().
		click(main, "docs");
		waitFor(main, "docs", "d.txt");
		// refresh inside docs, which holds a docs, lists docs itself and pastes there
		put(box("docs/e.txt"), "e");
		menu(main, R.id.menu_refresh);
		waitFor(main, "docs", "d.txt", "e.txt");
		confirm(main);
		waitFor(main, "docs", "d.txt", "e.txt", "n.txt");
		back(main);
		waitFor(main, "docs", "kept", "b.txt", "n.txt");
		select(main, "b.txt");
		menu(main, R.id.menu_move);
		click(main, "kept");
		// waitFor with no names waits for the empty listing of kept before pasting into it.
		waitFor(main);
		confirm(main);
		waitFor(main, "b.txt");
		back(main);
		waitFor(main, "docs", "kept", "n.txt");
		select(main, "n.txt");
		menu(main, R.id.menu_delete);
		// The delete prompt is answered with no text.
		answer(null);
		waitFor(main, "docs", "kept");
		// The copy in docs keeps the content notes.txt had, although the root n.txt it came from
		// was deleted.
		assertEquals("hi", read(box("docs/n.txt")));
		assertEquals("b", read(box("kept/b.txt")));
	}

	@Test
	public void sharesTheLinksOfAFolderAndAFile() throws Exception {
		open(null);
		menu(main, R.id.menu_select_all);
		menu(main, R.id.menu_share);
		String text = waitStarted(main).<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
				.getStringExtra(Intent.EXTRA_TEXT);
		// Each link must end in a newline, so every selected item, folder or file, gets its own
		// line built from its filePath.
		assertTrue(text, text.contains("https://app.box.com/s/" + item(main, "docs").filePath + "\n")
				&& text.contains("https://app.box.com/s/" + item(main, "notes.txt").filePath + "\n"));
	}

	@Test
	public void downloadsOneFileAndABatchOfThree() throws Exception {
		put(box("c.txt"), "c");
		put(box("e.txt"), "e");
		open(null);
		select(main, "notes.txt");
		menu(main, R.id.menu_download);
		// waitRead polls, because the download runs in the background.
		waitRead(download("notes.txt"), "hi");
		// After a single download the app starts an activity to open the saved file, with the
		// file's Uri as its data.
		assertEquals(Uri.fromFile(download("notes.txt")), waitStarted(main).getData());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Download Complete", shadowOf(nm).getNotification(24).extras.getString("android.title"));

		download("notes.txt").delete();
		// Toasts are counted from here, so the single download's toasts stay out of the
		// comparison.
		int toasts = ShadowToast.shownToastCount();
		// Select adds to what is already selected, so this batch holds three files.
		select(main, "c.txt"); // notes.txt is still selected
		select(main, "e.txt");
		menu(main, R.id.menu_download);
		Callable<Boolean> done = new Callable<Boolean>() {
			public Boolean call() {
				return "Download complete".equals(ShadowToast.getTextOfLatestToast());
			}
		};
		AppDriver.waitUntil("notice", done);
		assertEquals("hi" + "c" + "e", read(download("notes.txt")) + read(download("c.txt")) + read(download("e.txt")));
		// A clean batch of three shows two toasts, the latest being Download complete.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		// c.txt, deleted on the server meanwhile, fails alone (a toast) and the batch goes on with notes.txt
		download("notes.txt").delete();
		download("c.txt").delete();
		box("c.txt").delete();
		// The same three-file selection is downloaded again, although c.txt is now gone from the
		// server.
		menu(main, R.id.menu_download);
		AppDriver.waitUntil("notice", done);
		assertEquals("hi", read(download("notes.txt")));
		assertFalse(download("c.txt").exists());
		// Five minus the first batch's two leaves three toasts for this batch: one more than a
		// clean batch, for c.txt's failure.
		assertEquals(toasts + 5, ShadowToast.shownToastCount());
	}

	@Test
	public void castsAnMp3AndOffersATextFileForDownload() throws Exception {
		put(box("song.mp3"), "mp3");
		open(null);
		final VideoCastManager cast = VideoCastManager.getInstance();
		// The route item is pressed only when no device is connected, so the test does not depend
		// on what an earlier test left.
		if (!cast.isConnected())
			menu(main, R.id.media_route_menu_item);
		click(main, "song.mp3");
		AppDriver.waitUntil("cast", new Callable<Boolean>() {
			public Boolean call() {
				return cast.getRemoteMediaInformation() != null;
			}
		});
		// The cast content id is the file's content endpoint for its filePath, with the current
		// access token as a query parameter.
		assertEquals("https://api.box.com/2.0/files/" + item(main, "song.mp3").filePath + "/content?access_token="
				+ BoxMainFragment.accessToken, cast.getRemoteMediaInformation().getContentId());
		// The route item is pressed again before the text file is tapped, and the prompt the tap
		// brings is accepted to download it.
		menu(main, R.id.media_route_menu_item);
		click(main, "notes.txt");
		answer(null);
		waitRead(download("notes.txt"), "hi");
	}

	@Test
	public void uploadsWhatAnotherAppShares() throws Exception {
		File f = put(new File(Environment.getExternalStorageDirectory(), "up.txt"), "up");
		// first a content Uri, which has no media store path: its content goes up
		Uri content = Uri.parse("content://com.example.files/c%231.txt");
		// Robolectric's content resolver serves this stream for the Uri; the uploaded name is the
		// decoded last segment, %23 becoming #, as docs/c#1.txt shows.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new ByteArrayInputStream("c".getBytes()));
		// open() first checks that Main shows no screen while the share is pending, then signs in.
		open(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(content, Uri.fromFile(f)))));
		click(main, "docs");
		waitFor(main, "d.txt");
		// Confirming uploads into the folder on screen, docs, and finishes Main.
		confirm(main);
		assertTrue(main.isFinishing());
		// Read before startUploader so the same start intent can be replayed below.
		Intent start = shadowOf(main).peekNextStartedService();
		UploaderService service = startUploader(main);
		waitRead(box("docs/up.txt"), "up");
		waitRead(box("docs/c#1.txt"), "c");
		AppDriver.waitUntil("stopped", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		// the same share again, its file gone meanwhile: skipped, and the service still stops
		f.delete();
		// A second service built from the same intent, with start id 2.
		UploaderService again = Robolectric.buildService(UploaderService.class, start).create().startCommand(0, 2).get();
		AppDriver.waitUntil("stopped again", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(again).isStoppedBySelf();
			}
		});
	}

	@Test
	public void aFolderGoneMeanwhileListsItsParent() throws Exception {
		open(null);
		clean(box("docs"));
		click(main, "docs");
		waitFor(main, "notes.txt");
		// The failed listing of the deleted docs falls back to its parent, so the path returns to
		// the root.
		assertEquals("Box", path());
		// a root that cannot be listed (a refused token) has no parent: it shows nothing, still bound to the root
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("boxAccessToken", "expired=1").commit();
		// A new Main picks up the refused token saved just before.
		main = AppDriver.startMain(null);
		AppDriver.clickDrawer(main, 2);
		final BoxMainFragment box = (BoxMainFragment) AppDriver.content(main);
		// The fragment binds Box to the root id "0" even though listing it fails.
		AppDriver.waitUntil("root", new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(box.getRealPath("Box"));
			}
		});
		assertTrue(names(main).isEmpty());
	}

	/**
	 * Starts Main, with a share intent if given, signs in to Box and returns once the root lists
	 * names. The activity Main asks for is resolved through the package manager, built and set up
	 * so it sets its result, and that result is handed back to Main; clearing the started
	 * activities afterwards keeps later checks from seeing this request.
	 */
	private void open(Intent send) throws Exception {
		main = AppDriver.startMain(send);
		if (send != null) {
			// While a share is pending, drawer row 0 shows no screen.
			AppDriver.clickDrawer(main, 0);
			assertNull(AppDriver.content(main));
		}
		AppDriver.clickDrawer(main, 2);
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity auth = Robolectric.buildActivity(Class.forName(main.getPackageManager().resolveActivity(req, 0)
				.activityInfo.name).asSubclass(Activity.class), req).setup().get();
		shadowOf(main).receiveResult(req, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		shadowOf(main).clearNextStartedActivities();
		AppDriver.waitUntil("root", new Callable<Boolean>() {
			public Boolean call() {
				return !names(main).isEmpty();
			}
		});
	}

	/**
	 * The file behind a Box path, used both to seed the server and to check what the app changed.
	 */
	private static File box(String path) {
		return CloudFolder.file(CloudFolder.BOX, path);
	}

	/**
	 * The text of the path bar above the listing.
	 */
	private String path() {
		return ((TextView) main.findViewById(R.id.current_path_view)).getText().toString();
	}
}
