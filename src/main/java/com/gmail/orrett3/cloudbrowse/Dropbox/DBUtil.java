package com.gmail.orrett3.cloudbrowse.Dropbox;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.Notification;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

import calsavo.FileInfo;
import calsavo.IntentBuilder;

/**
 *  An instance of this class will manage all the methods required for navigating through the Dropbox file structure.  This includes browsing folder contents,
 *  creating, renaming, copying, moving, deleting and sharing files and folders, and downloading and uploading files.
 */
public class DBUtil{
    
	/**
	 * Downloads are always written into the Download folder on external storage, under the remote
	 * file name.
	 */
	private final String DOWNLOAD_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
	private DropboxAPI<AndroidAuthSession> DBclient;
	protected String cumulativePath;
	private Context context;
	private SharedPreferences prefs;
	
	/**
	 * Constructor that stores the Dropbox client and context, and resets the current path.
	 * @param DBclient - Dropbox API client
	 * @param context - the current context
	 */
	public DBUtil(DropboxAPI<AndroidAuthSession> DBclient, Context context){
		this.DBclient = DBclient;
		cumulativePath = "";
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Retrieve contents of a folder
	 * @param filePath The path to the folder
	 * @return The folder's contents
	 */
	public ArrayList<FileInfo> getFolderContents(String filePath) {
          DropboxAPI.Entry folder = null;
          ArrayList<FileInfo> fileInfo =  new ArrayList<FileInfo>();
          try {
            // Requests the folder with its children listed, with the largest file limit the API takes.
            folder = DBclient.metadata(filePath, 25000, null, true, null);
        } catch (DropboxException e) {
            e.printStackTrace();
            return fileInfo;
        }
        List<DropboxAPI.Entry> contents = folder.contents;
        for(DropboxAPI.Entry e: contents){
        	fileInfo.add(getFileInfo(e));
        }
          return fileInfo;
	}
	
	/**
	 * Converts a Dropbox entry into the explorer's FileInfo.
	 */
	public FileInfo getFileInfo(DropboxAPI.Entry e){
		final FileInfo mFileInfo = new FileInfo();
		mFileInfo.fileName = e.fileName();
		mFileInfo.filePath = e.path;
         
		// Entries fetched without a listing have null contents; Count then keeps its default.
		try{
			mFileInfo.Count = e.contents.size();		
		}catch(NullPointerException ex){
		}
		try{
			// The size is a readable string such as "2.3 MB". The number is cut to whole units
			// before scaling, so "2.3 MB" becomes 2 * 1024 * 1024 = 2097152 bytes. An unparseable
			// size leaves fileSize unchanged.
			if(e.size.contains(" GB")){
				mFileInfo.fileSize = (Float.valueOf(e.size.replace(" GB", "")).longValue()) * 1024 * 1024 * 1024;
			}
			if(e.size.contains(" MB")){
				mFileInfo.fileSize = (Float.valueOf(e.size.replace(" MB", "")).longValue()) * 1024 * 1024;
			}else if(e.size.contains(" KB")){
				mFileInfo.fileSize = (Float.valueOf(e.size.replace(" KB", "")).longValue()) * 1024;
			}else if(e.size.contains(" bytes")){
				mFileInfo.fileSize = Float.valueOf(e.size.replace(" bytes", "")).longValue();	
			}
		}catch(NumberFormatException ex){
         }
         mFileInfo.IsDir = e.isDir;
         SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HHHH:mm:ss Z", Locale.US);
         try {
             // The client's own modification time is used when present; otherwise the server time
             // is used.
             if(e.clientMtime == null){
             	mFileInfo.ModifiedDate = df.parse(e.modified).getTime();
             }else{
	             mFileInfo.ModifiedDate = df.parse(e.clientMtime).getTime();
             }
         } catch (ParseException ex) {
             ex.printStackTrace();
         }
                  
        mFileInfo.parentID = e.parentPath();
        mFileInfo.Revision = e.rev;
        mFileInfo.canRead = true;
        mFileInfo.canWrite = true;
		return mFileInfo;
	}
	
	/**
	 * Add a new folder
	 * @param currentPath Path of the folder to create the new folder in
	 * @param folderName Name of the folder
	 * @return List containing the new folder, or null if it could not be created
	 */
	public ArrayList<FileInfo> newFolder(String currentPath, String folderName){
		ArrayList<FileInfo> fileInfo =  new ArrayList<FileInfo>();
		DropboxAPI.Entry entry;
		try {
			// On failure this returns null rather than an empty list.
			entry = DBclient.createFolder(currentPath + "/" + folderName);
	    	} catch (DropboxException e) {
            e.printStackTrace();
            return null;
        }
		fileInfo.add(getFileInfo(entry));
		return fileInfo;
	}
	
	public void delete(FileInfo f){
		try {
            DBclient.delete(f.filePath);
        } catch (final DropboxException e) {
            e.printStackTrace();
            // Deletes run on a worker thread; the toast is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }});
        }
	}
		
	public void rename(String folderPath, String rename) {
		// Keeps the parent folder and swaps the last segment, so "/a/b.txt" renamed to "c.txt"
		// moves to "/a/c.txt". Failures are only logged.
		String toPath = folderPath.substring(0, folderPath.lastIndexOf("/")) + "/" + rename;
        try {
        	DBclient.move(folderPath, toPath);
        } catch (DropboxException e) {
            e.printStackTrace();
        }	
	}
	
	public void copyPaste(FileInfo f, String toPath){
        try {
			// The copy keeps the source file name inside toPath.
			DBclient.copy(f.filePath, toPath + "/" + f.fileName);
        } catch (DropboxException e) {
            e.printStackTrace();
        }
	}

	public void move(FileInfo f, String toPath) {
		try {
			Log.i("Cut path", toPath + "/" + f.filePath);
			DBclient.move(f.filePath, toPath + "/" + f.fileName);
        } catch (DropboxException e) {
            e.printStackTrace();
        }
	}
	
	public ArrayList<FileInfo> share(ArrayList<String> paths){
		ArrayList<FileInfo> f = new ArrayList<FileInfo>();
		// Paths that fail to share are skipped, so the result can be shorter than the input and
		// positions need not line up. Each result carries only its link.
		for(int i = 0; i < paths.size(); i++){
			try {
				FileInfo info = new FileInfo();
				info.shareLink = DBclient.share(paths.get(i)).url;
				f.add(info);
			} catch (DropboxException e) {
				e.printStackTrace();
			}
		}
		return f;
	}
	 
	/**
	 * Download the next file on the stack; further files are downloaded once the previous one completes
	 * @param stack - files still to be downloaded
	 * @param noti - notification showing the download progress
	 * @param singleFile - true if only a single file is being downloaded
	 * @return true if a download was started, false if the stack was empty
	 */
	public boolean downloadFile(final Stack<FileInfo> stack, final Notification noti, final boolean singleFile){
		final FileInfo f;
		try{
			// Each call takes one file. Further files start from the completion callback, so
			// downloads run one at a time in stack order.
			f = stack.pop();
		}catch(EmptyStackException ex){
			return false;
		}
		noti.setContentText(f.fileName);
		
		String url = "https://api-content.dropbox.com/1/files/dropbox" + Uri.encode(f.filePath, "/");
		Future<Response<File>> downloading = Ion.with(context, url)
				.addHeader("Authorization", "Bearer " + DropboxMainFragment.accessToken)
	    		.progressHandler(new ProgressCallback() {	    		    
	    		    @Override
	    		    public void onProgress(int downloaded, int total) {
	    		    	// For example, 512 of 2048 bytes gives 25.0, shown as 25%.
	    		    	float progress = ((float)downloaded/(float)total) * 100;	
	    		    	int percentage = (int)progress;
		    		    // Progress, the later removal and the completion title all use
		    		    // notification id 24.
		    		    noti.setProgress(percentage).setInfo(percentage + "%").showNotification(24);
	    		    }
	    		})
	    		.write(new File(DOWNLOAD_FOLDER_PATH + "/"+ f.fileName)).withResponse();
	    
		downloading.setCallback(new FutureCallback<Response<File>>() {
			@Override
		    public void onCompleted(Exception e, Response<File> response) {
				// An error answer (e.g. 404 for a file deleted since the listing) is written as the
				// file: it is removed, and the download fails
				if(e == null && (e = response.getException()) == null && response.getHeaders().getResponseCode() != 200){
					response.getResult().delete();
					e = new Exception(response.getHeaders().getStatusLine());
				}
				if(e != null){
					Toast.makeText(context, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
					if(singleFile || !downloadFile(stack, noti, false))
						noti.setTitle("Download failed").removeProgress(24);
					return;
				}
				final File result = response.getResult();
				final String type = IntentBuilder.getMimeType(result.getAbsolutePath());
	    		noti.addInboxStyleText(f.fileName);
	    	    if(singleFile){
	    	    	//Set notification intent
		    	    Intent intent = new Intent();
		    		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK).setAction(android.content.Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(result), type);
		    		noti.setClickIntent(intent).setTitle("Download Complete").removeProgress(24);
		    	    Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
		    	    if(prefs.getBoolean(Constants.DL_PREF, true)){
		    	    	try{
		    	    		IntentBuilder.viewFile(context, result.getAbsolutePath());
		    	    	}catch(ActivityNotFoundException ex){
		    	    		Toast.makeText(context, "Download an app to open this file", Toast.LENGTH_SHORT).show();
		    	    	}
		    	    }
	    		}else{
	    			// False means the stack is empty, so the completion message appears once,
	    			// after the last file.
	    			if(!downloadFile(stack, noti, false)){
	    				Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show(); 
	    				noti.setTitle("Download Complete").removeProgress(24);
	    			}
	    		}
	    	   //Register the new file with the download manager so that it appears in the Downloads app
     			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
     			// The size registered comes from the FileInfo, not from the written file.
     			dm.addCompletedDownload(f.fileName, " ", true, type, DOWNLOAD_FOLDER_PATH + "/" + f.fileName, f.fileSize, false);
	    	}	
		});
		return true;
	}
	
	public boolean uploadFiles(final String uploadPath, final String accessToken, final Stack<String> paths){
		File mFile;
		try{
			mFile = new File(paths.pop());
		}catch(EmptyStackException ex){
			return false;
		}
		if(mFile.exists()){
    		String url;
    		// The root folder is special-cased so the URL has no double slash before the file
    		// name.
    		if(uploadPath.equals("/"))
    			url = "https://api-content.dropbox.com/1/files_put/dropbox/"+ Uri.encode(mFile.getName()) +"?param=val&overwrite=true";
    		else
    			url = "https://api-content.dropbox.com/1/files_put/dropbox" + Uri.encode(uploadPath + "/" + mFile.getName(), "/") + "?param=val&overwrite=true";
			Ion.with(context, url)
					.addHeader("Authorization", "Bearer " + accessToken)
					.setFileBody(mFile)
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
			    @Override
			    public void onCompleted(Exception e, JsonObject result) {
			    	// The server's error answer is a failure too.
			    	if(e == null && result.has("error"))
			    		e = new Exception(result.get("error").toString());
			    	if(e != null){
			    		e.printStackTrace();
			    		// The class is matched exactly, so subclasses of TimeoutException get the
			    		// generic message.
			    		if(e.getClass().equals(TimeoutException.class))
			    			Toast.makeText(context, "Upload failed: Upload timed out", Toast.LENGTH_LONG).show();
			    		else
			    			Toast.makeText(context, "Upload failed: "+ e.getMessage(), Toast.LENGTH_LONG).show();
			    		((UploaderService)context).setUpdatedNotiInfo("Upload failed", e.getMessage());
			    		((UploaderService)context).stopSelf();
			    	}else{
			    		// On success the next path is uploaded. When the stack is empty the
			    		// service stops.
			    		if(!uploadFiles(uploadPath, accessToken, paths)){
				    		Toast.makeText(context, "Upload complete", Toast.LENGTH_SHORT).show();
				    		((UploaderService)context).stopSelf();
			    		}
			    	}
			    }});
		}else{
			// A missing local file is skipped; the next path goes on from the main thread, as after an upload.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if(!uploadFiles(uploadPath, accessToken, paths)){
						Toast.makeText(context, "Upload complete", Toast.LENGTH_SHORT).show();
						((UploaderService)context).stopSelf();
					}
				}});
		}
		return true;

	}
}
