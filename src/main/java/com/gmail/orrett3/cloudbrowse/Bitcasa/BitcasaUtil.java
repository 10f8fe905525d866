/*
 * Wraps a BitcasaClient so the browser can list, create, delete, rename, copy and move cloud
 * items, turning each FileMetaData into a FileInfo, and moves file bytes over HTTP with Ion.
 * Failures from client calls are only printed, so callers get an empty list or no signal at all.
 * Downloads and uploads take a Stack and pop one item per request. The next item is started from
 * the previous request's completion callback, so transfers run one at a time until the stack is
 * empty. uploadFiles casts the context to UploaderService, so it needs that context.
 */
package com.gmail.orrett3.cloudbrowse.Bitcasa;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bitcasa.client.BitcasaClient;
import com.bitcasa.client.HTTP.BitcasaRESTConstants;
import com.bitcasa.client.datamodel.FileMetaData;
import com.bitcasa.client.exception.BitcasaException;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

import calsavo.FileInfo;
import calsavo.IntentBuilder;

public class BitcasaUtil {
    private BitcasaClient bitClient;
    private Context context;
    protected String cumulativePath;
    /**
     * Fixed when the object is built: every download is written directly into this folder and
     * nowhere else.
     */
    private final String DOWNLOAD_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download";
    private SharedPreferences prefs;

