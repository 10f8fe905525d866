/*
 * Robolectric tests of the OneDrive screen, run against the files in CloudFolder's OneDrive
 * folder. They cover listing, navigation, folder edits, share, downloads, casting and uploads of
 * shared content. Each test first resets that folder to Docs/a.txt, notes.txt and song.mp3, then
 * calls open() to reach the OneDrive root. After that, it acts through AppDriver (click, select,
 * menu, answer, confirm) and checks either the listed names or the files on disk.
 */
package com.gmail.orrett3.cloudbrowse.OneDrive;

import static com.gmail.orrett3.cloudbrowse.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class OneDriveTest {

	/**
	 * Set only by open(), so every test calls open() before it touches the screen.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		CloudServerProcess.ensureStarted();
		// The folder is emptied before the three entries are written, so no test sees what an
		// earlier test left behind.
		clean(CloudFolder.of(CloudFolder.ONEDRIVE));
		put(one("Docs/a.txt"), "a");
		put(one("notes.txt"), "hi");
		put(one("song.mp3"), "mp3");
		// The external Download folder is created before each test, so it is present when a
		// download test runs.
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
	}

	@Test
	public void signInListsTheRootOpensAFolderAndGoesBack() throws Exception {
		open(null);
		click(main, "Docs");
		waitFor(main, "a.txt");
		// The path view joins the provider name and the folder path, here "OneDrive/Docs".
		assertEquals("OneDrive/Docs", ((TextView) main.findViewById(R.id.current_path_view)).getText().toString());
		back(main);
		waitFor(main, "Docs", "notes.txt", "song.mp3");
		// a folder gone meanwhile shows nothing, and a refresh lists it once it is back
		clean(one("Docs"));
		click(main, "Docs");
		waitFor(main);
		put(one("Docs/b.txt"), "b");
		menu(main, R.id.menu_refresh);
		waitFor(main, "b.txt");
		back(main);
		waitFor(main, "Docs", "notes.txt", "song.mp3");
		back(main);
		// Back from the OneDrive root leaves OneDrive and shows the file browser again.
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
	}

	@Test
	public void newFolderRenameCopyMoveAndDelete() throws Exception {
		open(null);
		menu(main, R.id.menu_new_folder);
		answer("made");
		waitFor(main, "Docs", "made", "notes.txt", "song.mp3");
		// a taken name adds nothing
		menu(main, R.id.menu_new_folder);
		answer("made");
		select(main, "notes.txt");
		menu(main, R.id.menu_rename);
		answer("n.txt");
		waitFor(main, "Docs", "made", "n.txt", "song.mp3");
		// The copy picks Docs, opens the empty folder made as the target and confirms there, so
		// made then lists Docs.
		select(main, "Docs");
		menu(main, R.id.menu_copy);
		click(main, "made");
		waitFor(main);
		confirm(main);
		waitFor(main, "Docs");
		// Docs again into made, which holds one: no folder is made, so nothing is copied
		select(main, "Docs");
		menu(main, R.id.menu_copy);
		confirm(main);
		back(main);
		waitFor(main, "Docs", "made", "n.txt", "song.mp3");
		// n.txt is moved into made and then appears beside the Docs copy. It is gone from the root
		// listing.
		select(main, "n.txt");
		menu(main, R.id.menu_move);
		click(main, "made");
		waitFor(main, "Docs");
		confirm(main);
		waitFor(main, "Docs", "n.txt");
		back(main);
		waitFor(main, "Docs", "made", "song.mp3");
		select(main, "Docs");
		menu(main, R.id.menu_delete);
		// The delete is confirmed with no text entered.
		answer(null);
		waitFor(main, "made", "song.mp3");
		// These checks read the server-side files, so they prove the copy, move and delete on disk
		// and not only in the listing.
		assertEquals("a", read(one("made/Docs/a.txt")));
		assertEquals("hi", read(one("made/n.txt")));
		assertFalse(one("Docs").exists() || one("n.txt").exists() || one("a.txt").exists());
	}

	@Test
	public void shareSendsTheLinks() throws Exception {
		open(null);
		menu(main, R.id.menu_select_all);
		menu(main, R.id.menu_share);
		// waitStarted gives the chooser intent. The send intent wrapped in its EXTRA_INTENT holds
		// the text, and each selected item's shareLink must appear there followed by a newline.
		String text = ((Intent) waitStarted(main).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		for (String name : names(main))
			assertTrue(text, text.contains(item(main, name).shareLink + "\n"));
	}

	@Test
	public void downloadsOneFileAndABatch() throws Exception {
		open(null);
		select(main, "notes.txt");
		menu(main, R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		// A single download also starts a viewer on the saved file's Uri, which is the default
		// when DL_PREF is left unset.
		assertEquals(Uri.fromFile(download("notes.txt")), waitStarted(main).getData());
		// The local copy is removed and the list refreshed, so the batch download that follows has
		// to write both files again.
		download("notes.txt").delete();
		menu(main, R.id.menu_refresh);
		select(main, "notes.txt");
		select(main, "song.mp3");
		menu(main, R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		waitRead(download("song.mp3"), "mp3");
		// song.mp3, deleted on the server meanwhile, fails alone and the batch goes on with notes.txt
		download("notes.txt").delete();
		download("song.mp3").delete();
		one("song.mp3").delete();
		menu(main, R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		assertFalse(download("song.mp3").exists());
		assertTrue(ShadowToast.showedToast("Download failed: HTTP/1.1 404 Not Found"));
	}

	@Test
	public void castsAnMp3AndOffersATextFileForDownload() throws Exception {
		open(null);
		final VideoCastManager cast = VideoCastManager.getInstance();
		// The media route item is used only when no cast device is connected yet.
		if (!cast.isConnected())
			menu(main, R.id.media_route_menu_item);
		click(main, "song.mp3");
		AppDriver.waitUntil("media sent", new Callable<Boolean>() {
			public Boolean call() {
				return cast.getRemoteMediaInformation() != null;
			}
		});
		// The cast content id is the OneDrive content URL for the item with the current access
		// token appended.
		assertEquals("https://apis.live.net/v5.0/song.mp3/content?access_token=" + OneDriveMainFragment.accessToken,
				cast.getRemoteMediaInformation().getContentId());
		menu(main, R.id.media_route_menu_item);
		click(main, "notes.txt");
		// A text file is not cast. Clicking it raises a dialog, and accepting that dialog
		// downloads the file.
		answer(null);
		waitRead(download("notes.txt"), "hi");
	}

	@Test
	public void uploadsWhatAnotherAppShares() throws Exception {
		File f = put(new File(Environment.getExternalStorageDirectory(), "up.txt"), "up");
		// first a content Uri, which has no media store path: its content goes up
		Uri content = Uri.parse("content://com.example.files/c%231.txt");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new ByteArrayInputStream("c".getBytes()));
		// Two Uris are shared together. The content Uri's last segment c%231.txt decodes to
		// c#1.txt, which is the name it must get in Docs.
		open(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(content, Uri.fromFile(f)))));
		click(main, "Docs");
		waitFor(main, "a.txt");
		// Confirming chooses Docs as the target and finishes Main, so the uploads then run in the
		// UploaderService that startUploader returns.
		confirm(main);
		assertTrue(main.isFinishing());
		final UploaderService service = startUploader(main);
		waitRead(one("Docs/up.txt"), "up");
		waitRead(one("Docs/c#1.txt"), "c");
		// The service must stop itself once both files are up.
		AppDriver.waitUntil("service stopped", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
	}

	@Test
	public void backGoesToTheFolderShownBeforeEvenAmongSameNamedFolders() throws Exception {
		put(one("A/A/A/x.txt"), "x");
		put(one("A/A/y.txt"), "y");
		open(null);
		click(main, "A");
		// The first "A" opened lists only its own child "A".
		waitFor(main, "A");
		click(main, "A");
		waitFor(main, "A", "y.txt");
		back(main);
		// Back must pop to the listing shown before, here A/A's parent holding just "A", not to
		// any folder matched by the name "A".
		waitFor(main, "A");
		back(main);
		waitFor(main, "A", "Docs", "notes.txt", "song.mp3");
	}

	@Test
	public void aSingleDownloadOpensTheFileOnlyWhenThePreferenceAllows() throws Exception {
		// With DL_PREF false, the download completes but no activity is started for the file.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Constants.DL_PREF, false).commit();
		open(null);
		select(main, "notes.txt");
		menu(main, R.id.menu_download);
		AppDriver.waitUntil("download complete", new Callable<Boolean>() {
			public Boolean call() {
				return "Download complete".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("hi", read(download("notes.txt")));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private void open(Intent intent) {
		main = AppDriver.startMain(intent);
		if (intent != null) {
			// A start with a shared intent shows no content fragment after drawer row 0 is
			// clicked.
			AppDriver.clickDrawer(main, 0);
			assertNull(AppDriver.content(main));
		}
		// Drawer row 4 opens OneDrive. The wait ends once the root listing has any names.
		AppDriver.clickDrawer(main, 4);
		AppDriver.waitUntil("root listing", new Callable<Boolean>() {
			public Boolean call() {
				return !names(main).isEmpty();
			}
		});
	}

	private static File one(String path) {
		// The file behind a OneDrive path in CloudFolder's OneDrive folder, which is where the
		// tests write and read server files.
		return CloudFolder.file(CloudFolder.ONEDRIVE, path);
	}
}
