/*
 * Stand-in for the Dropbox core SDK's DropboxAPI: file operations on the stand-in Dropbox folder
 * (standin.CloudFolder), a Dropbox path being "/" + the path relative to that folder.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.CloudFolder;

public class DropboxAPI<SESS_T extends Session> {

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * hash and rev are ignored here, so this always reads the item as it is now; the real call
	 * throws a 304 DropboxServerException when hash still matches the folder, and answers for the
	 * given revision when rev is set.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = existing(path);
		Entry e = entry(f);
		if (list && f.isDirectory()) {
			File[] children = f.listFiles();
			if (children.length > fileLimit) {
				throw new DropboxException("406: more than " + fileLimit + " entries");
			}
			Arrays.sort(children);
			e.contents = new ArrayList<Entry>();
			for (File c : children) {
				e.contents.add(entry(c));
			}
		}
		return e;
	}

	public Entry createFolder(String path) throws DropboxException {
		File f = CloudFolder.file(CloudFolder.DROPBOX, path);
		if (!f.mkdir()) {
			throw new DropboxException("Cannot create " + path);
		}
		return entry(f);
	}

	public void delete(String path) throws DropboxException {
		CloudFolder.delete(existing(path));
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		File from = existing(fromPath);
		File to = CloudFolder.file(CloudFolder.DROPBOX, toPath);
		if (to.exists() || !from.renameTo(to)) {
			throw new DropboxException("Cannot move " + fromPath + " to " + toPath);
		}
		return entry(to);
	}

	public Entry copy(String fromPath, String toPath) throws DropboxException {
		File from = existing(fromPath);
		File to = CloudFolder.file(CloudFolder.DROPBOX, toPath);
		if (to.exists() || to.getAbsolutePath().startsWith(from.getAbsolutePath() + File.separator)) {
			throw new DropboxException("Cannot copy " + fromPath + " to " + toPath);
		}
		try {
			CloudFolder.copy(from, to);
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
		return entry(to);
	}

	public DropboxLink share(String path) throws DropboxException {
		// Here the link is built from the item's own path, while the real call asks the Dropbox
		// server, which answers with a short link of its own.
		return new DropboxLink("https://www.dropbox.com/s" + entry(existing(path)).path.replace(" ", "%20"));
	}

	private static File existing(String path) throws DropboxException {
		File f = CloudFolder.file(CloudFolder.DROPBOX, path);
		if (!f.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		return f;
	}

	private static Entry entry(File f) {
		Entry e = new Entry();
		e.path = "/" + CloudFolder.relative(CloudFolder.DROPBOX, f);
		e.isDir = f.isDirectory();
		long bytes = e.isDir ? 0 : f.length();
		if (bytes < 1024) {
			e.size = bytes + " bytes";
		} else if (bytes < 1024 * 1024) {
			e.size = String.format(Locale.US, "%.1f KB", bytes / 1024f);
		} else if (bytes < 1024 * 1024 * 1024) {
			e.size = String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024));
		} else {
			e.size = String.format(Locale.US, "%.1f GB", bytes / (1024f * 1024 * 1024));
		}
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		e.modified = df.format(new Date(f.lastModified()));
		e.rev = Long.toHexString(f.lastModified());
		return e;
	}

	/** One file or folder; contents is set for a folder listed with its children. */
	public static class Entry {
		public List<Entry> contents;
		public String size;
		public boolean isDir;
		public String clientMtime;
		public String modified;
		public String path;
		public String rev;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		public String parentPath() {
			int slash = path.lastIndexOf('/');
			return slash <= 0 ? "/" : path.substring(0, slash);
		}
	}

	public static class DropboxLink {
		public final String url;

		DropboxLink(String url) {
			this.url = url;
		}
	}
}
