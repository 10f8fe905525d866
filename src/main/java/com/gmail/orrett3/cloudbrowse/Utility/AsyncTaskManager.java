package com.gmail.orrett3.cloudbrowse.Utility;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Runs an {@link AbstractAsyncFileLoader} behind a progress dialog, acting as its
 * {@link IProgressTracker}, and tells the listener when the loader completes.
 */
public class AsyncTaskManager implements IProgressTracker {

    private final OnTaskCompleteListener mTaskCompleteListener;
    private final ProgressDialog mProgressDialog;
    private AbstractAsyncFileLoader mAsyncTask;

    public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
        mTaskCompleteListener = taskCompleteListener;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
    }

    /**
     * Executes the loader with the given arguments, reporting its progress to this manager
     */
    public void setupTask(AbstractAsyncFileLoader asyncTask, String... params) {
        mAsyncTask = asyncTask;
        mAsyncTask.setProgressTracker(this);
        mAsyncTask.execute(params);
    }

    @Override
    public void onProgress(String message) {
        mProgressDialog.setMessage(message);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onComplete() {
        mProgressDialog.dismiss();
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
    }
}
