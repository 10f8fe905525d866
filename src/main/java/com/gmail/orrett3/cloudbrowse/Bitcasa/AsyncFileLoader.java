/*
 * Runs one cloud-storage operation through BitcasaUtil in the background, picked by the first
 * argument: list a folder, create a folder, rename an item, or upload files. Only listing and
 * folder creation return a file list. Rename and upload return null.
 */
package com.gmail.orrett3.cloudbrowse.Bitcasa;

import com.gmail.orrett3.cloudbrowse.Utility.AbstractAsyncFileLoader;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.OnTaskCompleteListener;

import java.util.ArrayList;
import java.util.Stack;

import calsavo.FileInfo;

public class AsyncFileLoader extends AbstractAsyncFileLoader {
	
	private ArrayList<FileInfo> fileResult;
	
	private BitcasaUtil util;
	
	public AsyncFileLoader(BitcasaUtil util, OnTaskCompleteListener listener) {
		this.listener = listener;
		this.util = util;
	}
	
	@Override
	protected ArrayList<FileInfo> doInBackground(String... strings) {
		// Stays null on the rename and upload branches, so callers get no list for those.
		ArrayList<FileInfo> result = null;
		// With no arguments, the root folder is listed by passing a null path.
		if (strings == null || strings.length == 0) {
			publishProgress(null);
			fileResult = util.getFolderContents(null);
			result = fileResult;
		} else if (strings[0].equals(Constants.NEW_FOLDER))	{
			newFolder = true;
			publishProgress(null);
			fileResult = util.newFolder(strings[1], strings[2]);
			result = fileResult;
		} else if (strings[0].equals(Constants.RENAME)) {
			rename = true;
			publishProgress(null);
			boolean isFolder = false;
			// Only an exact IS_FOLDER value in strings[3] marks a folder. Any other value renames
			// the item as a file.
			if (strings[3].equals(Constants.IS_FOLDER)) {
				isFolder = true;
			}
			util.rename(strings[1], strings[2], isFolder);
		} else if (strings[0].equals(Constants.UPLOAD)) {
			Stack<String> filePaths = new Stack<String>();
			// Every argument from index 3 on is a file path. Pushing them in order leaves the last
			// path on top of the stack.
			for (int i = 3; i < strings.length; i++) {
				filePaths.push(strings[i]);
			}
			util.uploadFiles(strings[1], strings[2], filePaths);
		} else	{
			// Any unrecognised first argument is taken as the path of the folder to list.
			publishProgress(null);
			fileResult = util.getFolderContents(strings[0]);
			result = fileResult;
		}
		
		return result;
	}
}
