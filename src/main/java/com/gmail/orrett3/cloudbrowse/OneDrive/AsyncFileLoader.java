/*
 * Runs one OneDrive operation on a background thread and returns the resulting file list. The
 * first argument picks the operation: list a folder, create a folder, rename, upload or share. The
 * flags newFolder, rename and share are inherited fields, so the base class can tell which
 * operation ran. Rename and upload return null.
 */
package com.gmail.orrett3.cloudbrowse.OneDrive;

import com.gmail.orrett3.cloudbrowse.Utility.AbstractAsyncFileLoader;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.OnTaskCompleteListener;

import java.util.ArrayList;
import java.util.Stack;

import calsavo.FileInfo;

public class AsyncFileLoader extends AbstractAsyncFileLoader {

    private OneDriveUtil util;
    /**
     * Holds the same list that is returned, kept as a field.
     */
    private ArrayList<FileInfo> fileResult;

    public AsyncFileLoader(OneDriveUtil util, OnTaskCompleteListener listener) {
        super();
        this.listener = listener;
        this.util = util;
    }

    @Override
    protected ArrayList<FileInfo> doInBackground(String... strings) {

        ArrayList<FileInfo> list = null;

        // A null or empty argument array means no command, so the root folder "me/skydrive" is listed.
        if (strings == null || strings.length == 0) {
            publishProgress(null);
            fileResult = util.getFolderContents("me/skydrive");
            list = fileResult;
        }
        else if (strings[0].equals(Constants.NEW_FOLDER)) {

            // Set before publishProgress, so the flag is already true when progress is published.
            newFolder = true;
            publishProgress(null);
            // A NEW_FOLDER call needs at least three arguments, or indexing throws.
            fileResult = util.newFolder(strings[1], strings[2]);
            list = fileResult;
        }
        else if (strings[0].equals(Constants.RENAME)) {

            rename = true;
            publishProgress(null);
            util.rename(strings[1], strings[2]);

        }else if (strings[0].equals(Constants.UPLOAD)) {

            // Unlike the other branches, upload publishes no progress and leaves list null.
            Stack<String> filePaths = new Stack<>();

            // strings[3..] are the local paths of the files to upload
            for (int i = 3; i < strings.length; i++)
                filePaths.push(strings[i]);

            util.uploadFiles(strings[1], strings[2], filePaths);
        }
        else if (strings[0].equals(Constants.SHARE)) {

            share = true;
            publishProgress(null);
            ArrayList<String> paths = new ArrayList<>();
            // Every argument after the command is a path, e.g. {SHARE, a, b} shares a and b.
            for (int i = 1; i < strings.length; i++)
                paths.add(strings[i]);

            list = util.share(paths);
            fileResult = list;
        }
        else {
            publishProgress(null);
            // Any other first argument is listed as a folder, like the root case above.
            fileResult = util.getFolderContents(strings[0]);
            list = fileResult;
        }

        return list;
    }
}
