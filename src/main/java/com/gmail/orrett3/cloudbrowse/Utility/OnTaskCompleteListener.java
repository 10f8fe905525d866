package com.gmail.orrett3.cloudbrowse.Utility;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

/**
 * Interface to assist with onComplete call (used with ProgressDialog)
 */
public interface OnTaskCompleteListener {

    /**
     * When the task ends, onTaskComplete() cleans up
     * @param loader The loader that finished
     */
    public void onTaskComplete(AbstractAsyncFileLoader loader);

    /**
     * Recoverable exception that must be handled. This should be a UserRecoverableAuthIOException for most cases.
     * @param recoverable Recoverable exception
     */
    public void recoverableException(UserRecoverableAuthIOException recoverable);

}
