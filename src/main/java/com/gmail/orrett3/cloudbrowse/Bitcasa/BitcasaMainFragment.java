/*
 * Browses a Bitcasa account in a file list. From it the user can cast media, download, create
 * folders, rename, delete, copy, move, and upload files sent in by other apps. onCreateView reads
 * the stored token and either loads the root listing or starts a login activity, and
 * onActivityResult swaps the returned code for a token. Listings come from AsyncFileLoader tasks
 * and arrive in onTaskComplete, which replaces mFileNameList in place and records display paths
 * against Bitcasa paths in realPath. copyFile fills the shared selection list, and paste, move and
 * deleteFile work through it on a background thread while holding its lock.
 */
package com.gmail.orrett3.cloudbrowse.Bitcasa;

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

import com.bitcasa.client.BitcasaClient;
import com.bitcasa.client.exception.BitcasaException;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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

public class BitcasaMainFragment extends Fragment implements OnTaskCompleteListener, IFileInteractionListener{

	private View rootView;
	private SharedPreferences preferences;
	private SharedPreferences.Editor prefEditor;
	private BitcasaClient bitClient;
	private BitcasaUtil bitUtil;
	private ConnectivityManager connectivityManager;
	private ArrayAdapter<FileInfo> mAdapter;
	private ListView mFileListView;
	private FileIconHelper mFileIconHelper;
	private ArrayList<FileInfo> mFileNameList = new ArrayList<FileInfo>();
	private FileViewInteractionHub mFileViewInteractionHub;
	private VideoCastManager mCastMngr;
	private MiniController mMini;
	private ArrayList<FileInfo> selectedForOperation = new ArrayList<FileInfo>();
	private FileOperationHelper.IOperationProgressListener mOperationListener;
	
	/**
	 * The client id goes both to the BitcasaClient constructor and to getAuthorizationUrl; the
	 * secret is used again when the authorization code is exchanged for a token.
	 */
	private final String CLIENT_ID="YOUR_BITCASA_CLIENT_ID";
	private final String CLIENT_SECRET="YOUR_BITCASA_CLIENT_SECRET";
	private final String PREFERENCE_NAME = "cb_prefs";
	/**
	 * Key in the default shared preferences under which the token is read in onCreateView and
	 * written after sign-in and in onStop.
	 */
	private final String ACCESS = "bitcasa_access_token";
	/**
	 * Static, so every instance of this fragment shares it; it is also put into cast URLs and the
	 * uploader intent.
	 */
	protected static String accessToken;
	private String authorizationCode;
	private final int REQUEST_BITCASA_PERMISSION = 1;
	/**
	 * Set by copyFile, cleared by move and clear, and reported through isMoveState.
	 */
	private boolean moving;
	/**
	 * Maps the path shown in the navigation pane to the Bitcasa path from bitUtil.cumulativePath;
	 * as a BiMap, each Bitcasa path can belong to one display path only.
	 */
	private BiMap<String, String> realPath = HashBiMap.create();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// One cast manager per fragment; mini controllers are added to and removed from it as
		// views come and go.
		mCastMngr = CastSender.getVideoCastManager(getContext());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		//root files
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
        // The hub also receives the onFileChanged and onFinish callbacks from background
        // operations.
        mOperationListener = mFileViewInteractionHub;
		
		// The adapter wraps mFileNameList itself, so the list is changed in place and followed by
		// notifyDataSetChanged instead of being replaced.
		mAdapter = new FileListAdapter(this.getActivity(), R.layout.file_browser_item, mFileNameList, mFileViewInteractionHub, mFileIconHelper);
		mFileListView.setAdapter(mAdapter);
		// Root and current path are both "Bitcasa"; onRefreshFileList treats any path containing
		// that word as a folder inside the account.
		mFileViewInteractionHub.setRootPath("Bitcasa");
		mFileViewInteractionHub.setCurrentPath("Bitcasa");
		mFileViewInteractionHub.updateNavigationPane();
		

		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefEditor = preferences.edit();
		//setup connection/authentication
		bitClient = new BitcasaClient(CLIENT_ID, CLIENT_SECRET);
		bitUtil = new BitcasaUtil(bitClient, getContext());
		
