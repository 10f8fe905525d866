/*
 * Robolectric tests that drive the browser through AppDriver against files written under the
 * external storage root. They cover listing and navigation, opening and casting files, every
 * toolbar file operation, pick mode, and the port-3005 HTTP server that a cast connection starts.
 */
package calsavo;

import static com.gmail.orrett3.cloudbrowse.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.orrett3.cloudbrowse.AppDriver;
import com.gmail.orrett3.cloudbrowse.Main;
import com.gmail.orrett3.cloudbrowse.R;
import com.gmail.orrett3.cloudbrowse.Utility.CastSender;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	static File root() {
		return Environment.getExternalStorageDirectory();
	}
	/**
	 * This is the address the tests put into the shadowed Wi-Fi info and later connect to. The
	 * cloudbrowse.addr system property overrides the loopback default.
	 */
	static final String ADDR = System.getProperty("cloudbrowse.addr", "127.0.0.1");

	/**
	 * This runs even when a test fails, so a server left listening on 3005 cannot make serving()
	 * true in the next test.
	 */
	@After
	public void tearDown() {
		CastSender.removeCastConsumer();
		FileViewActivity.stopHttpServer();
	}

	@Test
	public void browseListsAFolderOpensASubFolderAndGoesBackUp() throws Exception {
		write("Music/song.mp3", "abc");
		write("notes.txt", "hello");
		Main main = AppDriver.startMain(null);
		assertEquals(Arrays.asList("Music", "notes.txt"), names(main));
		ListView list = list(main);
		// Row 1 is the 5-byte notes.txt. Its size label must equal the platform's formatting of 5
		// bytes, and its date label must not be empty.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("notes.txt", text(row, R.id.file_name));
		assertEquals(Formatter.formatFileSize(main, 5), text(row, R.id.file_size));
		assertFalse(text(row, R.id.modified_time).isEmpty());
		assertEquals(R.drawable.calsavo_file, icon(row));
		assertEquals(R.drawable.calsavo_folder, icon(list.getAdapter().getView(0, null, list)));

		click(main, "Music");
		assertEquals(Arrays.asList("song.mp3"), names(main));
		assertEquals(new File(root(), "Music").getPath(), text(main.getWindow().getDecorView(), R.id.current_path_view));
		// The first back returns to the parent folder. The second, already at the root, finishes
		// the activity.
		back(main);
		assertEquals(Arrays.asList("Music", "notes.txt"), names(main));
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void openingAFileViewsItAndACastMp3IsServedOnPort3005() throws Exception {
		File txt = write("a.txt", "text");
		File mp3 = write("song.mp3", "ID3 bytes");
		// The shadowed Wi-Fi connection reports ADDR as the device address, and the cast URL below
		// is expected to contain it.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName(ADDR));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(wifi);
		Main main = AppDriver.startMain(null);

		// With no cast device connected, clicking a file starts ACTION_VIEW with its file URI and
		// the type its extension maps to.
		click(main, "a.txt");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(Uri.fromFile(txt), view.getData());

		final VideoCastManager cast = connect(main);
		click(main, "song.mp3");
		// The media reaches the cast manager asynchronously, so the looper is pumped until remote
		// media is reported.
		AppDriver.waitUntil("media sent", new Callable<Boolean>() {
			public Boolean call() {
				return cast.getRemoteMediaInformation() != null;
			}
		});
		String url = cast.getRemoteMediaInformation().getContentId();
		// Each path segment is encoded but the slashes are kept. For example, /s/my song.mp3 would
		// appear as /s/my%20song.mp3 after ADDR:3005.
		assertEquals("http://" + ADDR + ":3005" + Uri.encode(mp3.getPath(), "/"), url);
		assertEquals(View.GONE, main.findViewById(R.id.miniController1).getVisibility());
		InputStream in = new URL(url).openStream();
		assertEquals("ID3 bytes", new Scanner(in).useDelimiter("\\A").next());
		in.close();
		// The route item toggles the connection, so this leaves the manager disconnected.
		menu(main, R.id.media_route_menu_item);
	}

	@Test
	public void menuOperationsWorkOnTheDeviceStorage() throws Exception {
		// a.txt has 2 bytes and b.txt has 1; dst is an empty target folder.
		write("a.txt", "aa");
		write("b.txt", "b");
		new File(root(), "dst").mkdirs();
		Main main = AppDriver.startMain(null);

		menu(main, R.id.menu_new_folder);
		answer("made");
		assertTrue(new File(root(), "made").isDirectory());
		// A blank folder name and an empty rename are answered but change nothing, as the listing
		// below shows.
		menu(main, R.id.menu_new_folder);
		answer(" ");
		select(main, "a.txt");
		menu(main, R.id.menu_rename);
		answer("");
		assertEquals(Arrays.asList("dst", "made", "a.txt", "b.txt"), names(main));
		menu(main, R.id.menu_rename);
		answer("c.txt");
		assertEquals(Arrays.asList("dst", "made", "b.txt", "c.txt"), names(main));

		select(main, "b.txt");
		select(main, "c.txt");
		menu(main, R.id.menu_copy);
		Button confirm = (Button) main.findViewById(R.id.button_moving_confirm);
		assertEquals("Paste", confirm.getText().toString());
		click(main, "dst");
		confirm.performClick();
		// The paste finishes in the background, so the test waits until dst lists both copies. The
		// originals stay in the root.
		waitFor(main, "b.txt", "c.txt");
		assertTrue(new File(root(), "dst/b.txt").exists() && new File(root(), "b.txt").exists());
		back(main);

		select(main, "b.txt");
		// Move relabels the same confirm button and deletes each source once it is done.
		menu(main, R.id.menu_move);
		assertEquals("Move here", confirm.getText().toString());
		click(main, "made");
		confirm.performClick();
		waitFor(main, "b.txt");
		assertFalse(new File(root(), "b.txt").exists());
		back(main);

		// back keeps a pending copy: up from dst to the root, then paste into its sibling made
		click(main, "dst");
		select(main, "c.txt");
		menu(main, R.id.menu_copy);
		back(main);
		assertEquals(Arrays.asList("dst", "made", "c.txt"), names(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.moving_operation_bar).getVisibility());
		assertEquals("Paste", confirm.getText().toString());
		click(main, "made");
		confirm.performClick();
		waitFor(main, "b.txt", "c.txt");
		// made/c.txt holds "aa" because c.txt is the renamed a.txt. made already held b.txt from
		// the move.
		assertEquals("aa", read(new File(root(), "made/c.txt")));
		assertTrue(new File(root(), "dst/c.txt").exists());
		back(main);

		select(main, "c.txt");
		// Delete asks first, so the file stays until the dialog's positive button is pressed.
		menu(main, R.id.menu_delete);
		assertTrue(new File(root(), "c.txt").exists());
		answer(null);
		waitFor(main, "dst", "made");

		File a = write("a.mp3", "1");
		File b = write("b.txt", "333");
		File c = write("c.avi", "22");
		// The dates are set apart (b newest, c oldest) so the date sort has a strict order. The
		// sizes are a=1, c=2 and b=3 bytes.
		a.setLastModified(2000000000000L);
		b.setLastModified(2100000000000L);
		c.setLastModified(1900000000000L);
		menu(main, R.id.menu_refresh);
		select(main, "b.txt");
		menu(main, R.id.menu_share);
		// The started intent wraps the SEND intent in EXTRA_INTENT.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(b), send.getParcelableExtra(Intent.EXTRA_STREAM));
		back(main);
		menu(main, R.id.menu_select_all);
		// With every row selected, share sends the three files as one ACTION_SEND_MULTIPLE in
		// listed order; the folders dst and made are not among the streams.
		menu(main, R.id.menu_share);
		send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b), Uri.fromFile(c)),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		menu(main, R.id.menu_sort_size);
		// subList(2, 5) skips the two folders, which stay first under every sort. Sizes of 1, 2
		// and 3 bytes give the order a, c, b.
		assertEquals(Arrays.asList("a.mp3", "c.avi", "b.txt"), names(main).subList(2, 5));
		menu(main, R.id.menu_sort_date);
		// Newest first: b (2.1e12 ms), then a (2.0e12), then c (1.9e12).
		assertEquals(Arrays.asList("b.txt", "a.mp3", "c.avi"), names(main).subList(2, 5));
		menu(main, R.id.menu_sort_type);
		assertEquals(Arrays.asList("c.avi", "a.mp3", "b.txt"), names(main).subList(2, 5));
		menu(main, R.id.menu_sort_name);
		assertEquals(Arrays.asList("dst", "made", "a.mp3", "b.txt", "c.avi"), names(main));
	}

	@Test
	public void pickLocksTheDrawerAndReturnsTheChosenFile() throws Exception {
		File f = write("pick.txt", "p");
		// An ACTION_GET_CONTENT launch is pick mode: the drawer is locked closed, and a click
		// returns the file as the result instead of opening it.
		Main main = AppDriver.startMain(new Intent(Intent.ACTION_GET_CONTENT));
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout))
				.getDrawerLockMode(main.findViewById(R.id.left_drawer)));
		click(main, "pick.txt");
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertEquals(Uri.fromFile(f), shadowOf(main).getResultIntent().getData());
		assertTrue(main.isFinishing());
	}

	@Test
	public void castRouteStartsAndStopsTheServerAndAProviderScreenStopsIt() throws Exception {
		Main main = AppDriver.startMain(null);
		// Connecting a device starts the server on 3005, and toggling the route item off stops it.
		connect(main);
		assertTrue(serving());
		menu(main, R.id.media_route_menu_item);
		waitStopped();
		VideoCastManager cast = connect(main);
		assertTrue(serving());
		// a provider screen drops the browser's consumer and its server; back there, a connected device gets it again
		AppDriver.clickDrawer(main, 2);
		waitStopped();
		back(main);
		assertTrue(serving());

		File mp3 = write("song.mp3", "ID3 bytes");
		AppDriver.clickDrawer(main, 2);
		waitStopped();
		// Disconnecting on the provider screen means no device is connected on return, so the
		// browser starts no server.
		menu(main, R.id.media_route_menu_item);
		assertFalse(cast.isConnected());
		back(main);
		assertTrue(AppDriver.content(main) instanceof FileExplorerTabActivity);
		assertFalse(serving());
		// This drains every intent started so far, so the next one read is the one this click
		// starts.
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		click(main, "song.mp3");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(mp3), view.getData());
		assertFalse(serving());
	}

	/**
	 * Polls until a connection to port 3005 fails, giving up after AppDriver's 30 s limit.
	 */
	static void waitStopped() {
		AppDriver.waitUntil("server stopped", new Callable<Boolean>() {
			public Boolean call() {
				return !serving();
			}
		});
	}

	static File write(String path, String text) throws IOException {
		return put(new File(root(), path), text);
	}

	/**
	 * A device left connected is first toggled off, so every call ends with a fresh connection and
	 * asserts that it holds.
	 */
	static VideoCastManager connect(Main main) throws Exception {
		VideoCastManager cast = VideoCastManager.getInstance();
		if (cast.isConnected()) {
			menu(main, R.id.media_route_menu_item);
		}
		menu(main, R.id.media_route_menu_item);
		assertTrue(cast.isConnected());
		return cast;
	}

	/**
	 * True when a TCP connection to ADDR:3005 opens; the socket is closed straight away. Any
	 * IOException counts as not serving.
	 */
	static boolean serving() {
		try {
			new Socket(ADDR, 3005).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.file_image)).getDrawable()).getCreatedFromResId();
	}
}
