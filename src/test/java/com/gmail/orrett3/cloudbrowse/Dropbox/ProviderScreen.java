/*
 * Holds the end-to-end jobs the provider screens that extend it must pass, run through Main's
 * drawer as a user would. Each subclass names its CloudFolder, root label, drawer row and token
 * key, and supplies the sign-in, the share check and the expected cast URL. setUp seeds
 * Photos/a.jpg and notes.txt, signIn opens the row, calls passSignIn and waits for notes.txt, and
 * the tests check files on disk, notifications, intents and toasts. Row 1 uses plain names and any
 * other row uses names with spaces.
 */
package com.gmail.orrett3.cloudbrowse.Dropbox;

import static com.gmail.orrett3.cloudbrowse.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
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
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import calsavo.FileExplorerTabActivity;
import standin.CloudFolder;

/** The jobs on one provider screen, as a user runs them from Main's drawer (the Dropbox and Bitcasa tests). */
@RunWith(RobolectricTestRunner.class)
public abstract class ProviderScreen {

	/**
	 * folder picks the server-side CloudFolder, root is the label the path bar starts with, and
	 * tokenKey is the preference the token is saved under.
	 */
	final String folder, root, tokenKey;
	/**
	 * The drawer row that opens this provider; it also picks the file and folder names below.
	 */
	final int row;
	/** Bitcasa's download and upload use names with a space (Dropbox puts its paths into URLs unencoded). */
	final String file, dir;

	protected ProviderScreen(String folder, String root, int row, String tokenKey) {
		this.folder = folder;
		this.root = root;
		this.row = row;
		this.tokenKey = tokenKey;
		// Row 1 gives c.txt and Photos; any other row gives q3 summary.txt and Tax 2024.
		file = row == 1 ? "c.txt" : "q3 summary.txt";
		dir = row == 1 ? "Photos" : "Tax 2024";
	}

	/** Passes the provider's sign-in after its drawer row was chosen. */
	protected abstract void passSignIn(Main main) throws Exception;

	/**
	 * Checks the intent started by select all then share, while the root holds Photos and
	 * notes.txt.
	 */
	protected abstract void checkShare(Main main);

	/** What is cast for Photos/a.jpg. */
	protected abstract String castUrl();

	@Before
	public void setUp() throws Exception {
		CloudServerProcess.ensureStarted();
		clean(CloudFolder.of(folder));
		put(cloud("Photos/a.jpg"), "jpg");
		put(cloud("notes.txt"), "hi");
		// The folder downloads are written to must exist before any test downloads into it.
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
	}

