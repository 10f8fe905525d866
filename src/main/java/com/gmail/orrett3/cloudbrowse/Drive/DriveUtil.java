package com.gmail.orrett3.cloudbrowse.Drive;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.Notification;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

import calsavo.FileInfo;
import calsavo.IntentBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a Drive v2 service; cumulativePath holds the ID of the last folder listed in full.
 */
public class DriveUtil {
    
    private Drive service;
    protected String cumulativePath;
    // Stores the path of the default download folder
    private final String DOWNLOAD_FOLDER_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
    private Context context;
    private SharedPreferences prefs;
    
    public DriveUtil(Drive service, Context context) {
        this.service = service;
        cumulativePath = "";
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     *  @param folderID     the file ID of the folder to get contents of
     *  
     *  @return a list containing information about the contents of the specified folder
     *  
     * @throws UserRecoverableAuthIOException
     * @throws IOException
     * 
     * Given the file ID of a folder, this function returns a list containing information
     * about the contents of the folder.
     */
    public ArrayList<FileInfo> getFolderContents(String folderID)
            throws UserRecoverableAuthIOException, IOException {
        // Request the direct, non-trashed children of the folder
        Drive.Files.List request = service.files().list()
                .setQ("'" + folderID + "' in parents and trashed=false");
        // Only direct children that are not in the trash are requested.
        ArrayList<FileInfo> myFiles = new ArrayList<FileInfo>();
        FileList mFileList;
        /* Results come in pages; keep requesting the next page until
         * no page token is returned
         */
        do {
            mFileList = request.execute();

            for (File f : mFileList.getItems()) {
                myFiles.add(getFileInfo(f));
            }
            // A null or empty next-page token ends the loop. If any page throws, cumulativePath
            // keeps its old value.
            request.setPageToken(mFileList.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        
        // Set the current path to the folder that was just loaded
        cumulativePath = folderID;
        
        return myFiles;
        
    }

    /**
     * @param f the file to be converted into a FileInfo Object
     * 
     * @return a FileInfo Object describing the GDrive File
     * 
     * This function creates and populates a FileInfo object based off of the contents
     * of a GDrive File object. Returns a FileInfo Object.
     */
    public FileInfo getFileInfo(File f) {
        FileInfo mFileInfo = new FileInfo();
        mFileInfo.fileName = f.getTitle();
        mFileInfo.filePath = f.getId();
        // matches() needs the whole MIME type to fit the pattern, so only the folder type counts
        // as a directory.
        if (f.getMimeType().matches("application/vnd.google-apps.folder")) {
            mFileInfo.IsDir = true;
            mFileInfo.Count = 0;
        }
        else {
            mFileInfo.IsDir = false;
            // Files with no reported size keep FileInfo's default fileSize.
            if (f.getFileSize() != null) {
                mFileInfo.fileSize = f.getFileSize();
            }
        }
        mFileInfo.Revision = f.getHeadRevisionId();
        mFileInfo.Selected = false;
        mFileInfo.ModifiedDate = f.getModifiedDate().getValue();
        // The file needs at least one parent, and only the first one is kept.
        mFileInfo.parentID = f.getParents().get(0).getId();
        mFileInfo.driveDownloadUrl = f.getDownloadUrl();
        mFileInfo.canRead = true;
        mFileInfo.canWrite = f.getEditable();
        // Turns the link into a sharing link, e.g. "...?usp=drivesdk" becomes "...?usp=sharing".
        mFileInfo.shareLink = f.getAlternateLink().replace("drivesdk", "sharing");
        return mFileInfo;
    }

    /** 
     * @param parentId  the file ID of the folder that the new folder will be placed in
     * @param name      the name of the new folder
     * 
     * @return  an ArrayList with a single element: a FileInfo object containing
     * information about the new folder
     * 
     * Creates a new folder with the name specified and the parent directory specified.
     * The new folder is returned in an ArrayList
     */
    public ArrayList<FileInfo> newFolder(String parentId, String name) {
        // Never null: this list is empty if the insert fails and holds the new folder otherwise.
        ArrayList<FileInfo> fileInfo = new ArrayList<FileInfo>();
        File f = new File();
        ParentReference p = new ParentReference();
        p.setId(parentId);
        List<ParentReference> l = new ArrayList<ParentReference>();
        l.add(p);
        f.setMimeType("application/vnd.google-apps.folder");
        f.setTitle(name);
        f.setParents(l);
        try {
            f = service.files().insert(f).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return fileInfo;
        }
        fileInfo.add(getFileInfo(f));
        return fileInfo;
    }
    
    /**
     * @param f    FileInfo Object of the file/folder to be deleted
     * 
     * Deletes the corresponding file/folder specified by f
     */
    public void delete(FileInfo f) {
        try {
            // Moves the item to the trash instead of deleting it, so folder listings no longer
            // show it.
            service.files().trash(f.filePath).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param folderId      fileID of file/folder to be renamed
     * @param rename        String containing the new name of the file/folder
     * 
     * Renames the corresponding file/folder to the new specified name
     */
    public void rename(String folderId, String rename) {
        File f = new File();
        // The metadata body carries only the new title.
        f.setTitle(rename);
        try {
            service.files().update(folderId, f).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @param f     FileInfo Object containing the source file/folder to be copied
     * @param toId  File ID of the destination folder
     * 
     * Copies src to the folder specified by toId
     */
    public void copyPaste(FileInfo f, String toId) {
        // Folders are rebuilt: a folder of the same name is made under toId and each child is
        // copied into it, depth first. If that folder can't be created, nothing is copied.
        if (f.IsDir) {
            try {
                ArrayList<FileInfo> made = newFolder(toId, f.fileName);
                if (made.isEmpty()) {
                    return;
                }
                FileInfo folder = made.get(0);
                ArrayList<FileInfo> info = getFolderContents(f.filePath);
                for (FileInfo files : info) {
                    copyPaste(files, folder.filePath);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            ArrayList<ParentReference> parents = new ArrayList<ParentReference>();
            parents.add(new ParentReference().setId(toId));
            File file = new File();
            // The copy keeps the source name and has toId as its only parent.
            file.setTitle(f.fileName).setParents(parents);
            try {
                service.files().copy(f.filePath, file).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * @param f     FileInfo Object containing the source file/folder
     * @param toId  File ID of the destination folder
     * 
     * Moves src to the destination folder specified by toId
     */
    public void move(FileInfo f, String toId) {
        File file = new File();
        ArrayList<ParentReference> parent = new ArrayList<ParentReference>();
        parent.add(new ParentReference().setId(toId));
        // The metadata body carries only the destination as parent.
        file.setParents(parent);
        try {
            service.files().update(f.filePath, file).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @param paths     ArrayList containing the fileIDs of the files to be shared
     * 
     * @return  ArrayList containing FileInfo Objects with fileLinks
     * 
     * Shares each file specified by the fileIDs in the 'paths' arraylist
     * and returns a FileInfo Object for each shared item
     */
    public ArrayList<FileInfo> share(ArrayList<String> paths) {
        ArrayList<FileInfo> f = new ArrayList<FileInfo>();
        
        String fileId;
        // Each item gets "anyone with the link can read" access. An item whose request throws
        // IOException is left out, so results may be fewer than paths and won't line up by index.
        for (int i = 0; i < paths.size(); i++) {
            try {
                FileInfo info = new FileInfo();
                // Paths marked with "file" carry a file ID
                if (paths.get(i).contains("file")) {
                    info.shareLink = "https://drive.google.com/file/d/"
                            + paths.get(i).replace("file", "") + "?&usp=sharing";
                    service.permissions().insert(paths.get(i).replace("file", ""), new Permission()
                            .setRole("reader").setType("anyone").setWithLink(true)).execute();
                }
                // Docs links: extract the file ID from the URL
                else if (paths.get(i).contains("docs.google.com")) {
                    if (paths.get(i).contains("key")) {
                        // The ID lies between "key=" and "&usp", e.g. "...?key=ABC&usp=sharing"
                        // gives "ABC". Both markers must be present, or substring throws an index
                        // exception that this catch doesn't handle.
                        fileId = paths.get(i).substring(paths.get(i).indexOf("key=") + 4,
                                paths.get(i).indexOf("&usp"));
                        info.shareLink = paths.get(i);
                        
                    }
                    else {
                        // The ID lies between "d/" and "/edit", e.g. ".../document/d/ABC/edit"
                        // gives "ABC".
                        fileId = paths.get(i).substring(paths.get(i).indexOf("d/") + 2,
                                paths.get(i).indexOf("/edit"));
                        info.shareLink = paths.get(i);
                    }
                    service.permissions().insert(fileId, new Permission().setRole("reader")
                            .setType("anyone").setWithLink(true)).execute();
                }
                // Share folders
                else {
                    info.shareLink = "https://drive.google.com/folderview?id=" + paths.get(i)
                            + "&usp=sharing";
                    service.permissions().insert(paths.get(i), new Permission().setRole("reader")
                            .setType("anyone").setWithLink(true)).execute();
                }
                f.add(info);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    /**
     * Pops one file and starts its download. When multiple files are being downloaded, each
     * completion starts the next one. Returns false only when the stack is empty, and true once a
     * download has started.
     */
    public boolean downloadFile(final Stack<FileInfo> stack, final Notification noti,
            boolean singleFile) {
        final FileInfo f;
        try {
            f = stack.pop();
        } catch (EmptyStackException exc) {
            return false;
        }
        final java.io.File target = downloadTarget(f.fileName);
        // A name that resolves outside the download folder is skipped and the next file is tried.
        if (target == null) {
            return downloadFile(stack, noti, singleFile);
        }
        String url = f.driveDownloadUrl;
        Future<Response<java.io.File>> downloading = Ion
                .with(context, url)
                .addHeader("Authorization", "Bearer " + DriveMainFragment.accessToken)
                .progressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(int downloaded, int total) {
                            // The float cast keeps the division from truncating, e.g. 512 of 2048
                            // gives 25.
                            float progress = (float) downloaded / total * 100;
                            noti.setProgress((int) progress).setInfo((int) (progress) + "%")
                                .showNotification(24);
                        }
                    })
                .write(target).withResponse();
        downloading.setCallback(new FutureCallback<Response<java.io.File>>() {
            @Override
            public void onCompleted(Exception e, Response<java.io.File> response) {
                // Ion writes an error answer (e.g. 404 for a file deleted since the listing, 401 for
                // an expired token) into the file as if it were the download: that file is removed
                if (e == null && (e = response.getException()) == null
                        && response.getHeaders().getResponseCode() != 200) {
                    target.delete();
                    e = new IOException(response.getHeaders().getStatusLine());
                }
                // A failed download is reported and a batch goes on with the next file
                if (e != null) {
                    Toast.makeText(context, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    if (singleFile || !downloadFile(stack, noti, false)) {
                        noti.setTitle("Download failed").removeProgress(24);
                    }
                    return;
                }
                java.io.File result = response.getResult();
                String type = IntentBuilder.getMimeType(result.getAbsolutePath());
                noti.addInboxStyleText(f.fileName);
                // If there is only one file being downloaded
                if (singleFile) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                        setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(result), type);
                    
                    noti.setClickIntent(intent)
                        .setTitle("Download Complete")
                        .removeProgress(24);
                    Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
                    // If the download preference is on
                    if (prefs.getBoolean(Constants.DL_PREF, true)) {
                        try {
                            IntentBuilder.viewFile(context, result.getAbsolutePath());
                        } catch (ActivityNotFoundException exc) {
                            Toast.makeText(context, "Download an app to open this file",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // If there are multiple files being downloads
                else {
                    // If there are no more files to download, the current file is the last
                    if (!downloadFile(stack, noti, false)) {
                        Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
                        noti.setTitle("Download Complete")
                            .removeProgress(24);
                    }
                }
                // Add entry the list of downloaded files on the device
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.addCompletedDownload(f.fileName, " ", true, type, target.getAbsolutePath(),
                        f.fileSize, false);
            }

        });
        return true;
    }

    /**
     * Returns the file for this name inside the download folder, or null if the path would escape
     * it. Example: "a.pdf" is accepted and "../a.pdf" gives null. The trailing separator keeps a
     * sibling folder such as "Downloads2" from passing the prefix check. A name that resolves to
     * the folder itself is also rejected.
     */
    private java.io.File downloadTarget(String name) {
        java.io.File base = new java.io.File(DOWNLOAD_FOLDER_PATH);
        java.io.File target = new java.io.File(base, name);
        try {
            String basePath = base.getCanonicalPath() + java.io.File.separator;
            if (target.getCanonicalPath().startsWith(basePath)) {
                return target;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param uploadPath    File ID of the destination folder
     * @param accessToken   authToken to use in HTTP request
     * @param paths         Stack of the paths of the files to upload
     * 
     * @return false if there were no paths left to upload, true otherwise
     * 
     * Uploads each file corresponding to each path in the stack to the destination
     * folder specified by uploadPath
     */
    public boolean uploadFiles(final String uploadPath, final String accessToken,
            final Stack<String> paths) {
        // Resumable upload in two steps: POST the metadata, then POST the file body to the URL
        // from the Location header. Each successful upload pops the next path, and a path whose
        // file no longer exists is skipped. Returns false only when the stack is empty.
        final java.io.File mFile;
        try {
            mFile = new java.io.File(paths.pop());
        } catch (EmptyStackException e) {
            return false;
        }
        
        if (mFile.exists()) {
            // Build the URL
            String url = "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable";

            JSONObject obj = new JSONObject();
            try {
                JSONArray parentArray = new JSONArray();
                JSONObject parentObj = new JSONObject();
                // putOpt leaves out the key when the value is null.
                parentObj.putOpt("id", uploadPath);
                parentArray.put(parentObj);
                obj.putOpt("title", mFile.getName())
                    .putOpt("parents", parentArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Post request to get resumable upload URL
            try {
                Future<Response<String>> futureResponse = Ion.with(context).load("POST", url)
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Content-Length", "" + obj.toString().getBytes("utf-8").length)
                        .addHeader("X-Upload-Content-Type", IntentBuilder.getMimeType(mFile.getPath()))
                        .setStringBody(obj.toString())
                        .asString().withResponse();
                futureResponse.setCallback(new FutureCallback<Response<String>>() {
    
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // An error answer (e.g. 401 for an expired token) fails the upload too
                        if (e == null && (e = result.getException()) == null
                                && result.getHeaders().getResponseCode() / 100 != 2) {
                            e = new IOException(result.getHeaders().getStatusLine());
                        }
                        // Notify the user of the failure
                        if (e != null) {
                            Toast.makeText(context, "Upload failed: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            ((UploaderService) context).setUpdatedNotiInfo("Upload failed",
                                    e.getMessage());
                            ((UploaderService) context).stopSelf();
                            return;
                        }
                        // Get the resumable upload URL and start upload
                        String newURL = result.getHeaders().get("Location");
                        Future<JsonObject> uploadResponse = Ion.with(context).load("POST", newURL)
                                .addHeader("Authorization", "Bearer " + accessToken)
                                .addHeader("Content-Length", "" + mFile.length())
                                .setFileBody(mFile)
                                .asJsonObject();
                        
                        uploadResponse.setCallback(new FutureCallback<JsonObject>(){
                            
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    e.printStackTrace();
                                    // The classes are compared exactly, so subclasses of
                                    // TimeoutException get the generic message.
                                    if (e.getClass().equals(TimeoutException.class)) {
                                        Toast.makeText(context, "Upload failed: Upload timed out",
                                                Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        Toast.makeText(context, "Upload failed: " + e.getMessage(),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    // Notify the user of the failure
                                    ((UploaderService) context).setUpdatedNotiInfo("Upload failed",
                                            e.getMessage());
                                    ((UploaderService) context).stopSelf();
                                }
                                // Upload the next file; stop the service once none are left
                                else if (!uploadFiles(uploadPath, accessToken, paths)) {
                                    ((UploaderService) context).stopSelf();
                                }
                            }      
                        });
                    }                
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A file that no longer exists is skipped: upload the next one, and stop the service once
        // none are left
        else if (!uploadFiles(uploadPath, accessToken, paths)) {
            ((UploaderService) context).stopSelf();
        }
        return true;
    }
}
