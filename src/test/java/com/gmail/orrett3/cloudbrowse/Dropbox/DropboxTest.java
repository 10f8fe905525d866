/*
 * Runs the shared provider-screen tests for Dropbox and adds its own: turning the size and date
 * strings of DropboxAPI entries into bytes and epoch milliseconds, listing a folder of 101
 * entries, creating a taken name, and deleting or opening items already gone from the server. It
 * also covers downloading and uploading names with reserved characters, and how UploaderService
 * handles repeated starts, missing files and a refused token on five clouds.
 */
package com.gmail.orrett3.cloudbrowse.Dropbox;

import static com.gmail.orrett3.cloudbrowse.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.client2.DropboxAPI;
import com.gmail.orrett3.cloudbrowse.AppDriver;
import com.gmail.orrett3.cloudbrowse.Main;
import com.gmail.orrett3.cloudbrowse.R;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.CloudFolder;

public class DropboxTest extends ProviderScreen {

	public DropboxTest() {
		// Dropbox is drawer row 1 and keeps its token under dbAccessToken.
		super(CloudFolder.DROPBOX, "Dropbox", 1, "dbAccessToken");
	}

	@Override
	protected void passSignIn(Main main) throws Exception {
		// The sign-in is started as a plain activity, not for a result, so it is built and run
		// directly.
		run(shadowOf(main).getNextStartedActivity());
		// Back from the sign-in screen, Main pauses and resumes
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(main);
		in.callActivityOnResume(main);
	}

