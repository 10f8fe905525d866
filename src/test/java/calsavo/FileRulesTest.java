/*
 * Robolectric tests of the browser's rules. They check that FileSortHelper keeps folders first
 * under each sort, and that IntentBuilder.getMimeType maps extensions. A run through Main covers
 * toggling a selection, menus with too many or no rows selected, back with a move pending, and
 * paste and rename onto names already taken.
 */
package calsavo;

import static calsavo.FileBrowserTest.write;
import static com.gmail.orrett3.cloudbrowse.AppDriver.back;
import static com.gmail.orrett3.cloudbrowse.AppDriver.click;
import static com.gmail.orrett3.cloudbrowse.AppDriver.menu;
import static com.gmail.orrett3.cloudbrowse.AppDriver.names;
import static com.gmail.orrett3.cloudbrowse.AppDriver.select;
import static com.gmail.orrett3.cloudbrowse.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.gmail.orrett3.cloudbrowse.AppDriver;
import com.gmail.orrett3.cloudbrowse.Main;
import com.gmail.orrett3.cloudbrowse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

	@Test
	public void sortOrdersPutFoldersFirst() {
		// The list has folders B (date 2) and a (date 1), then files with partial ties: x.avi and
		// c.TXT share size 20 and date 5.
		List<FileInfo> files = Arrays.asList(info("B", true, 0, 2), info("a", true, 0, 1), info("z.txt", false, 30, 4),
				info("Y.mp3", false, 10, 3), info("x.avi", false, 20, 5), info("c.TXT", false, 20, 5));
		FileSortHelper sort = new FileSortHelper();
		assertOrder(files, sort, "a B c.TXT x.avi Y.mp3 z.txt");
		sort.setSortMethod(FileSortHelper.SortMethod.size);
		// Size ascending puts Y.mp3 (10) first; c.TXT and x.avi tie at 20 and come out in name
		// order.
		assertOrder(files, sort, "a B Y.mp3 c.TXT x.avi z.txt");
		sort.setSortMethod(FileSortHelper.SortMethod.date);
		// Date sort is newest first, folders included: B (2) before a (1). Then come c.TXT and
		// x.avi (5, by name), z.txt (4) and Y.mp3 (3).
		assertOrder(files, sort, "B a c.TXT x.avi z.txt Y.mp3");
		sort.setSortMethod(FileSortHelper.SortMethod.type);
		// Extensions are compared without case: avi, mp3, then TXT and txt, the last two by name.
		assertOrder(files, sort, "a B x.avi Y.mp3 c.TXT z.txt");
	}

	@Test
	public void mimeTypesComeFromTheExtension() {
		assertEquals("audio/mpeg", IntentBuilder.getMimeType("song.MP3"));
		assertEquals("video/mp4", IntentBuilder.getMimeType("/sdcard/clips/a.b.mp4"));
		assertEquals("image/jpeg", IntentBuilder.getMimeType("photo.jpeg"));
		assertEquals("text/plain", IntentBuilder.getMimeType("notes.txt"));
		assertEquals("application/pdf", IntentBuilder.getMimeType("doc.pdf"));
		assertEquals("*/*", IntentBuilder.getMimeType("archive.xyz"));
		assertEquals("*/*", IntentBuilder.getMimeType("README"));
		assertEquals("*/*", IntentBuilder.getMimeType("/sdcard/v1.2/README"));
	}

	@Test
	public void hubBackSelectionAndMoveStateBranches() throws Exception {
		write("a.txt", "a");
		write("b.txt", "b");
		write("d/a.txt", "keep");
		Main main = AppDriver.startMain(null);
		View bar = main.findViewById(R.id.moving_operation_bar);

		select(main, "a.txt");
		assertTrue(checked(main, 1));
		select(main, "a.txt");
		assertFalse(checked(main, 1));
		menu(main, R.id.menu_copy);
		// Copy with nothing selected leaves the operation bar hidden.
		assertEquals(View.GONE, bar.getVisibility());

		select(main, "a.txt");
		select(main, "b.txt");
		menu(main, R.id.menu_rename);
		// Rename with two rows selected opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		back(main);
		// Back with rows selected clears the selection rather than finishing.
		assertFalse(checked(main, 1) || checked(main, 2) || main.isFinishing());

		select(main, "a.txt");
		menu(main, R.id.menu_move);
		assertEquals(View.VISIBLE, bar.getVisibility());
		click(main, "b.txt");
		assertNull(shadowOf(main).getNextStartedActivity());
		back(main);
		// Back at the root with a move pending cancels the move, hides the bar and keeps the
		// activity open with every file in place.
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(Arrays.asList("d", "a.txt", "b.txt"), names(main));
		assertFalse(main.isFinishing());

		select(main, "d");
		select(main, "a.txt");
		select(main, "b.txt");
		// The target d is itself in the selection, yet afterwards d lists only a.txt and b.txt,
		// and its earlier a.txt keeps "keep" instead of the pasted "a".
		menu(main, R.id.menu_copy);
		click(main, "d");
		main.findViewById(R.id.button_moving_confirm).performClick();
		waitFor(main, "a.txt", "b.txt");
		assertEquals("keep", new Scanner(new File(FileBrowserTest.root(), "d/a.txt")).next());

		select(main, "b.txt");
		menu(main, R.id.menu_rename);
		// Renaming b.txt onto the taken name a.txt leaves d/b.txt with its own text.
		AppDriver.answer("a.txt");
		assertEquals("b", new Scanner(new File(FileBrowserTest.root(), "d/b.txt")).next());
	}

	private static boolean checked(Main main, int position) {
		ListView list = AppDriver.list(main);
		return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.file_checkbox)).isChecked();
	}

	private static FileInfo info(String name, boolean dir, long size, long date) {
		FileInfo f = new FileInfo();
		f.fileName = name;
		f.IsDir = dir;
		f.fileSize = size;
		f.ModifiedDate = date;
		return f;
	}

	private static void assertOrder(List<FileInfo> files, FileSortHelper sort, String expected) {
		List<FileInfo> sorted = new ArrayList<FileInfo>(files);
		// Shuffling first means each expected order, ties included, must come from the comparator
		// and not from the input order.
		Collections.shuffle(sorted);
		Collections.sort(sorted, sort.getComparator());
		StringBuilder names = new StringBuilder();
		for (FileInfo f : sorted) {
			names.append(names.length() == 0 ? "" : " ").append(f.fileName);
		}
		assertEquals(expected, names.toString());
	}
}
