package calsavo;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Contract between the file list UI and the object holding its data and operations.
 */
public interface IFileInteractionListener {
    public void onDataChanged();

    public void onPick(FileInfo f);

    public boolean onOperation(int id);

    public boolean shouldHideMenu(int mask);

    public boolean onNavigation(String path);

    /**
     * getItem and getItemCount describe the same list.
     */
    public FileInfo getItem(int pos);

    public int getItemCount();

    public String getRealPath(String fileName);

    public String getDisplayPath(String fileName);

    public boolean onRefreshFileList(String path, FileSortHelper sort);

    public boolean deleteFile(ArrayList<FileInfo> arrayList);

    public boolean move(String path);

    public void clear();

    public boolean rename(FileInfo f, String name);

    public boolean createNewFolder(String name);

    public boolean paste(String path);

    /**
     * One method serves both cases, chosen by the copy flag.
     */
    public void copyFile(ArrayList<FileInfo> arrayList, boolean copy);

    public boolean canPaste();

    public FileIconHelper getFileIconHelper();

    public Collection<FileInfo> getAllFiles();

    public void addSingleFile(FileInfo file);

	public boolean isMoveState();

	public void sortCurrentList(FileSortHelper fileSortHelper);

	public View getViewById(int pathTextviewId);

	public void downloadFile(FileInfo fileInfo);

	public void share(ArrayList<FileInfo> arrayList);

	/**
	 * runOnUiThread, getContext, startActivity and getViewById give callers UI access without
	 * holding an Activity.
	 */
	public void runOnUiThread(Runnable runnable);

	public Context getContext();

	public void startActivity(Intent i);

	public void batchDownload(ArrayList<FileInfo> arraySelected);
}