		//check to see if access code is available
		accessToken = preferences.getString(ACCESS, null);
		// Null when the user has never signed in, so the check below then sends them to login.
		bitClient.setAccessToken(accessToken);
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isConnectedOrConnecting()){
			//if there is an access token 
			if(accessToken != null && bitClient.isLinked()){
				if(bitClient.isLinked()){
					// With a stored, linked token the root listing loads at once, without the
					// login activity.
					getRootFolder();
				}
			}

			//else we'll need to acquire one (which will create a prompt for user to login)
			else{
				//return URL to which user would be directed to allow your application to access his/her Bitcasa account. 
				String authURL = bitClient.getAuthorizationUrl(CLIENT_ID);

				//Open up the Web View to perform authentication
				Intent authIntent = new Intent(getContext(), BitcasaLoginActivity.class);
				// The login activity loads this URL and returns the code under
				// "extra_bitcasa_authentication_code", which onActivityResult reads.
				authIntent.putExtra("extra_bitcasa_authentication_url", authURL);

				//start the authentication process
				startActivityForResult(authIntent, REQUEST_BITCASA_PERMISSION);
			}

			//check to see if we need to setup for send intent
			Intent intent = getActivity().getIntent();
			String action = intent.getAction();

			// Send mode is used only for ACTION_SEND or ACTION_SEND_MULTIPLE; a missing action or
			// any other action browses in View mode.
			if (TextUtils.isEmpty(action)
					|| (!action.equals(Intent.ACTION_SEND) && !action
							.equals(Intent.ACTION_SEND_MULTIPLE))) {
				mFileViewInteractionHub.setMode(FileViewInteractionHub.Mode.View);
			} else {
				//start the process, set mode to send and create the buttons
				mFileViewInteractionHub.setMode(FileViewInteractionHub.Mode.Send);
				setUpSendButtons();
			}
		}
		
		else {
			// Offline, neither the listing, the login nor the mode setup runs; only the dialog is
			// shown.
			new NetworkAlertDialog(getContext()).show();
		}

		//indicates we have a menu
		setHasOptionsMenu(true);
		((Main) getContext()).setFileInteractionHub(mFileViewInteractionHub);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Gets the Folder item of the Root Directory
	 */
	private void getRootFolder(){
		// With an empty list and no "Bitcasa" entry yet in realPath, onRefreshFileList hands the
		// loader a null folder, which loads the account root.
		onRefreshFileList("Bitcasa", null);
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches this fragment's mini controller from the shared cast manager.
		mCastMngr.removeMiniController(mMini);
	}
	
	/**
	 * Helper function that generates the access token once the user logs in.
	 * 
	 * The authorization code returned by the login activity is exchanged for an access token
	 * on a background thread, after which the root folder is loaded on the UI thread
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled login changes nothing, so the client stays unlinked and no listing loads.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_BITCASA_PERMISSION: 
				//get the code, set it, then get the token
				authorizationCode = data.getStringExtra("extra_bitcasa_authentication_code");
				bitClient.setAuthorizationCode(authorizationCode);

				// The token exchange is a network call, so it runs on its own thread instead of
				// the main thread.
				new Thread(new Runnable(){
					@Override
					public void run(){

						try{
							//request access token
							accessToken = bitClient.getAccessToken(CLIENT_SECRET, authorizationCode);
						} catch (final IOException | BitcasaException e) {
							e.printStackTrace();
							// A failed exchange sets, saves and lists nothing: the user is told
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getContext(), "Sign-in failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
							return;
						}

						//set the token, update it in preferences, and request the root folder
						bitClient.setAccessToken(accessToken);
						// commit writes synchronously, which is acceptable here because this is
						// not the UI thread.
						prefEditor.putString(ACCESS, accessToken).commit();
						// The listing task and the adapter are driven from the UI thread, so the
						// root load is posted back to it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getRootFolder();
							}
						});
					}
				}).start();
				break;
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Saves the token again on every stop; a null token passed to putString removes the key.
		prefEditor.putString(ACCESS, accessToken).commit();
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        mFileViewInteractionHub.onPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Setup the menu, including the media route button
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps repeated calls from inflating the same items twice.
		menu.clear();
		inflater.inflate(R.menu.file_browser, menu);

		MenuItem routeButton = mCastMngr.addMediaRouterButton(menu,
				R.id.media_route_menu_item);

		//remove the cast/route button if we are going to be uploading files
		if (mFileViewInteractionHub.getMode() == FileViewInteractionHub.Mode.Send) {
			routeButton.setVisible(false);
		}
		
		mFileViewInteractionHub.onCreateOptionsMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
    }
	
	// ***********************INTERFACE METHODS*****************************
	@Override
	public View getViewById(int id) {
		// Looks inside the inflated root view, so it is valid only after onCreateView.
		return rootView.findViewById(id);
	}

	@Override
	public Context getContext() {
		// Returns the host activity, which is null while the fragment is detached.
		return getActivity();
	}

	@Override
	public void onDataChanged() {
		// The hub may call this from background threads, but the adapter must be notified on the
		// UI thread.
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
		// A substring test on the MIME type: "video/mp4" is cast, while "application/pdf" brings
		// up the download offer.
		if(mime.contains("audio") || mime.contains("video") || mime.contains("image")){
		    //hide mini controller to prevent clutter
		    mMini.setVisibility(View.GONE);
		    
			//the link to the specific file that we want to cast
			String url = "https://developer.api.bitcasa.com/v1/files/"+f.filePath+"?access_token="+accessToken+"&path="+f.filePath;
			CastSender.sendMedia(f, url, this);
		}
		else{
			new AlertDialog.Builder(getContext())
			.setTitle("Not Cast-able")
			.setMessage("The file you have chosen is not cast-able, would you like to download it instead?")
			.setPositiveButton("Download", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					downloadFile(f);
				}
			})
			.setNegativeButton("No thanks", null)
			.show();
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
	    // Turns a display path into its Bitcasa path; folders not yet listed give null.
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
	public int getItemCount() {
		return 0;
	}

	@Override
	public FileInfo getItem(int pos) {
		return mFileNameList.get(pos);
	}

	@Override
	public void sortCurrentList(FileSortHelper sort) {
		// Sorts in place; during a pending move it then drops entries whose filePath matches a
		// selected item, ignoring case, so with B selected [A, B, C] becomes [A, C].
		Collections.sort(mFileNameList, sort.getComparator());
        // The filter runs only in move state and only on a non-empty list.
        if (!mFileNameList.isEmpty() && mFileViewInteractionHub.isMoveState()) {
            ArrayList<FileInfo> newFiles = new ArrayList<FileInfo>();
            for(FileInfo f : mFileNameList){
                boolean isContained = false;
                for(FileInfo info : selectedForOperation){
                    if(info.filePath.equalsIgnoreCase(f.filePath)){
                        isContained = true;
                        break;
                    }
                }
                if(!isContained){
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
		// Appends without sorting; callers such as onTaskComplete sort afterwards.
		mFileNameList.add(file);
		onDataChanged();
	}

	@Override
	public boolean onRefreshFileList(String path, FileSortHelper sort) {
		// Picks the loader argument in up to three steps: a current item named like the last path
		// segment, then the realPath entry for the whole path, then null for the root.
		if (path.contains("Bitcasa")) {
		    //check to see if bitcasa/<last item on path> exists
		    String fileID = null;
		    Iterator<FileInfo> i = mFileNameList.iterator();
		    String[] splitPath = path.split("/");
		    // Stops at the first name match, so if two items share a name, the earlier one's
		    // filePath is used.
		    while(i.hasNext() && fileID == null){
		        FileInfo f = i.next();
		        //strip off the folder before it
		        if(f.fileName.equals(splitPath[splitPath.length-1])){
		            fileID = f.filePath;
		        }
		    }
		    //if we didn't find it
		    if(fileID == null){
		        //look the path up, otherwise refresh to root folder
		        fileID = realPath.get(path);
		        if(fileID == null){
		            new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(bitUtil, this), null);
		        }
		        else{
		            new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(bitUtil, this), fileID);
		        }
		    }
		    else{
		        new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(bitUtil, this), fileID);
		    }
        }
		else{
		    // A path without "Bitcasa" is passed to the loader unchanged.
		    new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(bitUtil, this), path);
		}
        // The listing is loaded asynchronously, and its result arrives in onTaskComplete.
        return true;
	}
	
	@Override
	public void downloadFile(FileInfo file){
		Toast.makeText(getContext(), "Download started", Toast.LENGTH_SHORT).show();
		Notification downloadNoti = new Notification(getContext());
		downloadNoti.setupNotification("Downloading file", file.fileName, R.drawable.ic_launcher_new);
		// The file goes into a one-item stack, the same shape batchDownload uses, but the third
		// argument here is true.
		Stack<FileInfo> fileStack = new Stack<FileInfo>();
		fileStack.add(file);
		bitUtil.downloadFile(fileStack, downloadNoti, true);
	}

	@Override
	public boolean createNewFolder(String name) {
	    // The new folder is created under the current folder's Bitcasa path taken from realPath.
	    String currentPath = realPath.get(mFileViewInteractionHub.getCurrentPath());
		// The created FileInfo comes back through the newFolder branch of onTaskComplete.
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(bitUtil, this), Constants.NEW_FOLDER, currentPath, name);
		return true;
	}

	@Override
	public boolean deleteFile(ArrayList<FileInfo> files) {
		 // The selection is replaced under its lock, and the background runnable then loops over
		 // it while asyncExecute holds the same lock.
		 synchronized (selectedForOperation){
	            selectedForOperation.clear();
	            selectedForOperation.addAll(files);
	        }
	        asyncExecute(new Runnable() {
	            public void run() {
	                for (FileInfo f : selectedForOperation) {
	                    bitUtil.delete(f);
	                }
	                mOperationListener.onFileChanged(Environment.getExternalStorageDirectory().getAbsolutePath());
	                synchronized (selectedForOperation){
	                    selectedForOperation.clear();
	                }
	            }
	        });
		return true;
	}

	@Override
	public boolean rename(FileInfo f, String rename) {
		// The fourth loader argument is "file" or Constants.IS_FOLDER, depending on the entry's
		// IsDir flag.
		String isFolder = "file";
		if(f.IsDir){
			isFolder = Constants.IS_FOLDER;
		}
		// The rename branch of onTaskComplete reloads the current folder when this finishes.
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(bitUtil, this), Constants.RENAME, f.filePath, rename, isFolder);
		return true;
	}

	@Override
	public void copyFile(ArrayList<FileInfo> files, boolean isMoving) {
		// Only records the selection and the mode; the transfer itself happens later in paste or
		// move.
		synchronized (selectedForOperation){
            selectedForOperation.clear();
            selectedForOperation.addAll(files);
        }
        moving = isMoving;
	}

	@Override
	public boolean paste(final String path) {
        // With an empty selection nothing is scheduled and false is returned.
        if(selectedForOperation.size() == 0){
            return false;
        }
        // The target folder is resolved to its Bitcasa path before the background loop runs.
        final String _path = realPath.get(path);
        asyncExecute(new Runnable() {
            @Override
            public void run() {
                for (FileInfo f : selectedForOperation) {
                    bitUtil.copyPaste(f, _path);
                }
                synchronized (selectedForOperation){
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
	public boolean isMoveState() {
		return moving;
	}

	@Override
	public boolean move(final String moveTo) {
	    if(moving){
            // The flag is cleared before the target is checked, so an empty target ends move state
            // but keeps the selection.
            moving = false;
            if(TextUtils.isEmpty(moveTo)){
                return false;
            }
            // Like paste, the target goes through realPath, so a display path that was never
            // listed gives a null destination.
            final String _path = realPath.get(moveTo);
            asyncExecute(new Runnable() {
                @Override
                public void run() {
                    for(FileInfo f : selectedForOperation){
                        bitUtil.move(f, _path);
                    }
                    synchronized (selectedForOperation){
                        selectedForOperation.clear();
                    }
                    moving = false;
                }
            });
            return true;
        }
        return false;
	}

	@Override
	public void clear() {
	    synchronized (selectedForOperation){
            selectedForOperation.clear();
        }
        // Cancels any pending copy or move by emptying the selection and leaving move state.
        moving = false;
	}

	@Override
	public void recoverableException(UserRecoverableAuthIOException e) {
	}
	
	public void uploadFiles(){
		Intent mIntent = getActivity().getIntent();
		// ACTION_SEND_MULTIPLE supplies a list; a single send has no list, so its one EXTRA_STREAM
		// Uri is wrapped below.
		ArrayList<Uri> files = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if(files == null){
			files = new ArrayList<Uri>();
			files.add((Uri) mIntent.getExtras().get(Intent.EXTRA_STREAM));
		}
		// Whether the first Uri names an existing file decides if the whole batch goes through the
		// media store lookup.
		File testFile = new File(files.get(0).getPath());
		//content URIs are resolved to file paths through the media store
		if(!testFile.exists()){
			// MediaStore.Images.Media.DATA is the column holding the file path on disk.
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			ArrayList<Uri> newFiles = new ArrayList<Uri>();
			for(Uri u : files){
				Cursor cursor = getContext().getContentResolver().query(u, filePathColumn, null, null, null);
				// Without a media store path the Uri is kept; UploaderService reads its content
				String path = cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0
						? cursor.getString(cursor.getColumnIndex(filePathColumn[0])) : null;
				if (cursor != null) cursor.close();
				// A found path becomes a file Uri; otherwise the original Uri is kept.
				newFiles.add(path == null ? u : Uri.fromFile(new File(path)));
			}
			files.clear();
			files.addAll(newFiles);
		}

        //determine the real path of the current folder
        String currentPath = realPath.get(mFileViewInteractionHub.getCurrentPath());
        
        Intent serviceIntent = new Intent(getActivity(), UploaderService.class);
        serviceIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        serviceIntent.putExtra(Constants.CLOUD_SERVICE, Constants.BITCASA);
        serviceIntent.putExtra(Constants.ACCESS_TOKEN, accessToken);
        // The destination is the current folder's Bitcasa path from realPath.
        serviceIntent.putExtra(Constants.CURRENT_PATH, currentPath);
        getActivity().startService(serviceIntent);
        // The activity finishes with RESULT_OK as soon as the service starts, before the upload is
        // done.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
	}

	@Override
	public void batchDownload(ArrayList<FileInfo> files) {
		Toast.makeText(getContext(), "Download started", Toast.LENGTH_SHORT).show();
		// The notification has no file name because it covers the whole batch.
		Notification downloadNoti = new Notification(getContext()).setupNotification("Downloading files", null, R.drawable.ic_launcher_new);
		Stack<FileInfo> fileStack = new Stack<FileInfo>();
		fileStack.addAll(files);
		bitUtil.downloadFile(fileStack, downloadNoti, false);
	}
	
	@Override
	public void share(ArrayList<FileInfo> files) {
		new AlertDialog.Builder(getContext())
		.setTitle("Sharing not supported")
		.setMessage("Bitcasa currently does not support sharing files and folders, if you would like to see this feature make a request on Bitcasa's main site")
		.setPositiveButton("Okay", null)
		.show();
	}

    @Override
    public void onTaskComplete(AbstractAsyncFileLoader task) {
		// The task's flags pick the branch: new folder, rename, or plain listing.
		if(task.newFolder){
			try {
				// The task has already finished, so get returns at once; the new folder is the
				// first element.
				FileInfo f = task.get().get(0);
				if(f != null){
				    addSingleFile(f);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			mFileViewInteractionHub.sortCurrentList();
		}
		else if(task.rename){
			mFileViewInteractionHub.refreshFileList();
		}
		else{
			try {
				// A null result counts as a failed listing, and the path drops back one level, so
				// "Bitcasa/Photos/2014" becomes "Bitcasa/Photos" and is reloaded.
				if(task.get() == null){
				    mFileViewInteractionHub.setCurrentPath(mFileViewInteractionHub.getCurrentPath().substring(0, mFileViewInteractionHub.getCurrentPath().lastIndexOf("/")));
                    mFileViewInteractionHub.refreshFileList();
				}
				else{
					// The list is refilled in place so the adapter, which wraps this list, sees
					// the new entries.
					mFileNameList.clear();
					mFileNameList.addAll(task.get());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			//check to see if this path exists in the table that allows us to change the info that's display to the Cloud Service while keeping the ref
			if(!realPath.containsValue(mFileViewInteractionHub.getCurrentPath())){
				try{
				// HashBiMap.put throws IllegalArgumentException when the value already belongs to
				// another key; the mapping is then skipped.
				realPath.put(mFileViewInteractionHub.getCurrentPath(), bitUtil.cumulativePath);
				}
				catch(IllegalArgumentException e){
				}
			}
			else{
			    mFileViewInteractionHub.setCurrentPath(realPath.inverse().get(mFileViewInteractionHub.getCurrentPath()));
			    mFileViewInteractionHub.updateNavigationPane();
			}
			// Runs after every listing, so the upload bar stays visible while browsing in Send
			// mode.
			setUpSendButtons();
			mFileViewInteractionHub.sortCurrentList();
		}
    }

    /**
     * Shows the upload and cancel buttons when files are being sent to this app
     */
	private void setUpSendButtons() {
        // In View mode this does nothing; in Send mode the confirm button uploads into the current
        // folder and cancel finishes with RESULT_CANCELED.
        if (mFileViewInteractionHub.getMode() == FileViewInteractionHub.Mode.Send) {

            rootView.findViewById(R.id.moving_operation_bar).setVisibility(View.VISIBLE);
            Button uploadButton = (Button) rootView.findViewById(R.id.button_moving_confirm);
            uploadButton.setText("Upload Here");
            uploadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    uploadFiles();
                }
            });
            rootView.findViewById(R.id.button_operation_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            });
        }
    }
	
    /**
     * Runs r on an AsyncTask worker while holding the selection lock, so copyFile and clear wait
     * until the loop ends, and then tells the progress listener it finished.
     */
    private void asyncExecute(final Runnable r){
        new AsyncTask<Object, Object, Object>(){
            protected Object doInBackground(Object... params) {
                synchronized (selectedForOperation){
                    r.run();
                }
                if(mOperationListener != null){
                    mOperationListener.onFinish();
                }
                return null;
            }
        }.execute();
    }
}
