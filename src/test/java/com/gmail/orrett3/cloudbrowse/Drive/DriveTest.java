package com.gmail.orrett3.cloudbrowse.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import calsavo.FileExplorerTabActivity;
import calsavo.FileInfo;
import standin.CloudFolder;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

	@Before
	public void setUp() throws Exception {
		CloudServerProcess.ensureStarted();
		clean(CloudFolder.of(CloudFolder.DRIVE));
		put(drive("Photos/a.jpg"), "jpg");
		put(drive("notes.txt"), "hi");
		download("").mkdirs();
	}

	@Test
	public void signInListsRootOpensFolderAndGoesBack() throws Exception {
		Main main = signIn(null);
		waitFor(main, "Photos", "notes.txt");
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
		assertFalse(drive("n.txt").exists() || drive("b.txt").exists());
	}

	@Test
	public void shareSendsTheLinks() throws Exception {
		Main main = signIn(null);
		menu(main, R.id.menu_select_all);
		menu(main, R.id.menu_share);
		Intent send = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String t = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(t, t.contains("https://drive.google.com/folderview?id=" + item(main, "Photos").filePath + "&usp=sharing")
				&& t.contains("https://drive.google.com/file/d/" + item(main, "notes.txt").filePath + "?&usp=sharing"));
	}

	@Test
	public void downloadsOneFileAndABatch() throws Exception {
		put(drive("c.txt"), "cc");
		Main main = signIn(null);
		select(main, "notes.txt");
		menu(main, R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		assertEquals(Uri.fromFile(download("notes.txt")), next(main).getData());
		download("notes.txt").delete();
		select(main, "c.txt");
		menu(main, R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		waitRead(download("c.txt"), "cc");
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
		assertEquals(item(main, "a.jpg").driveDownloadUrl + "&access_token=" + DriveMainFragment.accessToken,
				cast.getRemoteMediaInformation().getContentId());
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
		signIn(main);
		confirm(main);
		assertTrue(main.isFinishing());
		ActivityManager.RunningServiceInfo run = new ActivityManager.RunningServiceInfo();
		run.service = new ComponentName(main, UploaderService.class);
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(run));
		final UploaderService service = Robolectric.buildService(UploaderService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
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
		GoogleAuthUtil.needConsent = true;
		try {
			click(main, "Photos");
			assertEquals(AccountPicker.ACTION_CHOOSE, next(main).getAction());
		} finally {
			GoogleAuthUtil.needConsent = false;
		}
		assertEquals("Drive/Photos", ((TextView) main.findViewById(R.id.current_path_view)).getText().toString());
	}

	static Main signIn(Main sending) throws Exception {
		final Main main = sending == null ? AppDriver.startMain(null) : sending;
		AppDriver.clickDrawer(main, 3);
		Intent req = next(main);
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

	static Intent next(final Main main) {
		AppDriver.waitUntil("activity", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(main).getNextStartedActivity();
	}

	static File drive(String path) {
		return CloudFolder.file(CloudFolder.DRIVE, path);
	}

	static File download(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
	}

	static File put(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String read(File f) throws Exception {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	static void clean(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				clean(f);
			f.delete();
		}
	}

	static void waitRead(final File f, final String text) {
		AppDriver.waitUntil(f.getName(), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return text.equals(read(f));
			}
		});
	}

	static ListView list(Main main) {
		return (ListView) main.findViewById(R.id.file_path_list);
	}

	static List<String> names(Main main) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list(main).getCount(); i++)
			names.add(((FileInfo) list(main).getItemAtPosition(i)).fileName);
		return names;
	}

	static FileInfo item(Main main, String name) {
		return (FileInfo) list(main).getItemAtPosition(names(main).indexOf(name));
	}

	static void waitFor(final Main main, final String... names) {
		AppDriver.waitUntil(Arrays.toString(names), new Callable<Boolean>() {
			public Boolean call() {
				return names(main).equals(Arrays.asList(names));
			}
		});
	}

	static void click(Main main, String name) {
		int i = names(main).indexOf(name);
		list(main).performItemClick(list(main), i, i);
		AppDriver.idle();
	}

	static void select(Main main, String name) {
		int i = names(main).indexOf(name);
		list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, i, i);
		AppDriver.idle();
	}

	static void confirm(Main main) {
		main.findViewById(R.id.button_moving_confirm).performClick();
		AppDriver.idle();
	}

	static void back(Main main) {
		main.onBackPressed();
		AppDriver.idle();
	}

	static void menu(Main main, int id) {
		AppDriver.idle();
		((Toolbar) main.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
		AppDriver.idle();
	}

	static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}
}
