/*
 * Stand-in for the Bitcasa client's BitcasaClient: file operations on the stand-in Bitcasa folder
 * (standin.CloudFolder). A Bitcasa path is made of URL-safe ids, "/" + the hex of each name on the path
 * relative to that folder (CloudFolder.ids; null for the root), as the app puts paths into URLs unencoded.
 * Sign-in: the authorization URL is itself the redirect carrying authorization_code=, and a code it
 * issued is exchanged for a token.
 */
package com.bitcasa.client;

import com.bitcasa.client.HTTP.BitcasaRESTConstants.CollisionResolutions;
import com.bitcasa.client.HTTP.BitcasaRESTConstants.FileType;
import com.bitcasa.client.datamodel.FileMetaData;
import com.bitcasa.client.exception.BitcasaException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import standin.CloudFolder;

public class BitcasaClient {

	private String accessToken;
	private static final Set<String> issued = new HashSet<String>();

	public BitcasaClient(String clientId, String clientSecret) {
	}

	public String getAuthorizationUrl(String clientId) {
		String code = UUID.randomUUID().toString();
		issued.add(code);
		return "https://developer.api.bitcasa.com/v1/oauth2/authenticate?client_id=" + clientId
				+ "&authorization_code=" + code;
	}

	public void setAuthorizationCode(String code) {
	}

	public String getAccessToken(String clientSecret, String code) throws IOException, BitcasaException {
		if (!issued.contains(code)) {
			throw new BitcasaException("Invalid authorization code");
		}
		return "bitcasa-" + code;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public boolean isLinked() {
		return accessToken != null;
	}

	public ArrayList<FileMetaData> getList(FileMetaData folder, String category, int depth, String latest)
			throws IOException, BitcasaException {
		File[] children = existing(folder).listFiles();
		if (children == null) {
			throw new BitcasaException("Not a folder: " + folder.path);
		}
		Arrays.sort(children);
		ArrayList<FileMetaData> list = new ArrayList<FileMetaData>();
		for (File c : children) {
			list.add(meta(c));
		}
		return list;
	}

	public FileMetaData addFolder(String name, FileMetaData parent) throws IOException, BitcasaException {
		File f = new File(existing(parent), name);
		if (!f.mkdir()) {
			throw new BitcasaException("Cannot create " + name);
		}
		return meta(f);
	}

	public void deleteFile(FileMetaData item) throws IOException, BitcasaException {
		CloudFolder.delete(existing(item));
	}

	public void rename(FileMetaData item, String name, CollisionResolutions exists) throws IOException, BitcasaException {
		File f = existing(item);
		if (!f.renameTo(free(f.getParentFile(), name))) {
			throw new BitcasaException("Cannot rename " + item.path);
		}
	}

	public void copy(FileMetaData item, FileMetaData to, CollisionResolutions exists) throws IOException, BitcasaException {
		File f = existing(item);
		File dir = existing(to);
		if ((dir.getAbsolutePath() + File.separator).startsWith(f.getAbsolutePath() + File.separator)) {
			throw new BitcasaException("Cannot copy " + item.path + " into itself");
		}
		CloudFolder.copy(f, free(dir, f.getName()));
	}

	public void move(FileMetaData item, FileMetaData to, CollisionResolutions exists) throws IOException, BitcasaException {
		File f = existing(item);
		if (!f.renameTo(free(existing(to), f.getName()))) {
			throw new BitcasaException("Cannot move " + item.path);
		}
	}

	private static File existing(FileMetaData item) throws IOException, BitcasaException {
		File f = CloudFolder.byIds(CloudFolder.BITCASA, item == null ? null : item.path);
		if (!f.exists()) {
			throw new BitcasaException("Not found: " + item.path);
		}
		return f;
	}

	/** The name in dir, or "name (n).ext" with the first n that is free. */
	private static File free(File dir, String name) {
		File f = new File(dir, name);
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		for (int n = 1; f.exists(); n++) {
			f = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
		}
		return f;
	}

	private static FileMetaData meta(File f) {
		FileMetaData m = new FileMetaData();
		m.path = CloudFolder.ids(CloudFolder.BITCASA, f);
		m.name = f.getName();
		m.mtime = f.lastModified();
		m.type = f.isDirectory() ? FileType.BITCASA_TYPE_FOLDER : FileType.BITCASA_TYPE_FILE;
		m.size = f.isDirectory() ? 0 : f.length();
		return m;
	}
}
