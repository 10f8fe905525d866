/*
 * A Dropbox file browser screen: it signs in to Dropbox with OAuth2, lists folders into a list
 * that FileListAdapter shows, and carries out the user's file operations for
 * FileViewInteractionHub, which calls back through IFileInteractionListener. Listing, new folder,
 * rename and share run through AsyncTaskManager with an AsyncFileLoader, and onTaskComplete routes
 * each result by the loader's flags. Delete, paste and move run on a plain AsyncTask that holds
 * the lock on selectedForOperation while it works. Hub paths start with a "Dropbox" display root,
 * which is stripped before each Dropbox call. The access token lives in default shared preferences
 * under "dbAccessToken" and in a static field.
 */
package com.gmail.orrett3.cloudbrowse.Dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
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

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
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
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

import calsavo.FileIconHelper;
import calsavo.FileInfo;
import calsavo.FileListAdapter;
import calsavo.FileOperationHelper;
import calsavo.FileSortHelper;
import calsavo.FileViewInteractionHub;
import calsavo.FileViewInteractionHub.Mode;
import calsavo.IFileInteractionListener;
import calsavo.IntentBuilder;

public class DropboxMainFragment extends Fragment implements OnTaskCompleteListener, IFileInteractionListener{
	
	/**
	 * Full Dropbox access type, passed to every AndroidAuthSession this fragment builds.
	 */
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	private View rootView;
	private ConnectivityManager connectivityManager;
	private ArrayAdapter<FileInfo> mAdapter;
	private FileViewInteractionHub mFileViewInteractionHub;
	private ListView mFileListView;
	private ArrayList<FileInfo> mFileNameList = new ArrayList<FileInfo>();
	private FileIconHelper mFileIconHelper;
	private VideoCastManager mCastMngr;
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private SharedPreferences.Editor editor;
	private SharedPreferences preference;
	/**
	 * Static, so every instance uses the same token; null means not yet authorized, which makes
	 * onCreateView start OAuth and lets onResume finish it.
	 */
	protected static String accessToken;
	private MiniController mMini;
	private DBUtil dbUtil;
	/**
	 * Files chosen for delete, copy or move; it is also the lock that background operations hold
	 * while they run.
	 */
	private ArrayList<FileInfo> selectedForOperation = new ArrayList<FileInfo>();
    private FileOperationHelper.IOperationProgressListener mOperationListener;
	/**
	 * True only between copyFile with isMoving set and the next move or clear.
	 */
	private boolean moving;

	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		preference = PreferenceManager.getDefaultSharedPreferences(getContext());
		editor = preference.edit();
        // Read here, before onCreateView uses it to choose between starting OAuth and listing at
        // once.
        accessToken = preference.getString("dbAccessToken", null);
        mCastMngr = CastSender.getVideoCastManager(getContext());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView =  inflater.inflate(R.layout.file_explorer_list, container, false);
		// A view made again from the back stack replaces the controller the previous one registered.
		if (mMini != null)
			mCastMngr.removeMiniController(mMini);
		mMini = (MiniController) rootView.findViewById(R.id.miniController1);
	    mCastMngr.addMiniController(mMini);
		((ActionBarActivity)getContext()).getSupportActionBar()
		  .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		connectivityManager = (ConnectivityManager) getContext()
				  .getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mFileIconHelper = new FileIconHelper(getActivity());
    	mFileViewInteractionHub = new FileViewInteractionHub(this);
    	// The hub also gets progress callbacks from the background operations, such as
    	// onFileChanged and onFinish.
    	mOperationListener = mFileViewInteractionHub;
    	mAdapter = new FileListAdapter(getActivity(), R.layout.file_browser_item, mFileNameList,
				mFileViewInteractionHub, mFileIconHelper);
    	
    	mFileListView = (ListView) rootView.findViewById(R.id.file_path_list);
		mFileListView.setAdapter(mAdapter);
        
