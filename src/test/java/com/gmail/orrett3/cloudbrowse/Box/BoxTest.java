package com.gmail.orrett3.cloudbrowse.Box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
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
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
public class BoxTest {

	private Main main;

	@Before
	public void setUp() throws Exception {
		CloudServerProcess.ensureStarted();
		clean(CloudFolder.of(CloudFolder.BOX));
		put(box("docs/d.txt"), "d");
		put(box("notes.txt"), "hi");
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
	}

	@Test
	public void signsInListsTheRootOpensAFolderAndGoesBack() throws Exception {
		open(null);
		click("docs");
		waitFor("d.txt");
		assertEquals("Box/docs", path());
		back();
		waitFor("docs", "notes.txt");
		back();
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
		// signed in with the kept token
		AppDriver.clickDrawer(main, 2);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		waitFor("docs", "notes.txt");
	}

	@Test
	public void newFolderRenameCopyMoveAndDelete() throws Exception {
		put(box("b.txt"), "b");
		open(null);
		menu(R.id.menu_new_folder);
		answer("made");
		waitFor("docs", "made", "b.txt", "notes.txt");
		select("made", R.id.menu_rename);
		answer("kept");
		waitFor("docs", "kept", "b.txt", "notes.txt");
		select("notes.txt", R.id.menu_rename);
		answer("n.txt");
		waitFor("docs", "kept", "b.txt", "n.txt");
		select("n.txt", R.id.menu_copy);
		click("docs");
		waitFor("d.txt");
		confirm();
		waitFor("d.txt", "n.txt");
		back();
		waitFor("docs", "kept", "b.txt", "n.txt");
		select("b.txt", R.id.menu_move);
		click("kept");
		waitFor();
		confirm();
		waitFor("b.txt");
		back();
		waitFor("docs", "kept", "n.txt");
		select("n.txt", R.id.menu_delete);
		answer(null);
		waitFor("docs", "kept");
		assertEquals("hi", read(box("docs/n.txt")));
		assertEquals("b", read(box("kept/b.txt")));
	}

	@Test
	public void sharesTheLinksOfAFolderAndAFile() throws Exception {
		open(null);
		menu(R.id.menu_select_all);
		menu(R.id.menu_share);
		waitStarted();
		String text = shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
				.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("https://app.box.com/s/" + item("docs").filePath + "\n")
				&& text.contains("https://app.box.com/s/" + item("notes.txt").filePath + "\n"));
	}

	@Test
	public void downloadsOneFileAndABatchOfThree() throws Exception {
		put(box("c.txt"), "c");
		put(box("e.txt"), "e");
		open(null);
		select("notes.txt", R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		waitStarted();
		assertEquals(Uri.fromFile(download("notes.txt")), shadowOf(main).getNextStartedActivity().getData());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Download Complete", shadowOf(nm).getNotification(24).extras.getString("android.title"));

		download("notes.txt").delete();
		int toasts = ShadowToast.shownToastCount();
		select("c.txt", 0); // notes.txt is still selected
		select("e.txt", R.id.menu_download);
		AppDriver.waitUntil("notice", new Callable<Boolean>() {
			public Boolean call() {
				return "Download complete".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("hi" + "c" + "e", read(download("notes.txt")) + read(download("c.txt")) + read(download("e.txt")));
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void castsAnMp3AndOffersATextFileForDownload() throws Exception {
		put(box("song.mp3"), "mp3");
		open(null);
		final VideoCastManager cast = VideoCastManager.getInstance();
		if (!cast.isConnected())
			menu(R.id.media_route_menu_item);
		click("song.mp3");
		AppDriver.waitUntil("cast", new Callable<Boolean>() {
			public Boolean call() {
				return cast.getRemoteMediaInformation() != null;
			}
		});
		assertEquals("https://api.box.com/2.0/files/" + item("song.mp3").filePath + "/content?access_token="
				+ BoxMainFragment.accessToken, cast.getRemoteMediaInformation().getContentId());
		menu(R.id.media_route_menu_item);
		click("notes.txt");
		answer(null);
		waitRead(download("notes.txt"), "hi");
	}

	@Test
	public void uploadsWhatAnotherAppShares() throws Exception {
		File f = put(new File(Environment.getExternalStorageDirectory(), "up.txt"), "up");
		open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
		click("docs");
		waitFor("d.txt");
		confirm();
		assertTrue(main.isFinishing());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(main, UploaderService.class);
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		UploaderService service = Robolectric.buildService(UploaderService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
		waitRead(box("docs/up.txt"), "up");
		AppDriver.waitUntil("stopped", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
	}

	@Test
	public void aFolderGoneMeanwhileListsItsParent() throws Exception {
		open(null);
		clean(box("docs"));
		click("docs");
		waitFor("notes.txt");
		assertEquals("Box", path());
	}

	private void open(Intent send) throws Exception {
		main = AppDriver.startMain(send);
		if (send != null) {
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
				return !names().isEmpty();
			}
		});
	}

	private static File box(String path) {
		return CloudFolder.file(CloudFolder.BOX, path);
	}

	private static File download(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
	}

	private static File put(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		return Files.write(f.toPath(), text.getBytes()).toFile();
	}

	private static String read(File f) throws Exception {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	private static void clean(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				clean(f);
			f.delete();
		}
		dir.delete();
	}

	private static void waitRead(final File f, final String text) {
		AppDriver.waitUntil(f.getName(), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return text.equals(read(f));
			}
		});
	}

	private void waitStarted() {
		AppDriver.waitUntil("started", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
	}

	private String path() {
		return ((TextView) main.findViewById(R.id.current_path_view)).getText().toString();
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.file_path_list);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++)
			names.add(((FileInfo) list().getItemAtPosition(i)).fileName);
		return names;
	}

	private FileInfo item(String name) {
		return (FileInfo) list().getItemAtPosition(names().indexOf(name));
	}

	private void waitFor(final String... names) {
		AppDriver.waitUntil(Arrays.toString(names), new Callable<Boolean>() {
			public Boolean call() {
				return names().equals(Arrays.asList(names));
			}
		});
	}

	private void click(String name) {
		int i = names().indexOf(name);
		list().performItemClick(list(), i, i);
		AppDriver.idle();
	}

	/** Long-presses an entry, then clicks menu item menuId (unless 0). */
	private void select(String name, int menuId) {
		int i = names().indexOf(name);
		list().getOnItemLongClickListener().onItemLongClick(list(), null, i, i);
		if (menuId != 0)
			menu(menuId);
	}

	private void confirm() {
		main.findViewById(R.id.button_moving_confirm).performClick();
		AppDriver.idle();
	}

	private void back() {
		main.onBackPressed();
		AppDriver.idle();
	}

	private void menu(int id) {
		AppDriver.idle();
		((Toolbar) main.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
		AppDriver.idle();
	}

	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}
}