	Main signIn(Main sending) throws Exception {
		final Main main = sending == null ? AppDriver.startMain(null) : sending;
		AppDriver.clickDrawer(main, row);
		passSignIn(main);
		// Waits for notes.txt, which setUp seeds in every provider's root.
		AppDriver.waitUntil("root listing", new Callable<Boolean>() {
			public Boolean call() {
				return names(main).contains("notes.txt");
			}
		});
		// Sign-in must leave a token in the default preferences under tokenKey.
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(main).getString(tokenKey, null));
		return main;
	}

	@Test
	public void signInListsTheRootOpensAFolderAndGoesBack() throws Exception {
		Main main = signIn(null);
		// The root lists exactly the two seeded items, in this order.
		assertEquals(Arrays.asList("Photos", "notes.txt"), names(main));
		// The listing reached the screen through AsyncTaskManager, which closed its progress dialog
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(main, "Photos");
		waitFor(main, "a.jpg");
		// The path bar reads the root label followed by /Photos.
		assertEquals(root + "/Photos", ((TextView) main.findViewById(R.id.current_path_view)).getText().toString());
		back(main);
		waitFor(main, "Photos", "notes.txt");
		back(main);
		// Back from the root leaves the provider for the local file explorer.
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
	}

	@Test
	public void newFolderRenameCopyMoveAndDelete() throws Exception {
		put(cloud("b.txt"), "b");
		Main main = signIn(null);
		menu(main, R.id.menu_new_folder);
		answer("made");
		waitFor(main, "made", "Photos", "b.txt", "notes.txt");
		select(main, "notes.txt");
		menu(main, R.id.menu_rename);
		answer("n.txt");
		waitFor(main, "made", "Photos", "b.txt", "n.txt");
		select(main, "n.txt");
		menu(main, R.id.menu_copy);
		click(main, "Photos");
		waitFor(main, "a.jpg");
		// Confirming pastes the copy into the folder on screen.
		confirm(main);
		waitFor(main, "a.jpg", "n.txt");
		back(main);
		waitFor(main, "made", "Photos", "b.txt", "n.txt");
		select(main, "b.txt");
		menu(main, R.id.menu_move);
		click(main, "made");
		// The empty listing of made must show before the paste.
		waitFor(main);
		confirm(main);
		waitFor(main, "b.txt");
		back(main);
		waitFor(main, "made", "Photos", "n.txt");
		select(main, "n.txt");
		menu(main, R.id.menu_delete);
		answer(null);
		waitFor(main, "made", "Photos");
		assertEquals("hi", read(cloud("Photos/n.txt")));
		assertEquals("b", read(cloud("made/b.txt")));
		// Rename and move leave nothing under the old root names on the server.
		assertFalse(cloud("n.txt").exists() || cloud("b.txt").exists());
	}

	@Test
	public void shares() throws Exception {
		Main main = signIn(null);
		menu(main, R.id.menu_select_all);
		menu(main, R.id.menu_share);
		checkShare(main);
	}

	@Test
	public void downloadsOneFileAndABatch() throws Exception {
		put(cloud("Photos/" + file), "cc");
		Main main = signIn(null);
		click(main, "Photos");
		waitFor(main, "a.jpg", file);
		select(main, file);
		menu(main, R.id.menu_download);
		waitRead(download(file), "cc");
		// The single download opens the saved file, as the Uri of the started activity shows.
		assertEquals(Uri.fromFile(download(file)), waitStarted(main).getData());
		// waitNotified clears the notifications, so the second wait below needs a new Download
		// Complete.
		waitNotified("Download Complete");
		back(main);
		select(main, "a.jpg", file);
		menu(main, R.id.menu_download);
		waitRead(download("a.jpg"), "jpg");
		waitNotified("Download Complete");
	}

	@Test
	public void castsAMediaFileAndOffersATextFileForDownload() throws Exception {
		Main main = signIn(null);
		final VideoCastManager cast = VideoCastManager.getInstance();
		if (!cast.isConnected())
			menu(main, R.id.media_route_menu_item);
		click(main, "Photos");
		waitFor(main, "a.jpg");
		click(main, "a.jpg");
		AppDriver.waitUntil("media sent", new Callable<Boolean>() {
			public Boolean call() {
				// Matching the subclass's castUrl, not just any media, proves the right file was
				// sent.
				return cast.getRemoteMediaInformation() != null
						&& castUrl().equals(cast.getRemoteMediaInformation().getContentId());
			}
		});
		menu(main, R.id.media_route_menu_item);
		back(main);
		waitFor(main, "Photos", "notes.txt");
		click(main, "notes.txt");
		answer(null);
		waitRead(download("notes.txt"), "hi");
	}

	@Test
	public void uploadsWhatAnotherAppShares() throws Exception {
		Uri f = Uri.fromFile(put(new File(Environment.getExternalStorageDirectory(), "up.txt"), "up"));
		Uri g = Uri.fromFile(put(new File(Environment.getExternalStorageDirectory(), "up2.txt"), "up2"));
		// Dropbox gets one file (ACTION_SEND), Bitcasa two (ACTION_SEND_MULTIPLE)
		Main main = AppDriver.startMain(row == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, f)
				: new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(f, g))));
		AppDriver.clickDrawer(main, 0);
		assertNull(AppDriver.content(main));
		assertEquals("Select a cloud storage provider to upload the selected file(s)", ShadowToast.getTextOfLatestToast());
		// Seeding a file inside dir makes the folder exist, and opening it can then wait for
		// a.jpg.
		put(cloud(dir + "/a.jpg"), "jpg");
		signIn(main);
		click(main, dir);
		waitFor(main, "a.jpg");
		// Confirming uploads into dir and finishes Main.
		confirm(main);
		assertTrue(main.isFinishing());
		final UploaderService service = startUploader(main);
		waitRead(cloud(dir + "/up.txt"), "up");
		// With only up.txt shared on row 1, up2.txt never reaches the server and read is expected
		// to give null.
		assertEquals(row == 1 ? null : "up2", read(cloud(dir + "/up2.txt")));
		AppDriver.waitUntil("service stopped", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
	}

	@Test
	public void aStoredTokenListsAtOnceAndOpeningOnDownloadCanBeOff() throws Exception {
		// A saved token skips sign-in, and DL_PREF set to false turns off opening a finished
		// download.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(tokenKey, "stored").putBoolean(Constants.DL_PREF, false).commit();
		Main main = AppDriver.startMain(null);
		AppDriver.clickDrawer(main, row);
		// The listing arrives without passSignIn.
		waitFor(main, "Photos", "notes.txt");
		select(main, "notes.txt");
		menu(main, R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		waitNotified("Download Complete");
		// No activity is started to open the downloaded file.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * The server-side file for a path in this provider's folder.
	 */
	File cloud(String path) {
		return CloudFolder.file(folder, path);
	}

	/** Builds and sets up the activity an intent names, as Android starts it. */
	protected static Activity run(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must name one explicitly.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Waits for a notification with this title, then clears the notifications. */
	static void waitNotified(final String title) {
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		AppDriver.waitUntil(title, new Callable<Boolean>() {
			public Boolean call() {
				for (android.app.Notification n : shadowOf(nm).getAllNotifications())
					if (title.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))))
						return true;
				return false;
			}
		});
		// Cancelling all means a later wait for the same title can only be met by a new
		// notification.
		nm.cancelAll();
	}
}
