/*
 * Exercises the app's Google Drive screen through the UI under Robolectric against the server
 * process. setUp seeds Photos/a.jpg and notes.txt; signIn opens drawer row 3, answers the account
 * chooser Main starts and waits for the root listing. The tests then browse, edit, share,
 * download, cast and upload, and check the files under the Drive CloudFolder. GoogleAuthUtil's
 * static offline and needConsent flags make token requests fail, and each test resets them in
 * finally so later tests see them off.
 */
package com.gmail.orrett3.cloudbrowse.Drive;

import static com.gmail.orrett3.cloudbrowse.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.gmail.orrett3.cloudbrowse.AppDriver;
import com.gmail.orrett3.cloudbrowse.CloudServerProcess;
import com.gmail.orrett3.cloudbrowse.Main;
import com.gmail.orrett3.cloudbrowse.R;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import calsavo.FileExplorerTabActivity;
import standin.CloudFolder;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

	@Before
	public void setUp() throws Exception {
		CloudServerProcess.ensureStarted();
		clean(CloudFolder.of(CloudFolder.DRIVE));
		put(drive("Photos/a.jpg"), "jpg");
		put(drive("notes.txt"), "hi");
		// download("") is the download folder itself; mkdirs makes sure it exists before any
		// download.
		download("").mkdirs();
	}

	@Test
	public void signInListsRootOpensFolderAndGoesBack() throws Exception {
		Main main = signIn(null);
		waitFor(main, "Photos", "notes.txt");
		// fileSize counts bytes: notes.txt holds hi, which is two bytes.
		assertEquals(2, item(main, "notes.txt").fileSize);
		click(main, "Photos");
		waitFor(main, "a.jpg");
		back(main);
		waitFor(main, "Photos", "notes.txt");
		back(main);
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
	}

	@Test
	public void newFolderRenameCopyMoveAndDelete() throws Exception {
		put(drive("b.txt"), "b");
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
		confirm(main);
		waitFor(main, "a.jpg", "n.txt");
		back(main);
		waitFor(main, "made", "Photos", "b.txt", "n.txt");
		select(main, "b.txt");
		menu(main, R.id.menu_move);
		click(main, "made");
		waitFor(main);
		confirm(main);
		waitFor(main, "b.txt");
		back(main);
		waitFor(main, "made", "Photos", "n.txt");
		select(main, "n.txt");
		menu(main, R.id.menu_delete);
		answer(null);
		waitFor(main, "made", "Photos");
		assertEquals("hi", read(drive("Photos/n.txt")));
		assertEquals("b", read(drive("made/b.txt")));
		// Moved and deleted files are gone from the server's root, not only from the listing.
		assertFalse(drive("n.txt").exists() || drive("b.txt").exists());
		// A new folder or a pasted folder in a folder deleted on the server meanwhile makes nothing
		select(main, "Photos");
		menu(main, R.id.menu_copy);
		// made is opened with a copy of Photos pending, and is then removed on the server.
		click(main, "made");
		waitFor(main, "b.txt");
		clean(drive("made"));
		menu(main, R.id.menu_new_folder);
		answer("x");
		// The paste makes nothing either; the failed listing climbs to the root, which now holds
		// only Photos.
		confirm(main);
		waitFor(main, "Photos");
	}

	@Test
	public void shareSendsTheLinks() throws Exception {
		Main main = signIn(null);
		menu(main, R.id.menu_select_all);
		menu(main, R.id.menu_share);
		Intent send = waitStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String t = send.getStringExtra(Intent.EXTRA_TEXT);
		// Folders and files get different link forms, each carrying the item's filePath.
		assertTrue(t, t.contains("https://drive.google.com/folderview?id=" + item(main, "Photos").filePath + "&usp=sharing")
				&& t.contains("https://drive.google.com/file/d/" + item(main, "notes.txt").filePath + "?&usp=sharing"));
	}

	@Test
	public void downloadsOneFileAndABatch() throws Exception {
		put(drive("c.txt"), "cc");
		put(drive("d.txt"), "d");
		Main main = signIn(null);
		select(main, "notes.txt");
		menu(main, R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		assertEquals(Uri.fromFile(download("notes.txt")), waitStarted(main).getData());
		download("notes.txt").delete();
		// notes.txt stays selected, so this batch fetches it again along with c.txt.
		select(main, "c.txt");
		menu(main, R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		waitRead(download("c.txt"), "cc");
		// A batch goes on past a file deleted on the server and one whose name a folder in Download/ holds
		drive("d.txt").delete();
		download("c.txt").delete();
		// A folder now holds the name c.txt in the download folder, so c.txt cannot be written
		// there.
		download("c.txt").mkdir();
		download("notes.txt").delete();
		// The batch is now notes.txt, c.txt and d.txt, and only notes.txt can succeed.
		select(main, "d.txt");
		menu(main, R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		assertFalse(download("d.txt").exists());
		// The 404 the server returns for d.txt reaches the user in the toast text.
		assertTrue(ShadowToast.showedToast("Download failed: HTTP/1.1 404 Not Found"));
	}

	@Test
	public void castsMediaAndOffersTextForDownload() throws Exception {
		put(drive("Photos/t.txt"), "t");
		Main main = signIn(null);
		final VideoCastManager cast = VideoCastManager.getInstance();
		if (!cast.isConnected())
			menu(main, R.id.media_route_menu_item);
		click(main, "Photos");
		waitFor(main, "a.jpg", "t.txt");
		click(main, "a.jpg");
		AppDriver.waitUntil("cast", new Callable<Boolean>() {
			public Boolean call() {
				return cast.getRemoteMediaInformation() != null;
			}
		});
		// The cast id is the item's driveDownloadUrl with the access token appended as one more
		// query parameter.
		assertEquals(item(main, "a.jpg").driveDownloadUrl + "&access_token=" + DriveMainFragment.accessToken,
				cast.getRemoteMediaInformation().getContentId());
		// The route item is pressed again before the text file is tapped, and that file is then
		// offered for download.
		menu(main, R.id.media_route_menu_item);
		click(main, "t.txt");
		answer(null);
		waitRead(download("t.txt"), "t");
	}

	@Test
	public void uploadsWhatAnotherAppShares() throws Exception {
		File f = put(download("up.txt"), "up");
		Main main = AppDriver.startMain(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
		AppDriver.clickDrawer(main, 0);
		assertEquals(null, AppDriver.content(main));
		// signIn reuses the Main holding the share instead of starting a new one.
		signIn(main);
		confirm(main);
		assertTrue(main.isFinishing());
		// A queued file that no longer exists is skipped: the shared one still goes up and the service stops
		shadowOf(main).peekNextStartedService().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)
				.add(Uri.fromFile(download("gone.txt")));
		final UploaderService service = startUploader(main);
		AppDriver.waitUntil("upload", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		assertEquals("up", read(drive("up.txt")));
	}

	@Test
	public void failedListingGoesUpOneNeedingConsentAsksAgain() throws Exception {
		put(drive("Docs/d.txt"), "d");
		Main main = signIn(null);
		drive("Docs/d.txt").delete();
		drive("Docs").delete();
		click(main, "Docs");
		waitFor(main, "Photos", "notes.txt");
		// At the root a failed listing (no network) keeps the list: there is no level to go up to
		final Dialog before = ShadowDialog.getLatestDialog();
		GoogleAuthUtil.offline = true;
		try {
			menu(main, R.id.menu_refresh);
			AppDriver.waitUntil("root listing", new Callable<Boolean>() {
				public Boolean call() {
					// A newer dialog that is no longer showing means the refresh ran and ended.
					return ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing();
				}
			});
		} finally {
			GoogleAuthUtil.offline = false;
		}
		waitFor(main, "Photos", "notes.txt");
		GoogleAuthUtil.needConsent = true;
		try {
			click(main, "Photos");
			// When consent is needed, opening a folder starts the account chooser again.
			assertEquals(AccountPicker.ACTION_CHOOSE, waitStarted(main).getAction());
		} finally {
			GoogleAuthUtil.needConsent = false;
		}
		// The path bar already shows Drive/Photos while consent is asked.
		assertEquals("Drive/Photos", ((TextView) main.findViewById(R.id.current_path_view)).getText().toString());
	}

	/**
	 * Signs in through drawer row 3 on the given Main when it holds a share, or on a new one, and
	 * waits for the root listing. The chooser activity is built from a copy of the request and set
	 * up, and its result is passed back to Main.
	 */
	static Main signIn(Main sending) throws Exception {
		final Main main = sending == null ? AppDriver.startMain(null) : sending;
		AppDriver.clickDrawer(main, 3);
		Intent req = waitStarted(main);
		Activity chooser = Robolectric.buildActivity(Class.forName(main.getPackageManager().resolveActivity(req, 0)
				.activityInfo.name).asSubclass(Activity.class), new Intent(req)).setup().get();
		shadowOf(main).receiveResult(req, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		AppDriver.waitUntil("listing", new Callable<Boolean>() {
			public Boolean call() {
				return !names(main).isEmpty();
			}
		});
		return main;
	}

	/**
	 * The server-side file for a Drive path.
	 */
	static File drive(String path) {
		return CloudFolder.file(CloudFolder.DRIVE, path);
	}
}