    	// Root and current path are both "Dropbox"; callers strip it, so "Dropbox/Photos" becomes
    	// "/Photos" and the root itself becomes "".
    	mFileViewInteractionHub.setRootPath("Dropbox");
    	mFileViewInteractionHub.setCurrentPath("Dropbox");
		mFileViewInteractionHub.updateNavigationPane();
		
		// Without a network, mDBApi and dbUtil stay null; onResume checks for that before touching
		// the session.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
	    	AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		    mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		    dbUtil = new DBUtil(mDBApi, getContext());
		    
		    // With no token, startOAuth2Authentication opens the Dropbox sign-in and listing waits
		    // for onResume; with a token the session is reused and the root is listed at once.
		    if (accessToken == null) {
		        mDBApi.getSession().startOAuth2Authentication(getContext());
		    } else {
		    	mDBApi.getSession().setOAuth2AccessToken(accessToken);
		    	getRootFolder();
		    }
		    
		    Intent intent = getActivity().getIntent();
		    String action = intent.getAction();
		    
		    // An ACTION_SEND or ACTION_SEND_MULTIPLE intent from another app puts the browser in
		    // Send mode, where the user picks an upload folder.
		    if (!TextUtils.isEmpty(action) && (action.equals(Intent.ACTION_SEND) || 
		    		action.equals(Intent.ACTION_SEND_MULTIPLE))) {
		    	mFileViewInteractionHub.setMode(Mode.Send);
		    	setUpSendButtons();
		    } else {
		    	mFileViewInteractionHub.setMode(Mode.View);
		    }
        } else {
        	new NetworkAlertDialog(getContext()).show();
        }
		setHasOptionsMenu(true);
		((Main) getContext()).setFileInteractionHub(mFileViewInteractionHub);
		return rootView;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Runs on return from the Dropbox sign-in; the accessToken == null test keeps later
	    // resumes from calling finishAuthentication again.
	    if (mDBApi != null && mDBApi.getSession().authenticationSuccessful()
	    		&& accessToken == null) {
	    	try {
	            // Required to complete auth, sets the access token on the session
	            mDBApi.getSession().finishAuthentication();

	            accessToken = mDBApi.getSession().getOAuth2AccessToken();
	            // commit writes at once, so the token is stored before the first listing starts.
	            editor.putString("dbAccessToken", accessToken).commit();
	            getRootFolder();
	        } catch (IllegalStateException e) {
	            Log.i("DbAuthLog", "Error authenticating", e);
	        }
	    }
	}
	
	@Override
    public void onPause() {
        super.onPause();
        // Writes the current token on every pause, keeping the preference in step with the static
        // field.
        editor.putString("dbAccessToken", accessToken).commit();
    }
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Unregisters the controller so the cast manager stops updating a view of a destroyed
	    // fragment.
	    mCastMngr.removeMiniController(mMini);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mFileViewInteractionHub.onPrepareOptionsMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    // Clears items other screens added before this menu is inflated.
	    menu.clear();
	    inflater.inflate(R.menu.file_browser, menu);
	    MenuItem routeButton = mCastMngr.addMediaRouterButton(menu, R.id.media_route_menu_item);
	    // The cast route button is hidden in Send mode, since that mode only picks an upload
	    // folder.
	    if (mFileViewInteractionHub.getMode() == Mode.Send) {
	    	routeButton.setVisible(false);
	    }
	    mFileViewInteractionHub.onCreateOptionsMenu(menu);
	}
	
	private void getRootFolder() {
		// "/" is the Dropbox root; the listing comes back through the default branch of
		// onTaskComplete.
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(dbUtil, this), "/");
	}
	
	@Override
	public boolean onRefreshFileList(String path, FileSortHelper sort) {
		// Only the first "Dropbox" goes, so "Dropbox/Docs/Dropbox" becomes "/Docs/Dropbox"; the
		// root path becomes "".
		String realPath = path.replaceFirst("Dropbox", "");
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(dbUtil, this), realPath);
		return true;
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
		// Posted to the UI thread because background operations also call this after changing the
		// list.
		runOnUiThread(new Runnable() { public void run() { mAdapter.notifyDataSetChanged();}});
	}

	@Override
	public void onPick(final FileInfo f) {
		String mime = IntentBuilder.getMimeType(f.fileName);
		// The MIME type comes from the file name, and only audio, video or image types are cast;
		// anything else offers a download.
		if (mime.contains("audio") || mime.contains("video") || mime.contains("image")) {
			mMini.setVisibility(View.GONE);
			// The file is fetched from the content endpoint with the token in the query string.
			// The path is encoded with "/" kept, so "/My Music/a b.mp3" becomes
			// "/My%20Music/a%20b.mp3".
			String url = "https://api-content.dropbox.com/1/files/dropbox" +
					Uri.encode(f.filePath, "/") + "?access_token=" + accessToken;
			CastSender.sendMedia(f, url, this);
		} else {
			AlertDialog.Builder downloadDialog = new AlertDialog.Builder(getContext())
					.setTitle("Not Cast-able")
					.setMessage("The file you have chosen is not cast-able, would you like to download it instead?")
					.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadFile(f);
						}})
					.setNegativeButton("No thanks", null);
			
			downloadDialog.show();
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
		return displayPath;
	}
	
	@Override
	public void runOnUiThread(Runnable r) {
		getActivity().runOnUiThread(r);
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
	public void sortCurrentList(FileSortHelper sort) {
		// While a move is pending, the sorted list leaves out every selected file. Paths match
		// case-insensitively, so a selected "/A/x.txt" also hides "/a/X.TXT".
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
				if (!isContained) {
					newFiles.add(f);
				}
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
	
	@Override
	public int getItemCount() {
		return 0;
	}
	
	@Override
	public void downloadFile(FileInfo file) {
		Toast.makeText(getContext(), "Download started", Toast.LENGTH_SHORT).show();
		Notification downloadNoti = new Notification(getContext());
		downloadNoti.setupNotification("Downloading file", file.fileName, R.drawable.ic_launcher_new);
		// One file goes through the same stack-based downloader as batchDownload; the last
		// argument is true here and false there.
		Stack<FileInfo> fileStack = new Stack<FileInfo>();
		fileStack.add(file);
		dbUtil.downloadFile(fileStack, downloadNoti, true);
	}
	
	@Override
	public boolean createNewFolder(String name) {
		String currentPath = mFileViewInteractionHub.getCurrentPath()
				.replaceFirst("Dropbox", "");
		
		// The loader creates the folder under the current Dropbox path; onTaskComplete adds the
		// result to the list.
		new AsyncTaskManager(getContext(), this)
			.setupTask(new AsyncFileLoader(dbUtil, this), Constants.NEW_FOLDER, currentPath, name);
		return true;
	}

	@Override
	public boolean deleteFile(ArrayList<FileInfo> files) {
		// The selection is replaced under its lock, since a running background operation iterates
		// it while holding the same lock.
		synchronized (selectedForOperation) {
			selectedForOperation.clear();
			selectedForOperation.addAll(files);
		}
		asyncExecute(new Runnable() {
	        @Override
			public void run() {
	            for (FileInfo f : selectedForOperation)
	                dbUtil.delete(f);
	            // The hub is told of the change once every selected file has been deleted.
	            mOperationListener.onFileChanged(
	                    Environment.getExternalStorageDirectory().getAbsolutePath());
	            synchronized (selectedForOperation) {
	                selectedForOperation.clear();
	            }
	        }});
		return true;
	}

	@Override
	public boolean rename(FileInfo f, String rename) {
		new AsyncTaskManager(getContext(), this)
			.setupTask(new AsyncFileLoader(dbUtil, this), Constants.RENAME, f.filePath, rename);
		return true;
	}
	
	@Override
	public void copyFile(ArrayList<FileInfo> files, boolean isMoving) {
		synchronized (selectedForOperation) {
			selectedForOperation.clear();
			selectedForOperation.addAll(files);
		}
		// Only records the selection and whether it is a cut; paste or move does the work later.
		moving = isMoving;
	}

	@Override
	public boolean paste(String path) {
		// With nothing selected there is nothing to paste, and false is returned.
		if (selectedForOperation.size() == 0) {
			return false;
		}
		// The target loses its display root, so "Dropbox/Backup" becomes "/Backup".
		final String _path = path.replaceFirst("Dropbox", "");
		asyncExecute(new Runnable() {
            @Override
			public void run() {
            	for (FileInfo f : selectedForOperation) {
            		dbUtil.copyPaste(f, _path);
            	}
            	synchronized (selectedForOperation) {
	                selectedForOperation.clear();
            	}
            }});
		return true;
	}
	
	@Override
	public boolean canPaste() {
		// True whenever anything is selected, whether for copy or move.
		return selectedForOperation.size() == 0 ? false : true;
	}

	@Override
	public boolean move(String moveTo) {
		// Acts only on a pending cut. The flag is cleared first, so a repeat call returns false;
		// an empty target also returns false but keeps the selection.
		if (moving) {
			moving = false;
			if (!TextUtils.isEmpty(moveTo)) {
				final String _path = moveTo.replaceFirst("Dropbox", "");
				asyncExecute(new Runnable() {
		            @Override
					public void run() {
		            	for (FileInfo f : selectedForOperation) {
		            		dbUtil.move(f, _path);
		            	}
		            	synchronized (selectedForOperation) {
			                selectedForOperation.clear();
		            	}
		            	moving = false;
		            }});
				return true;
			}
		}
		return false;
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

	public void uploadFiles() {
		Intent mIntent = getActivity().getIntent();
		// ACTION_SEND_MULTIPLE puts a list under EXTRA_STREAM; ACTION_SEND puts one Uri there,
		// which the fallback wraps in a list.
		ArrayList<Uri> files = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (files == null) {
			files = new ArrayList<Uri>();
			files.add((Uri) mIntent.getExtras().get(Intent.EXTRA_STREAM));
		}
		// Only the first Uri is tested; if it is not an existing file, every Uri goes through the
		// media store lookup below.
		File testFile = new File(files.get(0).getPath());
		if (!testFile.exists()) {
			// Content URIs are resolved to file paths through the media store
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			ArrayList<Uri> newFiles = new ArrayList<Uri>();
			for (Uri u : files) {
				Cursor cursor = getContext().getContentResolver()
						.query(u, filePathColumn, null, null, null);
				// Without a media store path the Uri is kept; UploaderService reads its content
				String path = cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0
						? cursor.getString(cursor.getColumnIndex(filePathColumn[0])) : null;
				if (cursor != null) cursor.close();
				newFiles.add(path == null ? u : Uri.fromFile(new File(path)));
			}
			files.clear();
			files.addAll(newFiles);
		}
		String currentPath = mFileViewInteractionHub.getCurrentPath()
				.replaceFirst("Dropbox", "");
		// At the root the stripped path is "", so the service gets "/".
		if (currentPath.equals("")) currentPath = "/";
		Intent serviceIntent = 
				new Intent(getActivity(), UploaderService.class);
		serviceIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		serviceIntent.putExtra(Constants.CLOUD_SERVICE, Constants.DROPBOX);
		serviceIntent.putExtra(Constants.ACCESS_TOKEN, accessToken);
		serviceIntent.putExtra(Constants.CURRENT_PATH, currentPath);
		// UploaderService does the upload with the token and folder passed here, so the activity
		// can finish at once with RESULT_OK.
		getActivity().startService(serviceIntent);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	@Override
	public void batchDownload(ArrayList<FileInfo> files) {
		Toast.makeText(getContext(), "Download started", Toast.LENGTH_SHORT).show();
		Notification downloadNoti = new Notification(getContext())
				.setupNotification("Downloading files", null, R.drawable.ic_launcher_new);
		Stack<FileInfo> fileStack = new Stack<FileInfo>();
		fileStack.addAll(files);
		dbUtil.downloadFile(fileStack, downloadNoti, false);
	}

	/**
	 * Builds the share text from the shareLink of each FileInfo the share task returns.
	 */
	private void actualShare(ArrayList<FileInfo> f) {
		String shareText = "Check out ";
		
		// More than one file gets the plural wording.
		if (f.size() > 1) {
			shareText += "these files on Dropbox: \n\n";
		} else {
			shareText += "this file on Dropbox: \n\n";
		}
		
		for (FileInfo info : f) {
			shareText += info.shareLink + "\n";
		}
		
		shareText += "\n" + "Shared with Cloud Browse on android: "
				+ "https://play.google.com/store/apps/details?id=com.example.cloudbrowse";
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out these files!");
		getContext().startActivity(Intent.createChooser(shareIntent, "Share files with friends..."));
	}
	
	@Override
	public void share(ArrayList<FileInfo> files) {
		// Slot 0 is the SHARE marker and the paths follow, so two files give {SHARE, "/a", "/b"}.
		String[] paths = new String[files.size() + 1];
		paths[0] = Constants.SHARE;
		for (int i = 0; i < files.size(); i++) {
			paths[i+1] = files.get(i).filePath;
		}
		new AsyncTaskManager(getContext(), this)
				.setupTask(new AsyncFileLoader(dbUtil, this), paths);
	}
	
	@Override
	public void recoverableException(UserRecoverableAuthIOException e) {
		
	}
	
	private void setUpSendButtons() {
		// Does nothing outside Send mode; it runs after every listing so the upload bar is set up
		// again.
		if (mFileViewInteractionHub.getMode().equals(Mode.Send)) {
			rootView.findViewById(R.id.moving_operation_bar).setVisibility(View.VISIBLE);
			Button uploadButton = (Button) rootView.findViewById(R.id.button_moving_confirm);
			uploadButton.setText("Upload Here");
			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					uploadFiles();
				}});
			rootView.findViewById(R.id.button_operation_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().setResult(Activity.RESULT_CANCELED);
						getActivity().finish();
					}
				});
		}
	}
	
	/**
	 * r runs while holding the lock on selectedForOperation, so copyFile, deleteFile and clear
	 * wait until it ends. onFinish is then called on the background thread.
	 */
	private void asyncExecute(final Runnable r) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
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
	public void onTaskComplete(AbstractAsyncFileLoader task) {
		// Only one flag is checked per result; a loader with none of them set is a folder listing.
		if (task.newFolder) {
			try {
				// A new-folder result is a list whose first element is the folder just created.
				FileInfo f = task.get() == null ? null : task.get().get(0);
				if (f != null) {
					addSingleFile(f);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
    		mFileViewInteractionHub.sortCurrentList();
		} else if (task.rename) {
			mFileViewInteractionHub.refreshFileList();
		} else if (task.share) {
			try {
				ArrayList<FileInfo> f = task.get();
				actualShare(f);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// A null listing makes the browser go up one level by cutting at the last "/", for
				// example "Dropbox/Docs/Old" to "Dropbox/Docs", and list again.
				if (task.get() == null) {
					mFileViewInteractionHub.setCurrentPath(
							mFileViewInteractionHub.getCurrentPath().
								substring(0, mFileViewInteractionHub.getCurrentPath().lastIndexOf("/")));
					mFileViewInteractionHub.refreshFileList();
				} else {
					// The list is refilled in place because the adapter holds this same instance.
					mFileNameList.clear();
					mFileNameList.addAll(task.get());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			mFileViewInteractionHub.sortCurrentList();
			setUpSendButtons();
		}
	}
}
