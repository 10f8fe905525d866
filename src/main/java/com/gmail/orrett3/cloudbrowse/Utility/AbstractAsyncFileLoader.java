package com.gmail.orrett3.cloudbrowse.Utility;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.ArrayList;

import calsavo.FileInfo;

/**
 * Loads Files in an AsyncTask, reporting progress to an {@link com.gmail.orrett3.cloudbrowse.Utility.IProgressTracker}.
 */

public abstract class AbstractAsyncFileLoader extends AsyncTask<String,String,ArrayList<FileInfo>> {

    /**
     * These flags choose the progress text. When several are set, newFolder wins over rename, and
     * rename wins over share.
     */
    public boolean share;
    public boolean rename;
    public boolean newFolder;



    /**
     * When this is set at completion, it goes to the listener instead of the result. The tracker
     * is then neither completed nor released.
     */
    protected UserRecoverableAuthIOException recoverable;
    protected OnTaskCompleteListener listener;
    private IProgressTracker mProgressTracker;
    private ArrayList<FileInfo> fileResult;

    public void setProgressTracker(IProgressTracker progressTracker)
    {
        mProgressTracker = progressTracker;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (mProgressTracker != null) {

            //Set the idle text to rename/newFolder so that loading screen appears accordingly
            if (newFolder) {
                mProgressTracker.onProgress("Creating new folder");
            }
            else if (rename) {
                mProgressTracker.onProgress("Renaming file");
            }
            else if (share)
            {
                mProgressTracker.onProgress("Sharing files");
            }
            else{
                mProgressTracker.onProgress("Loading files");
            }
        }
    }

    /**
     * Stores the result and completes progress tracking
     * @param files fileResult from the result of doInBackground()
     */
    @Override
    protected void onPostExecute(ArrayList<FileInfo> files) {

        //If there's a recoverable exception, pass it back to the registered method
        if(recoverable != null){
            listener.recoverableException(recoverable);
        }

        else{
            this.fileResult = files;
            //complete progress tracking and null IProgressTracker
            if (mProgressTracker != null) {
                mProgressTracker.onComplete();
            }

            // Released after completion, and on cancel, so that no later update reaches the
            // tracker.
            mProgressTracker = null;
        }
    }

    @Override
    protected void onCancelled() {
        mProgressTracker = null;
    }

}
