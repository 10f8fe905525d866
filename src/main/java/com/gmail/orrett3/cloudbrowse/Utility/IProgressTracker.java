package com.gmail.orrett3.cloudbrowse.Utility;

/**
 * Used for tracking the progress of loading files from a service
 */
public interface IProgressTracker {

    /**
     * Called while the loading is in progress
     * @param message The message that indicates what is happening
     */
    public void onProgress(String message);

    /**
     * Called when the loading finishes
     */
    public void onComplete();

}