	@Override
	protected void checkShare(Main main) {
		Intent send = waitStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Check out these files on Dropbox: \n\nhttps://www.dropbox.com/s/Photos\n"
				+ "https://www.dropbox.com/s/notes.txt\n"));
	}

	@Override
	protected String castUrl() {
		// Dropbox casts the file through its content endpoint by path, with the access token as a
		// query parameter.
		return "https://api-content.dropbox.com/1/files/dropbox/Photos/a.jpg?access_token="
				+ DropboxMainFragment.accessToken;
	}

	@Test
	public void readableSizesAndDatesBecomeBytesAndTimes() {
		DBUtil util = new DBUtil(null, RuntimeEnvironment.getApplication());
		DropboxAPI.Entry e = new DropboxAPI.Entry();
		e.path = "/a";
		e.modified = "Sat, 21 Aug 2010 22:31:20 +0000";
		String[] sizes = { "100 bytes", "1.5 KB", "2.3 MB", "1.0 GB", "many MB" };
		// Only the whole part of the number counts: 1.5 KB gives 1 × 1024 = 1024 and 2.3 MB gives
		// 2 × 1048576 = 2097152, while a number that does not parse gives 0.
		long[] bytes = { 100, 1024, 2 << 20, 1 << 30, 0 };
		for (int i = 0; i < sizes.length; i++) {
			e.size = sizes[i];
			assertEquals(sizes[i], bytes[i], util.getFileInfo(e).fileSize);
		}
		Locale locale = Locale.getDefault();
		// The finally restores the default so later tests keep their locale.
		Locale.setDefault(Locale.GERMANY); // the day and month names stay English
		try {
			// The modified time, with offset +0000, as epoch milliseconds.
			assertEquals(1282429880000L, util.getFileInfo(e).ModifiedDate);
			e.clientMtime = "Sun, 22 Aug 2010 00:00:00 +0100";
			// Once clientMtime is set it wins over modified: its +0100 offset puts it 1720
			// seconds, or 1720000 ms, after the modified time.
			assertEquals(1282431600000L, util.getFileInfo(e).ModifiedDate);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aTakenFolderNameALongFolderAndAFolderGoneFromTheServer() throws Exception {
		// Numbered files 0 to 100 make 101 entries, all of which must be listed.
		for (int i = 0; i < 101; i++)
			put(cloud("Many/" + i), "");
		put(cloud("Old/o.txt"), "o");
		final Main main = signIn(null);
		menu(main, R.id.menu_new_folder);
		// Photos already exists, and the root later still shows it only once.
		answer("Photos");
		click(main, "Many");
		AppDriver.waitUntil("101 entries", new Callable<Boolean>() {
			public Boolean call() {
				return names(main).size() == 101;
			}
		});
		back(main);
		waitFor(main, "Many", "Old", "Photos", "notes.txt");
		// notes.txt vanishes from the server while the list still shows it; deleting it in the app
		// still takes it off the list.
		clean(cloud("notes.txt"));
		select(main, "notes.txt");
		menu(main, R.id.menu_delete);
		answer(null);
		waitFor(main, "Many", "Old", "Photos");
		clean(cloud("Old"));
		click(main, "Old");
		// Old is gone too: opening it leaves an empty list with no dialog showing.
		waitFor(main);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void failedDownloadsAreToldAndReservedCharactersDownload() throws Exception {
		put(cloud("r#1 %.txt"), "r");
		put(cloud("gone.txt"), "g");
		Main main = signIn(null);
		clean(cloud("gone.txt"));
		select(main, "gone.txt");
		menu(main, R.id.menu_download);
		waitNotified("Download failed");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
		// The batch holds gone.txt again, and the reserved characters in r#1 %.txt survive the
		// download.
		select(main, "r#1 %.txt"); // gone.txt is still selected
		menu(main, R.id.menu_download);
		waitRead(download("r#1 %.txt"), "r");
		// gone.txt fails again in this batch, so a second failure notification must appear;
		// waitNotified cleared the first.
		waitNotified("Download failed");
	}

	@Test
	public void uploadsSharedContentAndReservedCharactersSkippingAMissingFile() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		ArrayList<Uri> gone = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(new File(sd, "gone.txt"))));
		Intent again = new Intent().putExtra(Constants.CLOUD_SERVICE, Constants.DROPBOX).putExtra(Constants.CURRENT_PATH, "/")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, gone);
		// Started a second time while the first runs; each start names only a missing file
		final UploaderService first = Robolectric.buildService(UploaderService.class, again).create().startCommand(0, 1).get();
		// The service asks to be redelivered its intent if its process is killed.
		assertEquals(Service.START_REDELIVER_INTENT, first.onStartCommand(again, 0, 2));
		waitStopped(first);
		first.onDestroy();
		NotificationManager nm = (NotificationManager) first.getSystemService(Context.NOTIFICATION_SERVICE);
		// After onDestroy no notification may remain marked ongoing.
		for (android.app.Notification n : shadowOf(nm).getAllNotifications())
			assertEquals(0, n.flags & android.app.Notification.FLAG_ONGOING_EVENT);

		Uri content = Uri.parse("content://com.example.files/shared/q%231.txt");
		shadowOf(first.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("q".getBytes()));
		gone.add(0, content);
		// The local name holds % and #, and must keep them on the server.
		gone.add(Uri.fromFile(put(new File(sd, "u%1 #.txt"), "u")));
		put(cloud("Dropbox pics/p.txt"), "p");
		// Main shares the content Uri, gone.txt and u%1 #.txt; only the two that exist are
		// uploaded.
		Main main = signIn(AppDriver.startMain(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, gone)));
		click(main, "Dropbox pics");
		waitFor(main, "p.txt");
		confirm(main);
		UploaderService service = startUploader(main);
		waitRead(cloud("Dropbox pics/u%1 #.txt"), "u");
		// The content Uri's encoded %23 comes out as # in the uploaded name.
		waitRead(cloud("Dropbox pics/q#1.txt"), "q");
		waitStopped(service);
		gone.clear(); // each server refuses an upload with an expired token
		gone.add(Uri.fromFile(new File(sd, "u%1 #.txt")));
		again.putExtra(Constants.ACCESS_TOKEN, "expired=1");
		// The same intent is started once per cloud, each time with CLOUD_SERVICE replaced, and
		// each service must stop itself and toast the failure.
		for (String cloud : new String[] { Constants.DROPBOX, Constants.BOX, Constants.DRIVE, Constants.ONE, Constants.BITCASA }) {
			waitStopped(Robolectric.buildService(UploaderService.class, again.putExtra(Constants.CLOUD_SERVICE, cloud)).create().startCommand(0, 1).get());
			assertTrue(cloud, ShadowToast.getTextOfLatestToast().startsWith("Upload failed: "));
		}
	}

	/**
	 * Waits until the service has called stopSelf.
	 */
	static void waitStopped(final UploaderService service) {
		AppDriver.waitUntil("service stopped", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
	}
}
