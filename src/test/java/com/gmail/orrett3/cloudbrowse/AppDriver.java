package com.gmail.orrett3.cloudbrowse;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import calsavo.FileInfo;

/**
 * Drives the app as a user would: starts Main as Android starts it, clicks its drawer, its file list, menu and dialogs.
 */
public class AppDriver {

	/** Main built, started and resumed with the given intent (a plain launch when null), the tutorial already seen. */
	public static Main startMain(Intent intent) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_run", false).commit();
		Intent start = intent == null ? new Intent() : intent;
		start.setClass(RuntimeEnvironment.getApplication(), Main.class);
		Main main = Robolectric.buildActivity(Main.class, start).setup().get();
		idle();
		return main;
	}

	public static void clickDrawer(Main main, int position) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer, position, drawer.getItemIdAtPosition(position));
		idle();
	}

	public static Fragment content(Main main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Empties a folder and deletes it (or deletes a file). */
	public static void clean(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				clean(c);
		f.delete();
	}

	public static File put(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The file's text, null when there is no such file. */
	public static String read(File f) throws IOException {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
	}

	public static File download(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
	}

	public static void waitRead(final File f, final String text) {
		waitUntil(f.getName(), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return text.equals(read(f));
			}
		});
	}

	/** Waits until the activity started another, and takes that intent. */
	public static Intent waitStarted(final Activity a) {
		waitUntil("started activity", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).getNextStartedActivity();
	}

	/** Starts the UploaderService Main asked for; Android lists a started service as running, and Ion answers only a running service. */
	public static UploaderService startUploader(Main main) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(main, UploaderService.class);
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
		return Robolectric.buildService(UploaderService.class, shadowOf(main).getNextStartedService()).create()
				.startCommand(0, 1).get();
	}

	public static ListView list(Main main) {
		return (ListView) main.findViewById(R.id.file_path_list);
	}

	public static List<String> names(Main main) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(main).getCount(); i++)
			names.add(((FileInfo) list(main).getItemAtPosition(i)).fileName);
		return names;
	}

	public static FileInfo item(Main main, String name) {
		return (FileInfo) list(main).getItemAtPosition(names(main).indexOf(name));
	}

	/** Waits until the list shows exactly these names. */
	public static void waitFor(final Main main, final String... names) {
		waitUntil(Arrays.toString(names), new Callable<Boolean>() {
			public Boolean call() {
				return names(main).equals(Arrays.asList(names));
			}
		});
	}

	public static void click(Main main, String name) {
		int i = names(main).indexOf(name);
		list(main).performItemClick(list(main), i, i);
		idle();
	}

	/** Long-presses each named row (selects it). */
	public static void select(Main main, String... names) {
		for (String name : names) {
			int i = names(main).indexOf(name);
			list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, i, i);
		}
		idle();
	}

	/** Presses the paste / move here button. */
	public static void confirm(Main main) {
		main.findViewById(R.id.button_moving_confirm).performClick();
		idle();
	}

	public static void back(Main main) {
		main.onBackPressed();
		idle();
	}

	public static void menu(Main main, int id) {
		idle();
		((Toolbar) main.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** Types into the latest dialog's field (unless null) and presses its positive button. */
	public static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
