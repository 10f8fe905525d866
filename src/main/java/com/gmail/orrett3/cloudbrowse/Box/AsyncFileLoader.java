/*
 * Runs one Box operation on a background thread, chosen by the first string argument. With no
 * arguments it lists folder "0". NEW_FOLDER, RENAME, SHARE and UPLOAD run those commands, and any
 * other first string is listed as a folder ID. The inherited newFolder, rename and share flags are
 * set before publishProgress, so the base class can tell which action ran. The task returns
 * fileResult, which stays null for rename, upload, or a listing that threw.
 */
package com.gmail.orrett3.cloudbrowse.Box;

import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.restclientv2.exceptions.BoxRestException;
import com.gmail.orrett3.cloudbrowse.Utility.AbstractAsyncFileLoader;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.OnTaskCompleteListener;

import java.util.ArrayList;
import java.util.Stack;

import calsavo.FileInfo;

public class AsyncFileLoader extends AbstractAsyncFileLoader {
    private BoxUtil util;
    private ArrayList<FileInfo> fileResult;

    public AsyncFileLoader(BoxUtil util, OnTaskCompleteListener listener){
        this.listener = listener;
        this.util = util;
    }

    @Override
    protected ArrayList<FileInfo> doInBackground(String... strings) {
        // A null or empty argument array lists folder "0". Listing exceptions are only printed and
        // leave fileResult null.
        if(strings==null || strings.length==0) {
            publishProgress(null);
            try {
                fileResult = util.getFolderContents("0");
            } catch (BoxRestException e) {
                e.printStackTrace();
            } catch (AuthFatalFailureException e) {
                e.printStackTrace();
            } catch (BoxServerException e) {
                e.printStackTrace();
            }
        }

        else if(strings[0].equals(Constants.NEW_FOLDER)){
            newFolder = true;
            publishProgress(null);
            // Arguments 1 and 2 are passed on in order.
            fileResult = util.newFolder(strings[1], strings[2]);
        }

        else if(strings[0].equals(Constants.RENAME)){
            rename = true;
            publishProgress(null);
            boolean folder= false;
            // A rename needs four arguments: the command, the path, the new name and a folder
            // marker.
            if(strings[3].equals(Constants.IS_FOLDER)) {
                folder = true;
            }
            util.rename(strings[1], strings[2], folder);

        }

        else if(strings[0].equals(Constants.SHARE)){
            share = true;
            publishProgress(null);
            ArrayList<String> paths = new ArrayList<String>();
            // Every argument after the command is a path to share.
            for(int i =1; i<strings.length; i++){
                paths.add(strings[i]);
            }
            fileResult = util.share(paths);
        }

        else if(strings[0].equals(Constants.UPLOAD)){
            // Upload takes two values at indexes 1 and 2, then file paths from index 3. It
            // publishes no progress, and the last path given is uploaded first.
            Stack<String> filePaths = new Stack<String>();
            for(int i = 3; i<strings.length; i++){
                filePaths.push(strings[i]);
            }
            util.uploadFiles(strings[1], strings[2], filePaths);
        }

        else{
            publishProgress(null);
                try {
                    fileResult = util.getFolderContents(strings[0]);
                } catch (BoxRestException e) {
                    e.printStackTrace();
                } catch (AuthFatalFailureException e) {
                    e.printStackTrace();
                } catch (BoxServerException e) {
                    e.printStackTrace();
                }
            }
        
        return fileResult;
    }
}
