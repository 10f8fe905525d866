/*
 * Turns user input on one file screen into calls on its IFileInteractionListener and keeps the
 * navigation state: root, current path, mode, the checked entries, and whether a copy or move is
 * waiting for a target. A tap on a folder appends its name to the current path; a tap on a file
 * passes it to onPick. A long press toggles selection, and the menu, the dialogs and the operation
 * bar start the listener's operations. As FileOperationHelper's progress listener, it asks for a
 * media scan of changed paths and refreshes the list on the UI thread when an operation ends.
 * setRootPath and setCurrentPath must be called before the first refresh.
 */
package calsavo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.orrett3.cloudbrowse.HelpActivity;
import com.gmail.orrett3.cloudbrowse.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Drives one file screen through its IFileInteractionListener: list clicks, selection (long
 * press), the options menu, the name and delete dialogs and the operation bar. Paths are the
 * screen's display paths; the root is the top the user can go back to.
 */
public class FileViewInteractionHub implements FileOperationHelper.IOperationProgressListener,
		MenuItem.OnMenuItemClickListener {
	public enum Mode {
		View, Pick, Send
	}

	/**
	 * Order matters. Indexes FIRST_SELECTION_ITEM to LAST_SELECTION_ITEM, from select all through
	 * download, are hidden outside View mode, so inserting an item here shifts that range.
	 */
	private static final int[] MENU_ITEMS = { R.id.menu_new_folder, R.id.menu_refresh, R.id.menu_select_all,
			R.id.menu_copy, R.id.menu_move, R.id.menu_rename, R.id.menu_delete, R.id.menu_share,
			R.id.menu_download, R.id.menu_sort_name, R.id.menu_sort_size,
			R.id.menu_sort_date, R.id.menu_sort_type, R.id.menu_help };

	// MENU_ITEMS between these indexes select or act on the selection, so they show in View mode only
	private static final int FIRST_SELECTION_ITEM = 2;
	private static final int LAST_SELECTION_ITEM = 8;

	private final IFileInteractionListener mFileViewListener;
	private final Context mContext;
	/**
	 * Entries the user checked. The long-press handler, select all and clearSelection keep this
	 * list in step with each entry's Selected flag.
	 */
	private final ArrayList<FileInfo> mCheckedFileNameList = new ArrayList<FileInfo>();
	private final FileSortHelper mFileSortHelper = new FileSortHelper();
	private final TextView mCurrentPathView;
	private final View mConfirmOperationBar;
	private final Button mConfirmButton;
	private String mRoot;
	private String mCurrentPath;
	private Mode mCurrentMode = Mode.View;
	/**
	 * Tracks whether the operation bar is showing and is read by onBackPressed and by taps; the
	 * listener's own isMoveState decides between move and paste.
	 */
	private boolean mInMoveState;

	public FileViewInteractionHub(IFileInteractionListener listener) {
		mFileViewListener = listener;
		mContext = listener.getContext();
		ListView list = (ListView) listener.getViewById(R.id.file_path_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(mFileViewListener.getItem(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				FileInfo f = mFileViewListener.getItem(position);
				// A long press toggles the entry, so a second long press on the same row unchecks
				// it and removes it from the list.
				f.Selected = !f.Selected;
				if (f.Selected) {
					mCheckedFileNameList.add(f);
				} else {
					mCheckedFileNameList.remove(f);
				}
				mFileViewListener.onDataChanged();
				return true;
			}
		});
		mCurrentPathView = (TextView) listener.getViewById(R.id.current_path_view);
		mConfirmOperationBar = listener.getViewById(R.id.moving_operation_bar);
		mConfirmButton = (Button) listener.getViewById(R.id.button_moving_confirm);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bar is hidden before the operation starts, and the target is the folder
				// shown at the moment the button is pressed.
				showConfirmOperationBar(false);
				if (mFileViewListener.isMoveState()) {
					mFileViewListener.move(mCurrentPath);
				} else {
					mFileViewListener.paste(mCurrentPath);
				}
			}
		});
		listener.getViewById(R.id.button_operation_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelOperation();
			}
		});
	}

	public void setRootPath(String path) {
		mRoot = path;
	}

	public void setCurrentPath(String path) {
		mCurrentPath = path;
	}

	public String getCurrentPath() {
		return mCurrentPath;
	}

	public void setMode(Mode mode) {
		mCurrentMode = mode;
	}

	public Mode getMode() {
		return mCurrentMode;
	}

	/**
	 * True while copied or moved files wait for paste / move here.
	 */
	public boolean isMoveState() {
		return mInMoveState;
	}

	public void updateNavigationPane() {
		mCurrentPathView.setText(mFileViewListener.getDisplayPath(mCurrentPath));
	}

	public void refreshFileList() {
		// The selection is dropped on every refresh, since the listing is rebuilt with new entry
		// objects.
		clearSelection();
		updateNavigationPane();
		mFileViewListener.onRefreshFileList(mCurrentPath, mFileSortHelper);
	}

	public void sortCurrentList() {
		mFileViewListener.sortCurrentList(mFileSortHelper);
	}

	/**
	 * While a copy or move is pending, goes up one level keeping it and its bar, and at the root
	 * cancels it. Otherwise leaves the selection, else goes up one level. False at the root.
	 */
	public boolean onBackPressed() {
		// Example with root /sdcard: in /sdcard/a with a paste pending, back goes up to /sdcard
		// and keeps the bar. A second back at /sdcard cancels the paste and still returns true.
		if (mInMoveState && mCurrentPath.equals(mRoot)) {
			cancelOperation();
		} else if (!mInMoveState && !mCheckedFileNameList.isEmpty()) {
			clearSelection();
		} else if (!mCurrentPath.equals(mRoot)) {
			// Cutting at the last slash goes up one level, so /sdcard/a/b becomes /sdcard/a. This
			// needs the root to be a prefix of every path below it.
			mCurrentPath = mCurrentPath.substring(0, mCurrentPath.lastIndexOf("/"));
			refreshFileList();
		} else {
			return false;
		}
		return true;
	}

	public void onCreateOptionsMenu(Menu menu) {
		for (int id : MENU_ITEMS) {
			// Each id in MENU_ITEMS must be present in the inflated menu, since findItem returns
			// null for an id it does not find.
			menu.findItem(id).setOnMenuItemClickListener(this);
		}
	}

	public void onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < MENU_ITEMS.length; i++) {
			boolean selectionItem = i >= FIRST_SELECTION_ITEM && i <= LAST_SELECTION_ITEM;
			// An item is visible unless the listener hides it, and selection items are visible
			// only in View mode. In Pick or Send mode, copy at index 3 is hidden while refresh at
			// index 1 stays.
			menu.findItem(MENU_ITEMS[i]).setVisible(!mFileViewListener.shouldHideMenu(MENU_ITEMS[i])
					&& (mCurrentMode == Mode.View || !selectionItem));
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The copy is taken before the switch, so later callbacks such as the delete dialog's keep
		// the selection as it was when the menu was tapped, even after clearSelection empties the
		// shared list.
		final ArrayList<FileInfo> selected = new ArrayList<FileInfo>(mCheckedFileNameList);
		switch (item.getItemId()) {
		case R.id.menu_new_folder:
			showNameDialog(null);
			break;
		case R.id.menu_refresh:
			refreshFileList();
			break;
		case R.id.menu_select_all:
			for (FileInfo f : mFileViewListener.getAllFiles()) {
				if (!f.Selected) {
					f.Selected = true;
					mCheckedFileNameList.add(f);
				}
			}
			mFileViewListener.onDataChanged();
			break;
		case R.id.menu_sort_name:
			sortBy(FileSortHelper.SortMethod.name);
			break;
		case R.id.menu_sort_size:
			sortBy(FileSortHelper.SortMethod.size);
			break;
		case R.id.menu_sort_date:
			sortBy(FileSortHelper.SortMethod.date);
			break;
		case R.id.menu_sort_type:
			sortBy(FileSortHelper.SortMethod.type);
			break;
		case R.id.menu_help:
			mContext.startActivity(new Intent(mContext, HelpActivity.class));
			break;
		default:
			// Every item that reaches the default case acts on the selection, so with nothing
			// checked the click is reported as not handled.
			if (selected.isEmpty()) {
				return false;
			}
			onSelectionItemClick(item.getItemId(), selected);
		}
		return true;
	}

	private void onSelectionItemClick(int id, final ArrayList<FileInfo> selected) {
		switch (id) {
		case R.id.menu_copy:
		case R.id.menu_move:
			// Copy and move both go through copyFile; the boolean tells the listener which one it
			// is, and the confirm button's label follows it.
			mFileViewListener.copyFile(selected, id == R.id.menu_move);
			clearSelection();
			mConfirmButton.setText(id == R.id.menu_move ? R.string.operation_move : R.string.operation_paste);
			showConfirmOperationBar(true);
			// Sorting again after the bar appears lets a listener that reads its move state redraw
			// the list, for example one that hides the entries being moved.
			sortCurrentList();
			break;
		case R.id.menu_rename:
			// Rename needs exactly one checked entry; with more than one, the click does nothing.
			if (selected.size() == 1) {
				showNameDialog(selected.get(0));
			}
			break;
		case R.id.menu_delete:
			new AlertDialog.Builder(mContext).setMessage(R.string.delete_confirm)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The selection is cleared only when the user confirms; cancelling
							// keeps it.
							clearSelection();
							mFileViewListener.deleteFile(selected);
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
			break;
		case R.id.menu_share:
			mFileViewListener.share(selected);
			break;
		case R.id.menu_download:
			if (selected.size() == 1) {
				mFileViewListener.downloadFile(selected.get(0));
			} else {
				mFileViewListener.batchDownload(selected);
			}
			break;
		}
	}

	/**
	 * Asks for a name: a new folder when file is null, else the file's new name. An empty name
	 * does nothing.
	 */
	private void showNameDialog(final FileInfo file) {
		final EditText edit = new EditText(mContext);
		edit.setText(file == null ? "" : file.fileName);
		new AlertDialog.Builder(mContext).setTitle(file == null ? R.string.menu_new_folder : R.string.menu_rename)
				.setView(edit).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = edit.getText().toString().trim();
						if (name.length() == 0) {
							return;
						}
						if (file == null) {
							mFileViewListener.createNewFolder(name);
						} else {
							mFileViewListener.rename(file, name);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void onListItemClick(FileInfo f) {
		if (f.IsDir) {
			// A folder is entered by appending its name to the current path, while files are not
			// opened during a pending copy or move.
			mCurrentPath = mCurrentPath + "/" + f.fileName;
			refreshFileList();
		} else if (!mInMoveState) {
			mFileViewListener.onPick(f);
		}
	}

	private void sortBy(FileSortHelper.SortMethod method) {
		mFileSortHelper.setSortMethod(method);
		sortCurrentList();
	}

	private void clearSelection() {
		for (FileInfo f : mCheckedFileNameList) {
			f.Selected = false;
		}
		mCheckedFileNameList.clear();
		mFileViewListener.onDataChanged();
	}

	private void cancelOperation() {
		mFileViewListener.clear();
		showConfirmOperationBar(false);
		refreshFileList();
	}

	private void showConfirmOperationBar(boolean show) {
		// The flag and the bar's visibility change together here, so they always agree.
		mInMoveState = show;
		mConfirmOperationBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onFileChanged(String path) {
		// The media scanner is asked to scan the changed path so that media apps see files that
		// were added or removed.
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}

	@Override
	public void onFinish() {
		// onFinish arrives from a worker thread, so the refresh is posted to the UI thread.
		mFileViewListener.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshFileList();
			}
		});
	}
}
