/*
 * Shows one Google Drive folder at a time in a file list and lets the user cast media, download,
 * share, rename, create, delete, copy, move and upload files. On the first view it builds a Drive
 * client, asks the user to pick an account (request code 5), and fetches an OAuth token on a
 * worker thread in onActivityResult. It then loads the root through onRefreshFileList, which
 * starts an AsyncFileLoader; onTaskComplete receives each result and rewrites mFileNameList, which
 * the adapter displays. realPath maps the hub's display paths to Drive folder IDs, and
 * selectedForOperation holds the files picked for copy, move or delete until a background runnable
 * uses them up.
 */
package com.gmail.orrett3.cloudbrowse.Drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.io.File;
import java.io.IOException;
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

public class DriveMainFragment extends Fragment implements OnTaskCompleteListener, IFileInteractionListener{

	/**
	 * Built once per fragment instance. When a view is created again and this is already set, the
	 * list is refreshed instead of asking for an account again.
	 */
	private Drive service;
	private GoogleAccountCredential credential;
	private View rootView;
	private final static JsonFactory JSON_FACTORY = new AndroidJsonFactory();
	private Bitmap mBitmapToSave;
	/**
	 * Static, so it is shared by every instance. It is appended to download URLs for casting and
	 * passed to the upload service. It is reset to null whenever a new client is built, which
	 * makes the account step fetch a fresh token.
	 */
	protected static String accessToken;
	private ContentResolver resolver;
	private ConnectivityManager connectivityManager;
	private ListView mFileListView;
	private ArrayAdapter<FileInfo> mAdapter;
	private FileViewInteractionHub mFileViewInteractionHub;
	private FileIconHelper mFileIconHelper;
	/**
	 * Backing list of the adapter; onRefreshFileList also searches it by name to turn a display
	 * path into a Drive ID.
	 */
	private ArrayList<FileInfo> mFileNameList = new ArrayList<FileInfo>();
	private DriveUtil driveUtil;
	/**
	 * Files chosen for delete, copy or move. Every write to it, and the runnables started by
	 * asyncExecute, lock on this list so the selection cannot change while it is being walked.
	 */
	private ArrayList<FileInfo> selectedForOperation = new ArrayList<FileInfo>();
	private FileOperationHelper.IOperationProgressListener mOperationListener;
	/**
	 * Set by copyFile when the selection is a cut. move refuses to run unless it is set.
	 */
	public boolean moving;
	private MiniController mMini;
	/**
	 * Maps a display path such as "Drive/Photos" to the Drive folder ID that was loaded for it.
	 * HashBiMap allows each ID under only one display path, and the inverse view turns an ID back
	 * into its display path.
	 */
	private BiMap<String,String> realPath = HashBiMap.create();
	private VideoCastManager mCastMngr;

	
	/**
	 * Gets the cast manager once per instance, because onCreateView can run several times for the
	 * same fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mCastMngr = CastSender.getVideoCastManager(getContext());
	}
	
	/**
	 * Builds the list, the interaction hub and the cast mini controller, then either starts the
	 * account flow or refreshes the listing. The casts assume the host activity is an
	 * ActionBarActivity and a Main.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.file_explorer_list, container, false);
		
		// A view made again from the back stack replaces the controller the previous one registered.
		if(mMini != null)
			mCastMngr.removeMiniController(mMini);
		mMini = (MiniController) rootView.findViewById(R.id.miniController1);
		mCastMngr.addMiniController(mMini);
		((ActionBarActivity) getContext()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		resolver = getContext().getContentResolver();
		connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mFileListView = (ListView) rootView.findViewById(R.id.file_path_list);
		
		mFileIconHelper = new FileIconHelper(getContext());
		mFileViewInteractionHub = new FileViewInteractionHub(this);
		// The hub doubles as the progress listener that asyncExecute notifies when a background
		// operation finishes.
		mOperationListener = mFileViewInteractionHub;
		mAdapter = new FileListAdapter(getActivity(), R.layout.file_browser_item, mFileNameList, mFileViewInteractionHub, mFileIconHelper);
		mFileListView.setAdapter(mAdapter);

		// "Drive" is a display path, not a Drive ID. onRefreshFileList sends any path that
		// contains "Drive" through its name and realPath lookup.
		mFileViewInteractionHub.setRootPath("Drive");
		mFileViewInteractionHub.setCurrentPath("Drive");
		mFileViewInteractionHub.updateNavigationPane();

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			//No connection
			new NetworkAlertDialog(getContext()).show();
		}else{

			// Only the first view has no client. The listing is not loaded here; it starts from
			// onActivityResult once request code 5 returns an account.
			if(service == null){
				accessToken = null;
				credential = GoogleAccountCredential.usingOAuth2(getContext(), Arrays.asList(DriveScopes.DRIVE));
				service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JSON_FACTORY, credential)
			    	.setApplicationName("Cloud Browse").build();
				driveUtil = new DriveUtil(service, getContext());
				startActivityForResult(credential.newChooseAccountIntent(), 5);
			}else{
				mFileViewInteractionHub.refreshFileList();
			}
			
			// When the activity was opened to receive shared files (SEND or SEND_MULTIPLE), the
			// fragment acts as a destination picker and shows the upload bar.
			Intent intent = getActivity().getIntent();
			String action = intent.getAction();
			
			if(!TextUtils.isEmpty(action) && 
					(action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))){
				mFileViewInteractionHub.setMode(FileViewInteractionHub.Mode.Send);
				setUpSendButtons();
				
			}else{
				mFileViewInteractionHub.setMode(FileViewInteractionHub.Mode.View);
			}
			
		}
		
		setHasOptionsMenu(true);
		((Main) getContext()).setFileInteractionHub(mFileViewInteractionHub);
		return rootView;
	}
	
	@Override
	public void onStart(){
		super.onStart();

	}

	@Override
	public void onResume(){
		super.onResume();
		
	}
	
	@Override
	public void onPause(){
		super.onPause();

	}
	
	/**
	 * Unregisters the mini controller that onCreateView added, so the cast manager holds no view
	 * from a destroyed fragment.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		mCastMngr.removeMiniController(mMini);
		
	}
	
	/**
	 * Dispatches on the request codes this fragment starts: 1 and 2 come from the camera, 4 from
	 * sign-in, 7 from a file picker and 5 from account choice or auth consent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
		case 1:
		    // When the camera app returns an image:
		    if (resultCode == Activity.RESULT_OK) {
		        Bundle extras = data.getExtras();
		        mBitmapToSave = (Bitmap) extras.get("data");
		    }
		    break;
		
		case 7:
		    // When the user has picked a file to upload:
		    if (resultCode == Activity.RESULT_OK) {
		        Uri mURI = data.getData();
		        saveFileToDrive(mURI);
		    }
		    break;
		case 2:
		    // After an image has been saved, take another one:
		    if (resultCode == Activity.RESULT_OK) {
		        Log.i("android-drive-quickstart", "Image successfully saved.");
		        mBitmapToSave = null;
		        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
		    }
		    break;
		case 4:
		    // Called after the user has signed in to their Google Account:
		    if (resultCode == Activity.RESULT_OK) {
		        Log.i("android-drive-quickstart", "Connection Resolved.");
		    }
		    break;
		// Sets the chosen account on the credential, then needs a token before anything can be
		// listed.
		case 5:
			if(resultCode == Activity.RESULT_OK){
				Toast.makeText(getContext(), "Account selection successful", 2).show();
				Log.i("Account Name:", data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME));
				credential.setSelectedAccountName(data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME));

				if(accessToken == null){
					// getToken does network I/O, so it runs off the UI thread, and the listing is
					// posted back to the UI thread only after a token has been stored.
					new Thread(new Runnable(){

						@Override
						public void run() {
							try {
								accessToken = credential.getToken();
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										getDriveRootContents();
									}
								});
							} catch (IOException e) {
								e.printStackTrace();
							} catch (final UserRecoverableAuthException e) {
								// Consent is needed. The consent screen is started with code 5
								// again, so its result comes back through this same branch.
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										startActivityForResult(e.getIntent(), 5);
									}
									
								});
							} catch (GoogleAuthException e) {
								e.printStackTrace();
							}
						}
						
					}).start();
				}else{
					getDriveRootContents();
				}
			}else{
				Toast.makeText(getContext(), "Account selection unsuccessful", 2).show();
			}
		default:
		    break;
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mFileViewInteractionHub.onPrepareOptionsMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops any items already in the menu before this fragment's menu is
		// inflated.
		menu.clear();
		inflater.inflate(R.menu.file_browser, menu);
		
		// The cast button is hidden in Send mode, where the screen is only used to choose an
		// upload folder.
		MenuItem routeButton = mCastMngr.addMediaRouterButton(menu, R.id.media_route_menu_item);
		if(mFileViewInteractionHub.getMode() == FileViewInteractionHub.Mode.Send)
			routeButton.setVisible(false);
		
		mFileViewInteractionHub.onCreateOptionsMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Uploads one picked file on its own thread. The content Uri is turned into a file path, and
	 * the resolver's MIME type for that file is used both as the upload type and as the Drive
	 * file's type. If consent is needed, the consent activity is started and this upload is not
	 * retried.
	 */
	private void saveFileToDrive(final Uri uri){
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				String path = getRealPathFromURI(uri);
				Uri newURI = Uri.fromFile(new File(path));
				
				File javaFileContent = new File(newURI.getPath());				
				FileContent mediaContent = new FileContent(resolver.getType(newURI), javaFileContent);
				
				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				body.setTitle(javaFileContent.getName());
				body.setMimeType(resolver.getType(newURI));

				Drive.Files files = service.files();
			
				try{
					Drive.Files.Insert insert = files.insert(body, mediaContent);
					insert.execute();
				}catch(UserRecoverableAuthIOException e){
					startActivity(e.getIntent());
				}catch(IOException e){
					e.printStackTrace();
				}
				
				
				// Reloads the root on the UI thread after the insert attempt, whether or not the
				// insert succeeded.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						getDriveRootContents();
					}
				});
			}
			
		}).start();

	}
	
	private void getDriveRootContents(){
		onRefreshFileList("root", null);
	}
	
	/**
	 * Without a cursor the Uri's own path is used. Otherwise the DATA column of the first row
	 * gives the file system path.
	 */
	private String getRealPathFromURI(Uri contentURI) {
	    Cursor cursor = resolver.query(contentURI, null, null, null, null);
	    String result;
	    if (cursor == null) {
	        result = contentURI.getPath();
	    } else {
	        cursor.moveToFirst();
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	        result = cursor.getString(idx);
	        cursor.close();
	    }
	    return result;
	}

	@Override
	public View getViewById(int id) {
		return rootView.findViewById(id);
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	/**
	 * Posts the adapter refresh to the UI thread because it is also called from background
	 * threads, for example through sortCurrentList.
	 */
	@Override
	public void onDataChanged() {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				
			}
			
		});
		
	}

	/**
	 * Only MIME types containing "audio", "video" or "image" are cast. Anything else gets a dialog
	 * that offers a download instead.
	 */
	@Override
	public void onPick(final FileInfo f) {
		String mime = IntentBuilder.getMimeType(f.fileName);
		
		if(!mime.contains("audio") && !mime.contains("video") && !mime.contains("image")){
			new AlertDialog.Builder(getContext())
			.setTitle("Not Cast-able")
			.setMessage("The file you have chosen is not cast-able, would you like to download it instead?")
			.setPositiveButton("Download", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					downloadFile(f);
				}
				
			}).setNegativeButton("No thanks", null).show();
			
		}else{
			mMini.setVisibility(View.GONE);
			// The receiver fetches the file straight from Drive, so the token travels as a URL
			// parameter.
			CastSender.sendMedia(f, f.driveDownloadUrl + "&access_token=" + accessToken, this);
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

	/**
	 * Gives null for any display path whose folder has not been loaded yet.
	 */
	@Override
	public String getRealPath(String displayPath) {
		return realPath.get(displayPath);
	}

	/**
	 * Needs the fragment to be attached, since getContext returns the hosting activity.
	 */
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

	/**
	 * Sorts in place. In move state it then drops every listed file whose filePath matches a
	 * selected file, ignoring case, so the files being moved are hidden. For example, with "A",
	 * "B" and "C" listed and "B" selected, the list becomes "A", "C".
	 */
	@Override
	public void sortCurrentList(FileSortHelper sort) {
		Collections.sort(mFileNameList, sort.getComparator());
		if (null != mFileNameList && !mFileNameList.isEmpty() && mFileViewInteractionHub.isMoveState()) {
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

	/**
	 * A path without "Drive" is taken to be a Drive ID (for example "root") and goes straight to
	 * the loader. A display path such as "Drive/Photos" is resolved by its last segment, "Photos":
	 * the first listed entry with that name supplies its filePath as the ID. If no entry matches,
	 * realPath is used, and if that also has no entry, the loader is given null.
	 */
	@Override
	public boolean onRefreshFileList(String path, FileSortHelper sort) {
		if(!path.contains("Drive")){
			new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(driveUtil, this), path);
		}else{
			String fileID = null;
			for(Iterator<FileInfo> i = mFileNameList.iterator(); i.hasNext()&&(fileID == null);){
				FileInfo f = i.next();
				String[] splitPath = path.split("/");
				if(f.fileName.equals(splitPath[splitPath.length-1]))
					fileID = f.filePath; 
				
			}
			
			if(fileID == null)
				fileID = realPath.get(path);


			if(fileID == null)
				new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(driveUtil, this), (String)null);
			else
				new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(driveUtil, this), fileID);
			
		}
		return true;
	}

	@Override
	public int getItemCount() {
		return 0;
	}

	/**
	 * Wraps the single file in a stack so it can go through the same DriveUtil download routine as
	 * batchDownload, with a notification for progress.
	 */
	@Override
	public void downloadFile(FileInfo file) {
		Toast.makeText(getContext(), "Download started", Toast.LENGTH_SHORT).show();
		Notification downloadNoti = new Notification(getContext());
		downloadNoti.setupNotification("Downloading file", file.fileName, R.drawable.ic_launcher_new);
		Stack<FileInfo> fileStack = new Stack<FileInfo>();
		fileStack.add(file);
		driveUtil.downloadFile(fileStack, downloadNoti, true);
	}

	/**
	 * The parent is the Drive ID stored for the current display path. The created folder arrives
	 * in the newFolder branch of onTaskComplete.
	 */
	@Override
	public boolean createNewFolder(String name) {
		String currentPath = realPath.get(mFileViewInteractionHub.getCurrentPath());
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(driveUtil, this), Constants.NEW_FOLDER, currentPath, name);
		return true;
	}

	/**
	 * The selection is replaced under its lock before the background runnable starts. That
	 * runnable deletes each file, notifies the operation listener and then empties the selection.
	 */
	@Override
	public boolean deleteFile(ArrayList<FileInfo> files) {
		synchronized (selectedForOperation) {
            selectedForOperation.clear();
            selectedForOperation.addAll(files);
        }
		
		asyncExecute(new Runnable(){

			@Override
			public void run() {
				for (FileInfo f : selectedForOperation) {
                    driveUtil.delete(f);
                }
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
		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(driveUtil, this), Constants.RENAME, f.filePath, rename);
		return true;
	}

	/**
	 * Only records what was chosen and whether it is a cut. The Drive calls happen later in paste
	 * or move.
	 */
	@Override
	public void copyFile(ArrayList<FileInfo> files, boolean isMoving) {
		synchronized (selectedForOperation) {
            selectedForOperation.clear();
            selectedForOperation.addAll(files);
        }
		
		moving = isMoving;
	}

	/**
	 * Returns false when nothing is selected. The destination ID comes from realPath and is null
	 * for a display path that has not been loaded.
	 */
	@Override
	public boolean paste(String path) {
		if(selectedForOperation.size() == 0)
			return false;
		
		final String _path = realPath.get(path);
		asyncExecute(new Runnable(){

			@Override
			public void run() {
				for(FileInfo f: selectedForOperation){
					driveUtil.copyPaste(f, _path);
				}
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
		// The flag is cleared before the empty-destination check, so a call with no destination
		// still ends move state.
		if(!moving)
			return false;
		moving = false;

		if(TextUtils.isEmpty(moveTo))
			return false;

		final String _path = realPath.get(moveTo);
		
		asyncExecute(new Runnable(){

			@Override
			public void run() {
				for(FileInfo f: selectedForOperation){
					driveUtil.move(f, _path);
				}
                synchronized (selectedForOperation) {
                    selectedForOperation.clear();
                }
				moving = false;
			}
			
		});
		return true;
	}

	@Override
	public boolean isMoveState() {
		return this.moving;
	}

	/**
	 * Drops the selection and leaves move state without touching Drive.
	 */
	@Override
	public void clear() {
		synchronized (selectedForOperation) {
            selectedForOperation.clear();
        }
		moving = false;
	}
	
	/**
	 * Collects the shared Uris from EXTRA_STREAM, either as a list (SEND_MULTIPLE) or as a single
	 * extra. It hands them to UploaderService with the token and the current folder's Drive ID,
	 * then finishes the activity with RESULT_OK.
	 */
	public void uploadFiles(){
		Intent mIntent = getActivity().getIntent();
		ArrayList<Uri> files = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if(files == null){
			files = new ArrayList<Uri>();
			files.add((Uri) mIntent.getExtras().get(Intent.EXTRA_STREAM));
		}

		// Only the first Uri is tested. If it is not an existing file path, every Uri is looked up
		// in MediaStore for a file path.
		File testFile = new File(files.get(0).getPath());
		if(!testFile.exists()){
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			ArrayList<Uri> newFiles = new ArrayList<Uri>();
	
			for(Uri u : files){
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

		String currentPath = realPath.get(mFileViewInteractionHub.getCurrentPath());
		
		Intent serviceIntent = new Intent(getActivity(), UploaderService.class);
		serviceIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		serviceIntent.putExtra(Constants.CLOUD_SERVICE, Constants.DRIVE);
		serviceIntent.putExtra(Constants.ACCESS_TOKEN, accessToken);
		serviceIntent.putExtra(Constants.CURRENT_PATH, currentPath);
		
		getActivity().startService(serviceIntent);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	/**
	 * Chooses the branch by the task's flags: new folder, rename, share, or otherwise a folder
	 * listing.
	 */
	@Override
	public void onTaskComplete(AbstractAsyncFileLoader task) {
	
		if(task.newFolder){
			// We were creating a new folder
			try {
				// A new-folder task returns the created folder as the first list element, or an
				// empty list when the folder could not be made.
				FileInfo f = task.get().isEmpty() ? null : task.get().get(0);
				if(f != null)
					addSingleFile(f);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			// The new entry was appended at the end, so the list is re-sorted to put it in place.
			mFileViewInteractionHub.sortCurrentList();
			
		}else if(task.rename){
			mFileViewInteractionHub.refreshFileList();
			
		}else if(task.share){
			try {
				ArrayList<FileInfo> f = task.get();
				actualShare(f);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			
		}else{
			try {
				if(task.get() == null){
					// A null result moves one level up by dropping the last path segment, for
					// example "Drive/Photos/Trips" becomes "Drive/Photos", and reloads. At the root
					// there is no level up, so the list is kept.
					if(mFileViewInteractionHub.getCurrentPath().contains("/")){
						mFileViewInteractionHub.setCurrentPath(mFileViewInteractionHub.getCurrentPath().substring(0, mFileViewInteractionHub.getCurrentPath().lastIndexOf("/")));
						mFileViewInteractionHub.refreshFileList();
					}
				}else{
					// The fresh listing fully replaces the old entries.
					mFileNameList.clear();
					mFileNameList.addAll(task.get());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			// A display path that is not yet stored is recorded with the ID DriveUtil last loaded.
			// The put throws IllegalArgumentException when that ID is already bound to another
			// display path, and the exception is swallowed, so the first mapping stays.
			if(!realPath.containsValue(mFileViewInteractionHub.getCurrentPath())){
		    	try{
		    		realPath.put(mFileViewInteractionHub.getCurrentPath(), driveUtil.cumulativePath);
		    	}catch(IllegalArgumentException e){
		    		
		    	}
		    }else{
		    	// When the current path is itself one of the stored IDs, it is replaced by the
		    	// display path mapped to it, and the path bar is redrawn.
		    	mFileViewInteractionHub.setCurrentPath(realPath.inverse().get(mFileViewInteractionHub.getCurrentPath()));
		    	mFileViewInteractionHub.updateNavigationPane();
		    }
			
			//Reestablish the send buttons after a refresh
			setUpSendButtons();
			mFileViewInteractionHub.sortCurrentList();
		}

	}

	/**
	 * Same as downloadFile, but every file goes on one stack under a single notification.
	 */
	@Override
	public void batchDownload(ArrayList<FileInfo> files) {
		Toast.makeText(getContext(), "Download started", Toast.LENGTH_SHORT).show();
		Notification downloadNoti = new Notification(getContext()).setupNotification("Downloading files", null, R.drawable.ic_launcher_new);
		Stack<FileInfo> fileStack = new Stack<FileInfo>();
		fileStack.addAll(files);
		driveUtil.downloadFile(fileStack, downloadNoti, false);
	}

	/**
	 * Picks the singular or plural heading by count, then puts one share link per line.
	 */
	private void actualShare(ArrayList<FileInfo> f) {
		String shareText;
		
		if(f.size() > 1){
			shareText = "Check out these files on Drive: \n\n";
		}else{
			shareText = "Check out this file on Drive: \n\n";
		}
		
		for(FileInfo info : f){
			shareText += info.shareLink + "\n";
		}

		shareText += "\n" + "Shared with Cloud Browse on android: https://play.google.com/store/apps/details?id=com.example.cloudbrowse";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out these files!");
		
		getContext().startActivity(Intent.createChooser(shareIntent, "Share files with friends..."));
	}

	/**
	 * Builds the loader's arguments: the SHARE marker first, then one entry per file, so two files
	 * give an array of three. A link containing "file" or "folderview" is replaced by the file's
	 * ID, with "file" added after it for non-folders. Any other link is passed as it is.
	 */
	@Override
	public void share(ArrayList<FileInfo> files) {
		String[] paths = new String[files.size() + 1];
		paths[0] = Constants.SHARE;
		for(int i=0; i < files.size(); i++){
			if(files.get(i).shareLink.contains("file") || files.get(i).shareLink.contains("folderview")){
				if(!files.get(i).IsDir)
					paths[i+1] = files.get(i).filePath + "file";
				else
					paths[i+1] = files.get(i).filePath;
			}else{
				paths[i+1] = files.get(i).shareLink;
			}
		}

		new AsyncTaskManager(getContext(), this).setupTask(new AsyncFileLoader(driveUtil, this), paths);	
	}

	/**
	 * Only in Send mode. It reuses the move bar: confirm uploads into the current folder, and
	 * cancel finishes the activity with RESULT_CANCELED.
	 */
	private void setUpSendButtons(){
		if(mFileViewInteractionHub.getMode().equals(FileViewInteractionHub.Mode.Send)){
			rootView.findViewById(R.id.moving_operation_bar).setVisibility(View.VISIBLE);
			Button uploadButton = (Button) rootView.findViewById(R.id.button_moving_confirm); 
			uploadButton.setText("Upload Here");
			uploadButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					uploadFiles();
				}
				
			});
			
			rootView.findViewById(R.id.button_operation_cancel).setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View view) {
					getActivity().setResult(Activity.RESULT_CANCELED);
					getActivity().finish();
				}
				
			});
			
		}
	}
	
	
	/**
	 * Runs r on an AsyncTask background thread while holding the selection's lock, so deleteFile,
	 * copyFile and clear cannot change the list mid-loop. The operation listener is told
	 * afterwards.
	 */
	private void asyncExecute(final Runnable r) {
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                synchronized (selectedForOperation) {
                	r.run();
                }
                if (null != mOperationListener) {
                    mOperationListener.onFinish();
                }
                return null;
            }
        }.execute();
    }

	/**
	 * Reuses request code 5, so the consent result is handled by the account branch of
	 * onActivityResult.
	 */
	@Override
	public void recoverableException(UserRecoverableAuthIOException e) {
		startActivityForResult(e.getIntent(), 5);
	}

}
