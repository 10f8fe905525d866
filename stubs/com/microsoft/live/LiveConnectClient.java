/*
 * Stand-in for the Live SDK's LiveConnectClient: answers the Live JSON shapes (data[], id, name, type,
 * parent_id, updated_time, count, size, link) from the stand-in OneDrive folder and does the file
 * operations there. An id is the path relative to that folder; the folder itself is "me/skydrive".
 */
package com.microsoft.live;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.CloudFolder;

public class LiveConnectClient {

	private static final String ROOT = "me/skydrive";
	private final LiveConnectSession session;

	public LiveConnectClient(LiveConnectSession session) {
		this.session = session;
	}

	public LiveConnectSession getSession() {
		return session;
	}

	/** "<id>/files" lists a folder, "<id>/shared_read_link" gives a link, anything else is the item itself. */
	public LiveOperation get(String path) throws LiveOperationException {
		try {
			if (path.endsWith("/files")) {
				File[] children = existing(path.substring(0, path.length() - "/files".length())).listFiles();
				if (children == null)
					throw new LiveOperationException("Not a folder: " + path);
				JSONArray data = new JSONArray();
				for (File f : children)
					data.put(item(f));
				return new LiveOperation(new JSONObject().put("data", data));
			}
			if (path.endsWith("/shared_read_link")) {
				File f = existing(path.substring(0, path.length() - "/shared_read_link".length()));
				// Here the link is built from the id, while the real service answers with a
				// sharing link that it makes itself.
				return new LiveOperation(new JSONObject().put("link", link(id(f))));
			}
			return new LiveOperation(item(existing(path)));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	/** Makes the folder named in body inside the folder path. */
	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		File made = new File(existing(path), body.optString("name"));
		if (!made.mkdir())
			throw new LiveOperationException("Cannot create " + made.getName());
		return new LiveOperation(item(made));
	}

	/** Renames the item to the name in body. */
	public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
		File f = existing(path);
		// Only the name field of body is used here, while the real service also applies other
		// writable fields such as description.
		return new LiveOperation(item(relocate(f, new File(f.getParentFile(), body.optString("name")))));
	}

	public LiveOperation delete(String path) throws LiveOperationException {
		CloudFolder.delete(existing(path));
		return new LiveOperation(new JSONObject());
	}

	public LiveOperation copy(String path, String destination) throws LiveOperationException {
		File f = existing(path);
		File to = new File(existing(destination), f.getName());
		try {
			Files.copy(f.toPath(), to.toPath());
		} catch (IOException e) {
			throw new LiveOperationException(e.toString());
		}
		return new LiveOperation(item(to));
	}

	public LiveOperation move(String path, String destination) throws LiveOperationException {
		File f = existing(path);
		return new LiveOperation(item(relocate(f, new File(existing(destination), f.getName()))));
	}

	private static File relocate(File from, File to) throws LiveOperationException {
		if (to.exists() || !from.renameTo(to))
			throw new LiveOperationException("Cannot move " + from.getName() + " to " + to.getName());
		return to;
	}

	private static File existing(String id) throws LiveOperationException {
		File f = ROOT.equals(id) ? CloudFolder.of(CloudFolder.ONEDRIVE) : CloudFolder.file(CloudFolder.ONEDRIVE, id);
		if (!f.exists())
			throw new LiveOperationException("Not found: " + id);
		return f;
	}

	private static String id(File f) {
		String rel = CloudFolder.relative(CloudFolder.ONEDRIVE, f);
		return rel.isEmpty() ? ROOT : rel;
	}

	private static String link(String id) {
		return "https://apis.live.net/v5.0/" + id + "/content";
	}

	private static JSONObject item(File f) throws LiveOperationException {
		String id = id(f);
		String[] children = f.list();
		try {
			return new JSONObject().put("id", id).put("name", f.getName())
					.put("type", f.isDirectory() ? "folder" : "file")
					.put("parent_id", ROOT.equals(id) ? null : id(f.getParentFile()))
					.put("updated_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(f.lastModified())))
					.put("count", children == null ? 0 : children.length)
					.put("size", f.isDirectory() ? 0 : f.length())
					.put("link", link(id));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}
}
