/*
 * Keeps a clipboard of entries for a later copy or move, and runs create, rename, paste, move and
 * recursive delete on java.io files. Create and rename run on the caller's thread and return their
 * own result. Transfer and delete copy their input, run on an AsyncTask background thread and
 * return true at once; afterwards they call the listener's onFileChanged with the folder touched,
 * then onFinish. copy has to come before paste or endMove, and endMove also needs moving set to
 * true. A transfer empties the clipboard before its work starts, so a second paste finds nothing
 * and returns false.
 */
package calsavo;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File operations on the device storage. Copy, move and delete run off the UI thread and then
 * report to the listener. Nothing is overwritten, and a folder never goes into itself.
 */
public class FileOperationHelper {
	public interface IOperationProgressListener {
		public void onFinish();

		public void onFileChanged(String path);
	}

	private final IOperationProgressListener mListener;
	/**
	 * The clipboard: copy replaces its contents, and clear and every started transfer empty it.
	 */
	private final ArrayList<FileInfo> mCurFileNameList = new ArrayList<FileInfo>();
	private boolean mMoving;

	public FileOperationHelper(IOperationProgressListener listener) {
		mListener = listener;
	}

	public boolean createFolder(String path, String name) {
		return new File(path, name).mkdir();
	}

	public boolean rename(FileInfo f, String name) {
		File file = new File(f.filePath);
		File dest = new File(file.getParentFile(), name);
		// Checking exists first keeps renameTo from replacing an entry that already has the new
		// name; a clash returns false and nothing changes.
		return !dest.exists() && file.renameTo(dest);
	}

	/**
	 * Holds the files for a later paste, or for endMove when moving is true.
	 */
	public void copy(ArrayList<FileInfo> files, boolean moving) {
		mCurFileNameList.clear();
		mCurFileNameList.addAll(files);
		mMoving = moving;
	}

	public boolean canPaste() {
		return !mCurFileNameList.isEmpty();
	}

	public boolean isMoveState() {
		return mMoving;
	}

	public void clear() {
		mCurFileNameList.clear();
		mMoving = false;
	}

	public boolean paste(String path) {
		return transfer(path, false);
	}

	public boolean endMove(String path) {
		if (!mMoving) {
			return false;
		}
		return transfer(path, true);
	}

	public boolean delete(ArrayList<FileInfo> files) {
		final ArrayList<FileInfo> list = new ArrayList<FileInfo>(files);
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				for (FileInfo f : list) {
					deleteFile(new File(f.filePath));
				}
				finish(new File(list.get(0).filePath).getParent());
			}
		});
		return true;
	}

	private boolean transfer(final String path, final boolean move) {
		if (mCurFileNameList.isEmpty()) {
			return false;
		}
		// The snapshot lets clear run right away, so the background loop reads only its own list
		// and not the clipboard that later copy calls refill.
		final ArrayList<FileInfo> list = new ArrayList<FileInfo>(mCurFileNameList);
		clear();
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				for (FileInfo f : list) {
					File src = new File(f.filePath);
					File dest = new File(path, src.getName());
					// Skips names already in the target and targets inside the source itself. For
					// source /a/b, target /a/b/c gives /a/b/c/, which starts with /a/b/, so it is
					// skipped; target /a/bc gives /a/bc/, which does not, so it is kept.
					if (dest.exists() || (path + "/").startsWith(f.filePath + "/")) {
						continue;
					}
					try {
						if (move) {
							src.renameTo(dest);
						} else {
							copyFile(src, dest);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				finish(path);
			}
		});
		return true;
	}

	private void finish(String path) {
		mListener.onFileChanged(path);
		mListener.onFinish();
	}

	private static void copyFile(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdir();
			for (File child : src.listFiles()) {
				copyFile(child, new File(dest, child.getName()));
			}
			return;
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Children are removed first because File.delete only removes a folder once it is empty.
	 */
	private static void deleteFile(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
