package com.gmail.orrett3.cloudbrowse.OneDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import calsavo.FileExplorerTabActivity;
import calsavo.FileInfo;
import standin.CloudFolder;

@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {

	private Main main;

	@Before
	public void setUp() throws Exception {
		CloudServerProcess.ensureStarted();
		clean(CloudFolder.of(CloudFolder.ONEDRIVE));
		put(one("Docs/a.txt"), "a");
		put(one("notes.txt"), "hi");
		put(one("song.mp3"), "mp3");
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
	}

	@Test
	public void signInListsTheRootOpensAFolderAndGoesBack() throws Exception {
		open(null);
		click("Docs");
		waitFor("a.txt");
		assertEquals("OneDrive/Docs", ((TextView) main.findViewById(R.id.current_path_view)).getText().toString());
		back();
		waitFor("Docs", "notes.txt", "song.mp3");
		back();
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
	}

	@Test
	public void newFolderRenameCopyMoveAndDelete() throws Exception {
		open(null);
		menu(R.id.menu_new_folder);
		answer("made");
		waitFor("Docs", "made", "notes.txt", "song.mp3");
		select("notes.txt", R.id.menu_rename);
		answer("n.txt");
		waitFor("Docs", "made", "n.txt", "song.mp3");
		select("Docs", R.id.menu_copy);
		click("made");
		waitFor();
		confirm();
		waitFor("Docs");
		back();
		waitFor("Docs", "made", "n.txt", "song.mp3");
		select("n.txt", R.id.menu_move);
		click("made");
		waitFor("Docs");
		confirm();
		waitFor("Docs", "n.txt");
		back();
		waitFor("Docs", "made", "song.mp3");
		select("Docs", R.id.menu_delete);
		answer(null);
		waitFor("made", "song.mp3");
		assertEquals("a", read(one("made/Docs/a.txt")));
		assertEquals("hi", read(one("made/n.txt")));
		assertFalse(one("Docs").exists() || one("n.txt").exists());
	}

	@Test
	public void shareSendsTheLinks() throws Exception {
		open(null);
		menu(R.id.menu_select_all);
		menu(R.id.menu_share);
		String text = ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		for (String name : names())
			assertTrue(text, text.contains(item(name).shareLink + "\n"));
	}

	@Test
	public void downloadsOneFileAndABatch() throws Exception {
		open(null);
		select("notes.txt", R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		assertEquals(Uri.fromFile(download("notes.txt")), next().getData());
		download("notes.txt").delete();
		menu(R.id.menu_refresh);
		longClick("notes.txt");
		select("song.mp3", R.id.menu_download);
		waitRead(download("notes.txt"), "hi");
		waitRead(download("song.mp3"), "mp3");
	}

	@Test
	public void castsAnMp3AndOffersATextFileForDownload() throws Exception {
		open(null);
		final VideoCastManager cast = VideoCastManager.getInstance();
		if (!cast.isConnected())
			menu(R.id.media_route_menu_item);
		click("song.mp3");
		AppDriver.waitUntil("media sent", new Callable<Boolean>() {
			public Boolean call() {
				return cast.getRemoteMediaInformation() != null;
			}
		});
		assertEquals("https://apis.live.net/v5.0/song.mp3/content?access_token=" + OneDriveMainFragment.accessToken,
				cast.getRemoteMediaInformation().getContentId());
		menu(R.id.media_route_menu_item);
		click("notes.txt");
		answer(null);
		waitRead(download("notes.txt"), "hi");
	}

	@Test
	public void uploadsWhatAnotherAppShares() throws Exception {
		File f = put(new File(Environment.getExternalStorageDirectory(), "up.txt"), "up");
		open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
		click("Docs");
		waitFor("a.txt");
		confirm();
		assertTrue(main.isFinishing());
		final UploaderService service = Robolectric.buildService(UploaderService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
		waitRead(one("Docs/up.txt"), "up");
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
		click("A");
		waitFor("A");
		click("A");
		waitFor("A", "y.txt");
		back();
		waitFor("A");
		back();
		waitFor("A", "Docs", "notes.txt", "song.mp3");
	}

	@Test
	public void aSingleDownloadOpensTheFileOnlyWhenThePreferenceAllows() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Constants.DL_PREF, false).commit();
		open(null);
		select("notes.txt", R.id.menu_download);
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
			AppDriver.clickDrawer(main, 0);
			assertNull(AppDriver.content(main));
		}
		AppDriver.clickDrawer(main, 4);
		AppDriver.waitUntil("root listing", new Callable<Boolean>() {
			public Boolean call() {
				return !names().isEmpty();
			}
		});
	}

	private static File one(String path) {
		return CloudFolder.file(CloudFolder.ONEDRIVE, path);
	}

	private static File download(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
	}

	private static File put(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private static String read(File f) throws Exception {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
	}

	private static void clean(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				clean(f);
			f.delete();
		}
	}

	private static void waitRead(final File f, final String text) {
		AppDriver.waitUntil(f.getName(), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return text.equals(read(f));
			}
		});
	}

	private Intent next() {
		AppDriver.waitUntil("started activity", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(main).getNextStartedActivity();
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.file_path_list);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++)
			names.add(item(i).fileName);
		return names;
	}

	private FileInfo item(Object nameOrIndex) {
		return (FileInfo) list().getItemAtPosition(nameOrIndex instanceof String ? names().indexOf(nameOrIndex) : (Integer) nameOrIndex);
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

	private void longClick(String name) {
		int i = names().indexOf(name);
		list().getOnItemLongClickListener().onItemLongClick(list(), null, i, i);
	}

	private void select(String name, int menuId) {
		longClick(name);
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

	private void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}
}
