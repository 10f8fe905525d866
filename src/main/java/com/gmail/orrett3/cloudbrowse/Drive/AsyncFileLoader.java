/*
 * Runs one Drive operation off the UI thread, chosen by the first string argument: no arguments at
 * all loads the root folder, the NEW_FOLDER, RENAME, UPLOAD and SHARE markers pick those
 * operations with their inputs following, and any other first string is taken as a folder ID to
 * list. The work is handed to DriveUtil, inherited flags mark a new-folder, rename or share run,
 * and list results are returned and also kept in fileResult.
 */
package com.gmail.orrett3.cloudbrowse.Drive;

import com.gmail.orrett3.cloudbrowse.Utility.AbstractAsyncFileLoader;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.OnTaskCompleteListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import calsavo.FileInfo;

public class AsyncFileLoader extends AbstractAsyncFileLoader {
    
    private ArrayList<FileInfo> fileResult;
    private DriveUtil util;
    
    public AsyncFileLoader(DriveUtil util, OnTaskCompleteListener listener) {
        this.listener = listener;
        this.util = util;
    }
    
    /**
     * Called after calling the execute() function; responsible for determining
     * the correct folder content to return.
     */
    @Override
    protected ArrayList<FileInfo> doInBackground(String... folderID) {
        // This local shadows the field and stays null for rename, upload or a failed listing.
        ArrayList<FileInfo> fileResult = null;
        
        // Get contents of the root folder
        if (folderID == null) {
            publishProgress(null);
            try {
                this.fileResult = util.getFolderContents("root");
                fileResult = this.fileResult;
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                // The recoverable auth failure is kept in the inherited field rather than
                // rethrown, so null is returned.
                this.recoverable = e;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Create a new folder
        else if (folderID[0].equals(Constants.NEW_FOLDER)) {
            // The flag is set before publishProgress so it is already in place when progress is
            // published.
            this.newFolder = true;
            publishProgress(null);
            // Index 1 is the parent folder ID and index 2 the new name; a failed insert gives an
            // empty list.
            this.fileResult = this.util.newFolder(folderID[1], folderID[2]);
            fileResult = this.fileResult;
        }
        // Rename a folder
        else if (folderID[0].equals(Constants.RENAME)) {
            this.rename = true;
            publishProgress(null);
            // Index 1 is the file ID and index 2 the new title.
            util.rename(folderID[1], folderID[2]);
        }
        // Upload files
        else if (folderID[0].equals(Constants.UPLOAD)) {
            Stack<String> filePaths = new Stack<String>();
            // Indices 1 and 2 are the destination folder and access token; later paths are
            // stacked, so with paths a, b the upload pops b first.
            for (int i = 3; i < folderID.length; i++) {
                filePaths.push(folderID[i]);
            }
            // Uploading continues through callbacks after this returns, so no list is produced.
            util.uploadFiles(folderID[1], folderID[2], filePaths);
        }
        else if (folderID[0].equals(Constants.SHARE)) {
            this.share = true;
            publishProgress(null);
            ArrayList<String> paths = new ArrayList<String>();
            // Every argument after the marker is a path handed to share.
            for (int i = 1; i < folderID.length; i++) {
                paths.add(folderID[i]);
            }
            this.fileResult = util.share(paths);
            fileResult = this.fileResult;
        }
        // Get contents of non-root folder
        else {
            publishProgress(null);
            try {
                fileResult = util.getFolderContents(folderID[0]);
                this.fileResult = fileResult;
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                this.recoverable = e;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileResult;
    }

    
}