    public BitcasaUtil(BitcasaClient client, Context context){
        this.bitClient = client;
        this.context =context;
        this.cumulativePath ="";
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * If getList fails, metadataArray stays the empty list, so an empty result is returned and
     * cumulativePath is still set to folderPath. A null folderPath passes null metadata to
     * getList.
     */
    public ArrayList<FileInfo> getFolderContents(String folderPath){
        final ArrayList<FileInfo> myFiles = new ArrayList<FileInfo>();
        ArrayList<FileMetaData> metadataArray = new ArrayList<FileMetaData>();
        FileMetaData f = null;
        if(folderPath!=null){
            f = new FileMetaData();
            f.path = folderPath;

        }
        try {
            metadataArray = bitClient.getList(f, null, 0, null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BitcasaException e) {
            e.printStackTrace();
            Log.e("Bitcasa exception", e.getMessage());
        }
        for (FileMetaData m: metadataArray){
            myFiles.add(getFileInfo(m));
        }
        this.cumulativePath = folderPath;
        return myFiles;

    }

    /**
     * f.type must be non-null, or the equals call throws; newFolder checks this before calling.
     * Mirrored items come back as not writable.
     */
    public FileInfo getFileInfo(FileMetaData f){
        FileInfo mFileInfo = new FileInfo();
        mFileInfo.fileName = f.name;
        mFileInfo.filePath = f.path;
        mFileInfo.ModifiedDate = f.mtime;
        mFileInfo.fileSize = f.size;
        if(f.type.equals(BitcasaRESTConstants.FileType.BITCASA_TYPE_FOLDER)){
            mFileInfo.IsDir = true;
        }
        else{
            mFileInfo.IsDir = false;
        }
        mFileInfo.canRead = true;
        mFileInfo.canWrite = (f.mirrored)? false: true;

        return mFileInfo;
    }

    /**
     * The result always holds exactly one element, which is null when creation failed.
     */
    public ArrayList<FileInfo> newFolder(String folderPath, String name){
        ArrayList<FileInfo> fileInfo = new ArrayList<FileInfo>();
        FileMetaData f = new FileMetaData();
        f.path = folderPath;
        try {
            // On success f is replaced by the metadata the client returns for the new folder.
            f = bitClient.addFolder(name, f);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BitcasaException e) {
            e.printStackTrace();
        }
        // f still holds the parent's path and no type when the folder was not created: the caller
        // skips a null item.
        fileInfo.add(f.type == null ? null : getFileInfo(f));
        return fileInfo;
    }

    public void delete(FileInfo f){
        FileMetaData meta = new FileMetaData();
        meta.path = f.filePath;
        // The client is told whether the path is a folder or a file; a wrong IsDir sends the wrong
        // type.
        if(f.IsDir){
            meta.type = BitcasaRESTConstants.FileType.BITCASA_TYPE_FOLDER;
        }
        else{
            meta.type = BitcasaRESTConstants.FileType.BITCASA_TYPE_FILE;
        }
        try {
            bitClient.deleteFile(meta);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BitcasaException e) {
            e.printStackTrace();
        }
    }

    /**
     * The type defaults to file and becomes folder only when the flag is set. Name clashes use the
     * RENAME collision policy, the same as copyPaste and move.
     */
    public void rename(String folderPath, String rename, boolean folder){
        FileMetaData metaData = new FileMetaData();
        metaData.path = folderPath;
        metaData.type = BitcasaRESTConstants.FileType.BITCASA_TYPE_FILE;
        if(folder){
            metaData.type = BitcasaRESTConstants.FileType.BITCASA_TYPE_FOLDER;
        }
        try {
            bitClient.rename(metaData, rename,BitcasaRESTConstants.CollisionResolutions.RENAME);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BitcasaException e) {
            e.printStackTrace();
        }

    }
    /**
     * Only the destination path is set on the target metadata; the source carries both path and
     * type.
     */
    public void copyPaste(FileInfo f, String toPath){
        FileMetaData from = new FileMetaData();
        FileMetaData to = new FileMetaData();
        from.type=BitcasaRESTConstants.FileType.BITCASA_TYPE_FILE;
        if(f.IsDir){
            from.type = BitcasaRESTConstants.FileType.BITCASA_TYPE_FOLDER;
        }
        from.path = f.filePath;
        to.path = toPath;
        try {
            bitClient.copy(from, to, BitcasaRESTConstants.CollisionResolutions.RENAME);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BitcasaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same pair of metadata as copyPaste, but calls move, so the source path no longer
     * exists afterwards.
     */
    public void move(FileInfo f, String toPath){
        FileMetaData file = new FileMetaData();
        FileMetaData to = new FileMetaData();
        file.type = BitcasaRESTConstants.FileType.BITCASA_TYPE_FILE;
        if(f.IsDir){
            file.type = BitcasaRESTConstants.FileType.BITCASA_TYPE_FOLDER;
        }
        file.path = f.filePath;
        to.path = toPath;

        try {
            bitClient.move(file, to, BitcasaRESTConstants.CollisionResolutions.RENAME);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BitcasaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the stack is already empty, and true once a request has started or a
     * later file has been handed on. Failures are reported through toasts and the notification
     * instead.
     */
    public boolean downloadFile(final Stack<FileInfo> stack, final Notification noti, final boolean singleFile){
        final FileInfo f;
        try{
            f = stack.pop();
        }
        catch (EmptyStackException e){
            return false;
        }

        // The file ID is the last path segment, e.g. "/a1/b2" gives "b2".
        String[] splitIds = f.filePath.split("/");
        String fileID = splitIds[splitIds.length-1];

        String url = "https://developer.api.bitcasa.com/v1/files/" + fileID + "?access_token=" + BitcasaMainFragment.accessToken +"&path="+f.filePath;

        // A null target means the name would leave the download folder; that file is skipped and
        // the next one is tried at once.
        final File target = downloadTarget(f.fileName);
        if(target == null){
            return downloadFile(stack, noti, singleFile);
        }

        Future<Response<File>> downloading = Ion.with(context, url).progressHandler(new ProgressCallback(){
            @Override
            public void onProgress(int downloaded, int total) {
                // E.g. 512 of 2048 bytes gives 25.0, shown as "25%". Notification id 23 is the
                // same one that removeProgress clears later.
                float progress = ((float)downloaded/(float)total)*100.0f;
                noti.setProgress((int)progress)
                        .setInfo((int)progress + "%")
                        .showNotification(23);
            }

        }).write(target).withResponse();
        downloading.setCallback(new FutureCallback<Response<File>>() {
            @Override
            public void onCompleted(Exception e, Response<File> response) {
                // An error answer (e.g. 404 for a file deleted since the listing) is written as the
                // file: it is removed, and the download fails
                if(e == null && (e = response.getException()) == null && response.getHeaders().getResponseCode() != 200){
                    target.delete();
                    e = new IOException(response.getHeaders().getStatusLine());
                }
                if(e != null){
                    Toast.makeText(context, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    // A batch goes on with the next file; the title tells of the failure once none is left.
                    if(singleFile || !downloadFile(stack, noti, false)){
                        noti.setTitle("Download failed")
                                .removeProgress(23);
                    }
                    return;
                }
                // Reached only when there is no exception and the status code is 200.
                File file = response.getResult();
                String type = IntentBuilder.getMimeType(file.getAbsolutePath());
                //add to notification list
                noti.addInboxStyleText(f.fileName);
                //open file if it is the only file downloaded
                if(singleFile){
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setAction(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(file),type);//Uri set to file downloaded

                    //set to open file upon notification click:
                    noti.setClickIntent(intent)
                            .setTitle("Download Complete")
                            .removeProgress(23);

                    Toast.makeText( context, "Download complete", Toast.LENGTH_SHORT ).show();
                    //open file if that preference is set
                    if(prefs.getBoolean(Constants.DL_PREF, true)){
                        try{
                            IntentBuilder.viewFile(context, file.getAbsolutePath());
                        }
                        catch (ActivityNotFoundException a){
                            Toast.makeText(context, "Download an app to open this file", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                //else download the next file
                else {
                    // Starts the next file before this one is registered below. The completion
                    // title is shown only when nothing is left.
                    if(!downloadFile(stack, noti, false)) {
                        Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
                        //update title to say download complete
                        noti.setTitle("Download Complete")
                                .removeProgress(23);
                    }
                }

                //add to downloads
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Registers the finished file in the system Downloads list, using the size from
                // the listing and not the bytes written.
                dm.addCompletedDownload(f.fileName, " ", true, type, target.getAbsolutePath(), f.fileSize, false);
            }
        });
        return true;
    }

    /**
     * Directory parts are dropped with getName, and the canonical path must stay under the
     * download folder. E.g. "x/y.txt" becomes Download/y.txt, while ".." resolves above Download
     * and gives null. A null result also comes back when canonicalisation throws.
     */
    private File downloadTarget(String fileName){
        File base = new File(DOWNLOAD_FOLDER_PATH);
        File target = new File(base, new File(fileName).getName());
        try{
            if(target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)){
                return target;
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Takes in a stack of file paths to upload, returns false once the stack is empty
     */
    public boolean uploadFiles(final String uploadPath, final String accessToken, final Stack<String> paths){
        String url;
        final File mFile;
        try{
            // Paths pop in reverse push order.
            mFile = new File(paths.pop());
        }
        catch (EmptyStackException e){
            return false;
        }
        // A missing local file starts no request: it is skipped for the next path.
        if(mFile.exists()) {
            if (uploadPath == null) {
                // A null uploadPath targets the top level. Otherwise uploadPath is put straight
                // after "/files", so it should start with "/". Both URLs ask the server to
                // overwrite an existing file.
                url = "https://developer.api.bitcasa.com/v1/files/?access_token=" + accessToken + "&exists=overwrite";

            } else {
                url = "https://developer.api.bitcasa.com/v1/files" + uploadPath + "/?access_token=" + accessToken + "&exists=overwrite";
            }
            // The local file is sent as the multipart part named "file".
            Ion.with(context, url).setMultipartFile("file", mFile).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> response) {
                    // An error answer (e.g. 401 for an expired token) fails the upload too
                    if(e == null && (e = response.getException()) == null && response.getHeaders().getResponseCode() / 100 != 2){
                        e = new IOException(response.getHeaders().getStatusLine());
                    }
                    if(e!=null){
                        e.printStackTrace();
                        // The check is an exact class match, so a subclass of TimeoutException
                        // gets the generic message.
                        if(e.getClass().equals(TimeoutException.class)) {
                            Toast.makeText(context, "Upload failed: Upload timed out", Toast.LENGTH_LONG).show();
                        }
                        else{
                            Toast.makeText(context, "Upload failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        ((UploaderService)context).setUpdatedNotiInfo("Upload failed", e.getMessage());
                        ((UploaderService)context).stopSelf();
                    }

                    else if(!uploadFiles(uploadPath, accessToken, paths)) {
                        ((UploaderService) context).stopSelf();
                    }
                }
            });
            }
        else if(!uploadFiles(uploadPath, accessToken, paths)) {
            ((UploaderService) context).stopSelf();
        }
        // True means a path was popped, even when it was skipped because the file was missing.
        return true;
    }
}
