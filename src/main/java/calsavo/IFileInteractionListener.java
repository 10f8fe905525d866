/*
 * Declares the callbacks a file-browsing host supplies: item access by position, conversion
 * between display and real paths, file operations such as delete, rename, create and download,
 * copy or move followed by paste, and UI helpers like runOnUiThread, getContext and startActivity.
 * Many operations return a boolean for the caller to check.
 */
package calsavo;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

public interface IFileInteractionListener {
    public void onDataChanged();

    public void onPick(FileInfo f);

    public boolean onOperation(int id);

    public boolean shouldHideMenu(int menu);

    public boolean onNavigation(String path);

    public FileInfo getItem(int pos);

    public int getItemCount();

    /**
     * Declared as a pair with getDisplayPath, mapping strings in the opposite direction.
     */
    public String getRealPath(String displayPath);

    public String getDisplayPath(String path);

    public boolean onRefreshFileList(String path, FileSortHelper sort);

    public boolean deleteFile(ArrayList<FileInfo> files);

    public boolean move(String path);

    public void clear();

    public boolean rename(FileInfo f, String name);

    public boolean createNewFolder(String name);

    public boolean paste(String path);

    /**
     * One method serves both copy and move, chosen by the isMoving flag.
     */
    public void copyFile(ArrayList<FileInfo> files, boolean isMoving);

    /**
     * Belongs with copyFile, isMoveState and paste, so a caller can check this before offering
     * paste.
     */
    public boolean canPaste();

    public FileIconHelper getFileIconHelper();

    public Collection<FileInfo> getAllFiles();

    public void addSingleFile(FileInfo file);

	public boolean isMoveState();

	public void sortCurrentList(FileSortHelper sort);

	public View getViewById(int id);

	public void downloadFile(FileInfo file);

	public void share(ArrayList<FileInfo> files);

	public void runOnUiThread(Runnable r);

	public Context getContext();

	public void startActivity(Intent intent);

	public void batchDownload(ArrayList<FileInfo> files);
}
