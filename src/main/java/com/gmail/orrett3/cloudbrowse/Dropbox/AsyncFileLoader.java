package com.gmail.orrett3.cloudbrowse.Dropbox;

import com.gmail.orrett3.cloudbrowse.Utility.AbstractAsyncFileLoader;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.OnTaskCompleteListener;

import java.util.ArrayList;
import java.util.Stack;

import calsavo.FileInfo;

/**
 * Task that runs in background when user interacts with application.
 */

public class AsyncFileLoader extends AbstractAsyncFileLoader{

	private ArrayList<FileInfo> fileResult;
	private DBUtil util;
	
	/**
	 * Default Constructor
	 * @param util Utility to use when retrieving folder contents
	 * @param listener - Web-Service specific implementation
	 */
	public AsyncFileLoader(DBUtil util, OnTaskCompleteListener listener){
		this.listener = listener;
		this.util = util;
	}

	/**
	 * Retrieve a folder's contents or perform a specific function
	 * @param strings If null, retrieve the top level directory of the account.  Otherwise, perform the specific function based on the first element in the String[].  If no 
	 * function was passed to this method, then retrieve the folder with the path stored in String[0]
	 * @return ArrayList of Files
	 */
	@Override
	protected ArrayList<FileInfo> doInBackground(String... strings) {
		ArrayList<FileInfo> list = null;
		// Null or empty input means the account root "/". NEW_FOLDER and RENAME also read
		// elements 1 and 2.
		if(strings == null || strings.length == 0){ // initialize the directory you start in (i.e. the base folder)
			publishProgress((String[])null);
			fileResult = util.getFolderContents("/");
			list = fileResult;
		}else if(strings[0].equals(Constants.NEW_FOLDER)){ // create new folder
			// The flag is set before publishing progress so it is already visible when the
			// progress update runs.
			newFolder = true;
			publishProgress((String[])null);
			fileResult = util.newFolder(strings[1], strings[2]);
			list = fileResult;
		}else if(strings[0].equals(Constants.RENAME)){ // rename file/folder
			rename = true;
			publishProgress((String[])null);
			// Rename produces no listing, so this branch returns null.
			util.rename(strings[1], strings[2]);
		}else if(strings[0].equals(Constants.UPLOAD)){ // upload file
			// Element 1 is the upload folder, element 2 the access token, and the rest are local
			// file paths. Pushing onto a stack means they upload last-given first.
			Stack<String> paths = new Stack<String>();
			for(int i = 3; i < strings.length; i++){
				paths.push(strings[i]);
			}
			// No progress is published here and the result stays null.
			util.uploadFiles(strings[1], strings[2], paths);
		}else if(strings[0].equals(Constants.SHARE)){ // share file/folder
			share = true;
			publishProgress((String[])null);
			ArrayList<String> shares = new ArrayList<String>();
			// Every element after the command is a path to share.
			for(int i = 1; i < strings.length; i++){
				shares.add(strings[i]);
			}
			fileResult = util.share(shares);
			list = fileResult;
		}else{ // retrieve the contents of the folder the user has navigated to
			publishProgress((String[])null);
			fileResult = util.getFolderContents(strings[0]);
			list = fileResult;
		}
		return list;
	}
	

}
