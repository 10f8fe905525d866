/*
 * Shows a OneDrive account as a browsable file list and carries out the list's file operations
 * against it. onCreateView sets up the list and, when a network is up, signs in with Live Connect;
 * the session builds a OneDriveUtil, and the root listing loads through AsyncTaskManager and
 * AsyncFileLoader, with results returned in onTaskComplete. Each completed listing replaces
 * mFileNameList and records the current display path against the folder id in realPath, which
 * later lookups use to turn the hub's display paths into ids. Copy, move and delete keep their
 * items in selectedForOperation and run on a background AsyncTask under that list's lock. When the
 * activity was started to send files, an upload bar hands them to UploaderService.
 */
package com.gmail.orrett3.cloudbrowse.OneDrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.gmail.orrett3.cloudbrowse.Main;
import com.gmail.orrett3.cloudbrowse.R;
import com.gmail.orrett3.cloudbrowse.Utility.AbstractAsyncFileLoader;
import com.gmail.orrett3.cloudbrowse.Utility.AsyncTaskManager;
import com.gmail.orrett3.cloudbrowse.Utility.CastSender;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.NetworkAlertDialog;
import com.gmail.orrett3.cloudbrowse.Utility.Notification;
import com.gmail.orrett3.cloudbrowse.Utility.OnTaskCompleteListener;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

import calsavo.FileIconHelper;
import calsavo.FileInfo;
import calsavo.FileListAdapter;
import calsavo.FileOperationHelper;
import calsavo.FileSortHelper;
import calsavo.FileViewInteractionHub;
import calsavo.IFileInteractionListener;
import calsavo.IntentBuilder;

/**
 * OneDrive browser screen. Items are addressed by id, so display paths (starting with "OneDrive")
 * are mapped to the ids that were listed under them.
 */
public class OneDriveMainFragment extends Fragment implements OnTaskCompleteListener, IFileInteractionListener {

