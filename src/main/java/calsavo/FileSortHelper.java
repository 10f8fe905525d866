package calsavo;

import java.util.Comparator;

/**
 * Sort order of a file list. Folders always come before files; ties fall back to the name.
 */
public class FileSortHelper {
	public enum SortMethod {
		name, size, date, type
	}

	private SortMethod mSort = SortMethod.name;

	public void setSortMethod(SortMethod sort) {
		mSort = sort;
	}

	/**
	 * Name and type ascend ignoring case, size ascends, date puts the newest first.
	 */
	public Comparator<FileInfo> getComparator() {
		return new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo a, FileInfo b) {
				if (a.IsDir != b.IsDir) {
					return a.IsDir ? -1 : 1;
				}
				int result = 0;
				switch (mSort) {
				case size:
					result = compareLong(a.fileSize, b.fileSize);
					break;
				case date:
					result = compareLong(b.ModifiedDate, a.ModifiedDate);
					break;
				case type:
					result = extension(a.fileName).compareToIgnoreCase(extension(b.fileName));
					break;
				default:
					break;
				}
				return result != 0 ? result : a.fileName.compareToIgnoreCase(b.fileName);
			}
		};
	}

	private static int compareLong(long x, long y) {
		return x < y ? -1 : (x == y ? 0 : 1);
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
