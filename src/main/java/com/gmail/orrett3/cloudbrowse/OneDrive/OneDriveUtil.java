package com.gmail.orrett3.cloudbrowse.OneDrive;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.Notification;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

import calsavo.FileInfo;
import calsavo.IntentBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a LiveConnectClient so OneDrive listings and file actions come back as FileInfo objects.
 * Items are always addressed by ID, never by path.
 */
public class OneDriveUtil {

    /**
     * Downloads are written only beneath this folder, and downloadTarget enforces that.
     */
    private final String DOWNLOAD_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";

    private LiveConnectClient oneClient;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Holds the ID of the folder last listed by getFolderContents, not a joined path. It starts
     * empty.
     */
    protected String cumulativePath;


    public OneDriveUtil(LiveConnectClient client, Context context) {
        oneClient = client;
        cumulativePath = "";
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Lists a folder by ID through the "<id>/files" endpoint. An entry that fails to parse is
     * skipped, so the list can be shorter than the server's data array. A failed request gives an
     * empty list, the folder still counting as the one last listed.
     */
    public ArrayList<FileInfo> getFolderContents(String folderID) {
        LiveOperation operation = null;
        JSONArray resultArray = null;
        ArrayList<FileInfo> fileInfos = new ArrayList<>();

        try {
            operation = oneClient.get(folderID + "/files");
        } catch (LiveOperationException e) {
            e.printStackTrace();
            cumulativePath = folderID;
            return fileInfos;
        }
        //get folder listing as JSONObject
        JSONObject result = operation.getResult();

        try {
            //get data sub-array from JSONObject
            resultArray = result.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < resultArray.length(); i++) {
            try {
                //create OneDriveObject at each data sub-array element
                OneDriveObject oneObject = new OneDriveObject((JSONObject) resultArray.get(i));
                //add FileInfo with creation info to arrayList
                fileInfos.add(getFileInfo(oneObject));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //remember the folder that was last listed
        cumulativePath = folderID;
        return fileInfos;
    }

    /**
     * Maps one OneDriveObject to a FileInfo. canRead and canWrite are always true here and are not
     * read from the server.
     */
    public FileInfo getFileInfo(OneDriveObject o) {
        FileInfo file = new FileInfo();
        //set filename to OneDriveObject.getName()
        file.fileName = o.getName();
        //OneDrive identifies files by ID rather than by path, so the ID is stored
        //as the FilePath and all file actions are executed with it
        file.filePath = o.getId();
        file.parentID = o.getParentId();
        file.ModifiedDate = o.getUpdatedTime();
        file.Count = o.getCount();
        file.fileSize = o.getSize();
        file.canRead = true;
        file.canWrite = true;
        file.shareLink = o.getLink();
        // matches() tests the whole string, so the type must be exactly "folder" or "album".
        // Albums are then listed and opened like folders.
        if (o.getType().matches("folder") || o.getType().matches("album")) {
            file.IsDir = true;
        } else {
            file.IsDir = false;
        }
        return file;
    }

    /**
     * Returns a one-element list in the shape the adapter adds, or an empty list if creation
     * failed. copyPaste reads element 0 to get the new folder's ID.
     */
    public ArrayList<FileInfo> newFolder(String parentId, String name) {
        ArrayList<FileInfo> fileInfo = new ArrayList<>();
        JSONObject object = new JSONObject();
        try {
            //set name in JSONObject
            object.putOpt("name", name).putOpt("type", "folder");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            //set JSONObject to new folder and pass parent ID to enact the folder creation
            object = oneClient.post(parentId, object).getResult();
        } catch (LiveOperationException e) {
            e.printStackTrace();
            return fileInfo;
        }

        //create new OneObject with returned JSONObject
        OneDriveObject oneObject = new OneDriveObject(object);
        //add FileInfo based off of completed folder creation
        fileInfo.add(getFileInfo(oneObject));
        //return fileInfo to be added to adapter
        return fileInfo;
    }

    /**
     * Deletes by the ID held in filePath. A failure is only logged, so the caller gets no signal.
     */
    public void delete(FileInfo f) {
        try {
            //delete file with FilePath (ID)
            oneClient.delete(f.filePath);
        } catch (LiveOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a body holding only the name field, so no other property of the item is touched.
     */
    public void rename(String fileId, String rename) {
        JSONObject object = new JSONObject();
        try {
            //set the new name into JSONObject
            object.putOpt("name", rename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            //execute rename with new namedJSONObject
            oneClient.put(fileId, object);
        } catch (LiveOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one item into the folder whose ID is toPath. Only single files go to the client's
     * copy. A directory is rebuilt instead: a folder of the same name is created, then each child
     * is copied into it recursively. That costs one create and one listing per directory level.
     */
    public void copyPaste(FileInfo f, String toPath) {
        try {
            //if FileInfo is a directory
            if (f.IsDir) {
                //create new folder and get FileInfo of new folder in toPath; without it nothing is copied
                ArrayList<FileInfo> made = newFolder(toPath, f.fileName);
                if (made.isEmpty())
                    return;
                FileInfo newFolder = made.get(0);
                ArrayList<FileInfo> moreFiles = getFolderContents(f.filePath);
                //recursively call copy on every file in directory
                for (FileInfo files : moreFiles) {
                    copyPaste(files, newFolder.filePath);
                }
                //else if f is simple file, copy via filePath to toPath
            } else {
                oneClient.copy(f.filePath, toPath);
            }
        } catch (LiveOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both arguments are IDs: the item in filePath and the target folder in toPath.
     */
    public void move(FileInfo f, String toPath) {
        try {
            //move file from source (stored in FilePath) to target (stored in ToPath)
            oneClient.move(f.filePath, toPath);
        } catch (LiveOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one read-only link per item ID. The returned FileInfo objects carry only shareLink.
     * A failed request leaves its item out, so results may not line up by index with paths.
     */
    public ArrayList<FileInfo> share(ArrayList<String> paths) {
        ArrayList<FileInfo> f = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            try {
                FileInfo info = new FileInfo();
                //get sharedLink and return it to activity to send out/share
                info.shareLink = new OneDriveObject(oneClient.get(paths.get(i) + "/shared_read_link").getResult()).getLink();
                f.add(info);
            } catch (LiveOperationException e) {
                e.printStackTrace();
            }
        }
        return f;
    }


    /**
     * Downloads the stacked files one after another, each finished download popping the next.
     * Returns false only when the stack was empty on entry, and otherwise true once a download has
     * started. The completion callback uses that false to detect the end of a batch. With
     * singleFile set, the chain stops after this file, and the file is offered for viewing.
     */
    public boolean downloadFile(final Stack<FileInfo> stack, final Notification noti, final boolean singleFile) {
        final FileInfo f;
        try {
            //try to pop f off of downloadStack
            f = stack.pop();
        } catch (EmptyStackException e) {
            //return false when stack is empty, indicating finished downloading
            return false;
        }
        final File target;
        try {
            target = downloadTarget(f.fileName);
        } catch (IOException e) {
            e.printStackTrace();
            //skip this file and continue with the rest of the stack
            return downloadFile(stack, noti, singleFile);
        }
        String fileID = f.filePath;
        final String url = "https://apis.live.net/v5.0/" + fileID + "/content?access_token=" + oneClient.getSession().getAccessToken() + "&suppress_redirects=true&download=true";
        Future<Response<File>> downloading = Ion.with(context, url)
                .addHeader("X-HTTP-Live-Library", "android/" + Build.VERSION.RELEASE + "_5.0")
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(int downloaded, int total) {
                        // Percentage of bytes received, for example 512 of 2048 gives 25.
                        float progress = (float) downloaded / total * 100;
                        noti.setProgress((int) progress).setInfo((int) progress + "%").showNotification(24);
                    }
                })
                // The write runs asynchronously, and this method returns before the file is on disk.
                .write(target).withResponse();
        //setup callback to be executed after ~download is complete~
        downloading.setCallback(new FutureCallback<Response<File>>() {
            @Override
            public void onCompleted(Exception e, Response<File> response) {
                // An error answer (e.g. 404 for a file deleted since the listing) is written as the
                // file: it is removed, and the download fails
                if (e == null && (e = response.getException()) == null && response.getHeaders().getResponseCode() != 200) {
                    target.delete();
                    e = new IOException(response.getHeaders().getStatusLine());
                }
                if (e != null) {
                    // A failed file is reported and the batch goes on with the next one.
                    Toast.makeText(context, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    if (singleFile || !downloadFile(stack, noti, false))
                        noti.setTitle("Download failed").removeProgress(24);
                    return;
                }
                File result = response.getResult();
                String type = IntentBuilder.getMimeType(result.getAbsolutePath());
                //add file name to inbox style of notification
                noti.addInboxStyleText(f.fileName);
                if (singleFile) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(result), type);
                    //add intent to notification and update notification to reflect Download Completiton
                    noti.setClickIntent(intent).setTitle("Download Complete").removeProgress(24);
                    Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
                    //open file with corresponding app if "Open on Download" is checked in SettingsFragment
                    if (prefs.getBoolean(Constants.DL_PREF, true)) {
                        try {
                            IntentBuilder.viewFile(context, result.getAbsolutePath());
                        } catch (ActivityNotFoundException error) {
                            Toast.makeText(context, "Download an app to open this file", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Starts the next file. False means the stack is drained, so the completion
                    // notice is given once, after the last file.
                    if (!downloadFile(stack, noti, false)) {
                        Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
                        noti.setTitle("Download Complete").removeProgress(24);
                    }
                }
                // Every finished file is registered with the system DownloadManager, in both
                // single and batch mode.
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                //add file to downloadManager System Service
                dm.addCompletedDownload(f.fileName, " ", true, type, target.getAbsolutePath(), f.fileSize, false);
            }

        });
        return true;
    }

    /**
     * Resolves fileName against the canonical download folder and rejects anything outside it,
     * such as "../x". Adding the separator to the prefix keeps a sibling like "Download2" from
     * passing.
     */
    private File downloadTarget(String fileName) throws IOException {
        File base = new File(DOWNLOAD_FOLDER_PATH).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("File name resolves outside the download folder: " + fileName);
        }
        return target;
    }


    /**
     * Uploads the stacked local paths one at a time as multipart POSTs to folder uploadPath.
     * Returns false only when the stack was empty. context must be an UploaderService, which is
     * stopped on the first error or after the last file.
     */
    public boolean uploadFiles(final String uploadPath, final String accessToken, final Stack<String> paths) {
        File mFile;
        //pop path off of stack of files to upload
        try {
            mFile = new File(paths.pop());
        } catch (EmptyStackException e) {
            //return false to indicate no more files to upload
            return false;
        }

        if (mFile.exists()) {
            String url = "https://apis.live.net/v5.0/" + uploadPath + "/files?access_token=" + accessToken;
            Ion.with(context).load("POST", url)
                    .setMultipartFile("file", IntentBuilder.getMimeType(mFile.getPath()), mFile).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    // An error answer (e.g. 401 for an expired token) fails the upload too
                    if (e == null && (e = result.getException()) == null && result.getHeaders().getResponseCode() / 100 != 2) {
                        e = new IOException(result.getHeaders().getStatusLine());
                    }
                    if (e != null) {
                        e.printStackTrace();
                        // The class is compared exactly, so a subclass of TimeoutException gets
                        // the generic message.
                        if (e.getClass().equals(TimeoutException.class)) {
                            Toast.makeText(context, "Upload failed: Upload timed out", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "Upload failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        ((UploaderService) context).setUpdatedNotiInfo("Upload failed", e.getMessage());
                        ((UploaderService) context).stopSelf();
                        //if stack is not empty, recursively call and upload next file in stack
                    } else {
                        if (!uploadFiles(uploadPath, accessToken, paths)) {
                            ((UploaderService) context).stopSelf();
                        }
                    }
                }
            });
        } else if (!uploadFiles(uploadPath, accessToken, paths)) {
            //a path whose file is gone is skipped; the service stops once the stack is empty
            ((UploaderService) context).stopSelf();
        }
        return true;
    }
}