	/**
	 * Application id passed to LiveAuthClient at sign-in.
	 */
	private final String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
	/**
	 * Set on each successful sign-in and static, so every instance shares the last token; onPick
	 * puts it in the cast URL and uploadFiles hands it to UploaderService.
	 */
	protected static String accessToken;
	private View rootView;
	private ConnectivityManager connectivityManager;
	private ListView mFileListView;
	private ArrayAdapter<FileInfo> mAdapter;
	private FileViewInteractionHub mFileViewInteractionHub;
	private FileIconHelper mFileIconHelper;
	/**
	 * Backing list of the adapter; each folder listing replaces its contents, and sortCurrentList
	 * filters it while a cut is pending.
	 */
	private ArrayList<FileInfo> mFileNameList = new ArrayList<FileInfo>();
	private OneDriveUtil oneUtil;
	/**
	 * Items chosen by copy, cut or delete; also the lock asyncExecute holds while an operation
	 * runs, so refilling it waits until a running operation finishes.
	 */
	private ArrayList<FileInfo> selectedForOperation = new ArrayList<FileInfo>();
	/**
	 * Set to the hub in onCreateView; told onFinish after each background operation.
	 */
	private FileOperationHelper.IOperationProgressListener mOperationListener;
	/**
	 * True from a cut until move is called or clear resets it.
	 */
	private boolean moving;
	private MiniController mMini;
	private VideoCastManager mCastMngr;
	/**
	 * Maps a display path to the id of the folder listed under it; "OneDrive" maps to "me/skydrive".
	 */
	private BiMap<String, String> realPath = HashBiMap.create();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCastMngr = CastSender.getVideoCastManager(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.file_explorer_list, container, false);
		// A view made again from the back stack replaces the controller the previous one registered.
		if (mMini != null)
			mCastMngr.removeMiniController(mMini);
		mMini = (MiniController) rootView.findViewById(R.id.miniController1);
		mCastMngr.addMiniController(mMini);
		((ActionBarActivity) getContext()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		mFileListView = (ListView) rootView.findViewById(R.id.file_path_list);
		mFileIconHelper = new FileIconHelper(getContext());
		mFileViewInteractionHub = new FileViewInteractionHub(this);
		mOperationListener = mFileViewInteractionHub;
		mAdapter = new FileListAdapter(getActivity(), R.layout.file_browser_item, mFileNameList, mFileViewInteractionHub, mFileIconHelper);
		mFileListView.setAdapter(mAdapter);

		// Root and starting path are the display name "OneDrive"; realPath maps display paths to
		// folder ids once listings arrive.
		mFileViewInteractionHub.setRootPath("OneDrive");
		mFileViewInteractionHub.setCurrentPath("OneDrive");
		mFileViewInteractionHub.updateNavigationPane();

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Without a network only a dialog is shown and no sign-in starts, so no listing is loaded.
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			new NetworkAlertDialog(getContext()).show();
		} else {
			Intent intent = getActivity().getIntent();
			String action = intent.getAction();
			// Send mode comes from the hosting activity's intent, which carries files shared into
			// the app.
			if (!TextUtils.isEmpty(action) && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))) {
				mFileViewInteractionHub.setMode(FileViewInteractionHub.Mode.Send);
				setUpSendButtons();
			} else {
				mFileViewInteractionHub.setMode(FileViewInteractionHub.Mode.View);
			}

			// Sign-in runs asynchronously; the first listing starts only in the CONNECTED
			// callback, with a new OneDriveUtil bound to the session. Any other status leaves the
			// list empty.
			new LiveAuthClient(getContext(), CLIENT_ID).login(getActivity(), Arrays.asList("wl.signin", "wl.skydrive_update"), new LiveAuthListener() {
				@Override
				public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
					if (status == LiveStatus.CONNECTED) {
						accessToken = session.getAccessToken();
						oneUtil = new OneDriveUtil(new LiveConnectClient(session), getContext());
						onRefreshFileList("OneDrive", null);
					}
				}
			});
		}

		setHasOptionsMenu(true);
		((Main) getContext()).setFileInteractionHub(mFileViewInteractionHub);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCastMngr.removeMiniController(mMini);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mFileViewInteractionHub.onPrepareOptionsMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.file_browser, menu);
		MenuItem routeButton = mCastMngr.addMediaRouterButton(menu, R.id.media_route_menu_item);
		// The cast route button is hidden while choosing an upload target.
		if (mFileViewInteractionHub.getMode() == FileViewInteractionHub.Mode.Send)
			routeButton.setVisible(false);
		mFileViewInteractionHub.onCreateOptionsMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View getViewById(int id) {
		return rootView.findViewById(id);
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public void onDataChanged() {
		// notifyDataSetChanged must run on the UI thread; posting it lets callers on any thread
		// use this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onPick(final FileInfo f) {
		String mime = IntentBuilder.getMimeType(f.fileName);
		// A substring test, so types such as audio/mpeg, video/mp4 or image/png are cast; the
		// stream URL is built from the item id held in filePath plus the access token.
		if (mime.contains("audio") || mime.contains("video") || mime.contains("image")) {
			mMini.setVisibility(View.GONE);
			CastSender.sendMedia(f, "https://apis.live.net/v5.0/" + f.filePath + "/content?access_token=" + accessToken, this);
		} else {
			new AlertDialog.Builder(getContext())
					.setTitle("Not Cast-able")
					.setMessage("The file you have chosen is not cast-able, would you like to download it instead?")
					.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							downloadFile(f);
						}
					}).setNegativeButton("No thanks", null).show();
		}
	}

	@Override
	public boolean onOperation(int id) {
		return false;
	}

	@Override
	public String getDisplayPath(String path) {
		return path;
	}

	@Override
	public String getRealPath(String displayPath) {
		// Null for any display path that has not been listed yet.
		return realPath.get(displayPath);
	}

	@Override
	public void runOnUiThread(Runnable r) {
		((Activity) getContext()).runOnUiThread(r);
	}

	@Override
	public boolean onNavigation(String path) {
		return false;
	}

	@Override
	public boolean shouldHideMenu(int menu) {
		return false;
	}

	@Override
	public FileIconHelper getFileIconHelper() {
		return mFileIconHelper;
	}

	@Override
	public FileInfo getItem(int pos) {
		return mFileNameList.get(pos);
	}

	@Override
	public int getItemCount() {
		return 0;
	}

	@Override
	public void sortCurrentList(FileSortHelper sort) {
		// While a cut is pending, the items being moved are dropped from the shown listing,
		// matching paths while ignoring case. Example: with A, B and C listed and B selected, the
		// list becomes A, C.
		Collections.sort(mFileNameList, sort.getComparator());
		if (!mFileNameList.isEmpty() && mFileViewInteractionHub.isMoveState()) {
			ArrayList<FileInfo> newFiles = new ArrayList<FileInfo>();
			for (FileInfo f : mFileNameList) {
				boolean isContained = false;
				for (FileInfo info : selectedForOperation) {
					if (info.filePath.equalsIgnoreCase(f.filePath)) {
						isContained = true;
						break;
					}
				}
				if (!isContained)
					newFiles.add(f);
			}
			mFileNameList.clear();
			mFileNameList.addAll(newFiles);
		}
		onDataChanged();
	}

	@Override
	public Collection<FileInfo> getAllFiles() {
		return mFileNameList;
	}

	@Override
	public void addSingleFile(FileInfo file) {
		mFileNameList.add(file);
		onDataChanged();
	}

	/**
	 * A display path seen before goes to its id; else a folder of the listing named like its last
	 * segment; else the root (the loader lists "me/skydrive" for a null argument array).
	 */
	@Override
	public boolean onRefreshFileList(String path, FileSortHelper sort) {
		String fileID = realPath.get(path);
		String[] splitPath = path.split("/");
		// The listing searched is the one shown before navigating, so only a direct child folder
		// can match, and the loop stops at the first match. Example: going to "OneDrive/Photos"
		// with no realPath entry picks the id of the listed folder named "Photos".
		for (Iterator<FileInfo> i = mFileNameList.iterator(); i.hasNext() && fileID == null;) {
			FileInfo f = i.next();
			if (f.IsDir && f.fileName.equals(splitPath[splitPath.length - 1]))
				fileID = f.filePath;
		}
		// The result arrives in onTaskComplete's last branch, which replaces the list.
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(oneUtil, this), fileID == null ? null : new String[] { fileID });
		return true;
	}

	@Override
	public void downloadFile(FileInfo file) {
		Toast.makeText(getContext(), "Download started", Toast.LENGTH_SHORT).show();
		Notification downloadNoti = new Notification(getContext());
		downloadNoti.setupNotification("Downloading file", file.fileName, R.drawable.ic_launcher_new);
		Stack<FileInfo> fileStack = new Stack<FileInfo>();
		fileStack.add(file);
		oneUtil.downloadFile(fileStack, downloadNoti, true);
	}

	@Override
	public void batchDownload(ArrayList<FileInfo> files) {
		Toast.makeText(getContext(), "Download started", Toast.LENGTH_SHORT).show();
		// Unlike downloadFile, the notification names no file, and false is passed where the
		// single download passes true.
		Notification downloadNoti = new Notification(getContext()).setupNotification("Downloading files", null, R.drawable.ic_launcher_new);
		Stack<FileInfo> fileStack = new Stack<FileInfo>();
		fileStack.addAll(files);
		oneUtil.downloadFile(fileStack, downloadNoti, false);
	}

	@Override
	public boolean createNewFolder(String name) {
		// Null when the current path has not been listed; the created folder comes back through
		// onTaskComplete's newFolder branch.
		String currentPath = realPath.get(mFileViewInteractionHub.getCurrentPath());
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(oneUtil, this), Constants.NEW_FOLDER, currentPath, name);
		return true;
	}

	@Override
	public boolean deleteFile(ArrayList<FileInfo> files) {
		// Refilling under the lock waits for any background operation still iterating the list.
		synchronized (selectedForOperation) {
			selectedForOperation.clear();
			selectedForOperation.addAll(files);
		}
		asyncExecute(new Runnable() {
			@Override
			public void run() {
				for (FileInfo f : selectedForOperation)
					oneUtil.delete(f);
				// After deleting, the hub is told of a change and, through asyncExecute, of
				// completion; the list is then emptied, so canPaste turns false.
				mOperationListener.onFileChanged(Environment.getExternalStorageDirectory().getAbsolutePath());
				synchronized (selectedForOperation) {
					selectedForOperation.clear();
				}
			}
		});
		return true;
	}

	@Override
	public boolean rename(FileInfo f, String rename) {
		// filePath holds the item id; on completion the whole list is reloaded rather than
		// patched.
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(oneUtil, this), Constants.RENAME, f.filePath, rename);
		return true;
	}

	@Override
	public void copyFile(ArrayList<FileInfo> files, boolean isMoving) {
		synchronized (selectedForOperation) {
			selectedForOperation.clear();
			selectedForOperation.addAll(files);
		}
		// Only records the selection; nothing runs until paste or move names a target.
		moving = isMoving;
	}

	@Override
	public boolean paste(String path) {
		if (selectedForOperation.size() == 0)
			return false;
		// Target folder id comes from the display path; the copies run item by item in the
		// background, and the selection is emptied afterwards.
		final String _path = realPath.get(path);
		asyncExecute(new Runnable() {
			@Override
			public void run() {
				for (FileInfo f : selectedForOperation)
					oneUtil.copyPaste(f, _path);
				synchronized (selectedForOperation) {
					selectedForOperation.clear();
				}
			}
		});
		return true;
	}

	@Override
	public boolean canPaste() {
		return selectedForOperation.size() != 0;
	}

	@Override
	public boolean move(String moveTo) {
		if (!moving)
			return false;
		// The flag is reset before the target check, so an empty target ends the move without
		// running it.
		moving = false;
		if (TextUtils.isEmpty(moveTo))
			return false;
		final String _path = realPath.get(moveTo);
		asyncExecute(new Runnable() {
			@Override
			public void run() {
				for (FileInfo f : selectedForOperation)
					oneUtil.move(f, _path);
				synchronized (selectedForOperation) {
					selectedForOperation.clear();
				}
			}
		});
		return true;
	}

	@Override
	public boolean isMoveState() {
		return moving;
	}

	@Override
	public void clear() {
		synchronized (selectedForOperation) {
			selectedForOperation.clear();
		}
		moving = false;
	}

	@Override
	public void share(ArrayList<FileInfo> files) {
		// Slot 0 holds Constants.SHARE and the ids follow; two files give an array of length 3.
		// The loader's result reaches actualShare through onTaskComplete.
		String[] paths = new String[files.size() + 1];
		paths[0] = Constants.SHARE;
		for (int i = 0; i < files.size(); i++)
			paths[i + 1] = files.get(i).filePath;
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(oneUtil, this), paths);
	}

	private void actualShare(ArrayList<FileInfo> f) {
		// Each FileInfo's shareLink becomes one line of the message, under a singular or plural
		// heading chosen by count.
		String shareText = f.size() > 1 ? "Check out these files on OneDrive: \n\n" : "Check out this file on OneDrive: \n\n";
		for (FileInfo info : f)
			shareText += info.shareLink + "\n";
		shareText += "\n" + "Shared with Cloud Browse on android: https://play.google.com/store/apps/details?id=com.example.cloudbrowse";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out these files!");
		getContext().startActivity(Intent.createChooser(shareIntent, "Share files with friends..."));
	}

	public void uploadFiles() {
		Intent mIntent = getActivity().getIntent();
		// ACTION_SEND_MULTIPLE gives a list; a single ACTION_SEND gives one Uri in the extras,
		// which is wrapped into a list here.
		ArrayList<Uri> files = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (files == null) {
			files = new ArrayList<Uri>();
			files.add((Uri) mIntent.getExtras().get(Intent.EXTRA_STREAM));
		}
		// Only the first Uri is tested. If its path is not a real file, all Uris are treated as
		// content Uris and looked up in the media store for a file path.
		File testFile = new File(files.get(0).getPath());
		if (!testFile.exists()) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			ArrayList<Uri> newFiles = new ArrayList<Uri>();
			for (Uri u : files) {
				Cursor cursor = getContext().getContentResolver().query(u, filePathColumn, null, null, null);
				// Without a media store path the Uri is kept; UploaderService reads its content
				String path = cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0
						? cursor.getString(cursor.getColumnIndex(filePathColumn[0])) : null;
				if (cursor != null) cursor.close();
				newFiles.add(path == null ? u : Uri.fromFile(new File(path)));
			}
			files.clear();
			files.addAll(newFiles);
		}

		Intent serviceIntent = new Intent(getActivity(), UploaderService.class);
		serviceIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		serviceIntent.putExtra(Constants.CLOUD_SERVICE, Constants.ONE);
		serviceIntent.putExtra(Constants.ACCESS_TOKEN, accessToken);
		// The upload target is the folder id of the current display path; the activity then ends
		// with RESULT_OK.
		serviceIntent.putExtra(Constants.CURRENT_PATH, realPath.get(mFileViewInteractionHub.getCurrentPath()));
		getActivity().startService(serviceIntent);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	@Override
	public void onTaskComplete(AbstractAsyncFileLoader task) {
		try {
			// The task's flags choose the branch, tested in this order; a task with none set is a
			// folder listing.
			if (task.newFolder) {
				// Only the first returned item is added before the list is resorted.
				if (!task.get().isEmpty())
					addSingleFile(task.get().get(0));
				mFileViewInteractionHub.sortCurrentList();
			} else if (task.rename) {
				mFileViewInteractionHub.refreshFileList();
			} else if (task.share) {
				actualShare(task.get());
			} else {
				mFileNameList.clear();
				mFileNameList.addAll(task.get());
				// forcePut because BiMap values must be unique: a plain put throws when the same
				// id is already under another path, while forcePut drops that old entry.
				realPath.forcePut(mFileViewInteractionHub.getCurrentPath(), oneUtil.cumulativePath);
				// Called again after each listing; it only acts in Send mode.
				setUpSendButtons();
				mFileViewInteractionHub.sortCurrentList();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	private void setUpSendButtons() {
		if (mFileViewInteractionHub.getMode() == FileViewInteractionHub.Mode.Send) {
			rootView.findViewById(R.id.moving_operation_bar).setVisibility(View.VISIBLE);
			Button uploadButton = (Button) rootView.findViewById(R.id.button_moving_confirm);
			uploadButton.setText("Upload Here");
			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					uploadFiles();
				}
			});
			rootView.findViewById(R.id.button_operation_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().setResult(Activity.RESULT_CANCELED);
					getActivity().finish();
				}
			});
		}
	}

	/**
	 * Runs r on a background thread while holding the selection lock, then reports completion to
	 * the hub from that same thread.
	 */
	private void asyncExecute(final Runnable r) {
		new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				synchronized (selectedForOperation) {
					r.run();
				}
				if (mOperationListener != null)
					mOperationListener.onFinish();
				return null;
			}
		}.execute();
	}

	@Override
	public void recoverableException(UserRecoverableAuthIOException e) {
	}
}
