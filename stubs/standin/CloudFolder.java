/*
 * Stand-in support (not part of the app): the folders that hold the stand-in cloud drives, and the ids made of names.
 * The system property cloudbrowse.cloud names the parent folder; each provider has one folder in it.
 * The stand-in server of this folder and the SDK stand-ins in stubs/ read and write the same folders.
 */
package standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CloudFolder {

	public static final String DROPBOX = "dropbox";
	public static final String BOX = "box";
	public static final String DRIVE = "drive";
	public static final String ONEDRIVE = "onedrive";
	public static final String BITCASA = "bitcasa";

	/** The folder of one provider, made when missing. */
	public static File of(String provider) {
		File dir = new File(System.getProperty("cloudbrowse.cloud", "target/cloud"), provider);
		dir.mkdirs();
		return dir;
	}

	/** A file under a provider's folder by its path relative to that folder ("" or "/" is the folder itself). */
	public static File file(String provider, String relativePath) {
		String rel = relativePath == null ? "" : relativePath;
		while (rel.startsWith("/")) {
			rel = rel.substring(1);
		}
		return rel.isEmpty() ? of(provider) : new File(of(provider), rel);
	}

	/** The path of a file relative to its provider's folder, with "/" separators ("" for the folder itself). */
	public static String relative(String provider, File f) {
		String base = of(provider).getAbsoluteFile().toURI().getPath();
		String path = f.getAbsoluteFile().toURI().getPath();
		String rel = path.startsWith(base) ? path.substring(base.length()) : path;
		return rel.endsWith("/") ? rel.substring(0, rel.length() - 1) : rel;
	}

	/** A path of URL-safe ids (a Bitcasa path): "/" + the hex of each name on the path of f relative to its provider's folder. */
	public static String ids(String provider, File f) {
		StringBuilder sb = new StringBuilder();
		for (String name : relative(provider, f).split("/")) {
			if (!name.isEmpty()) {
				sb.append('/').append(hex(name));
			}
		}
		return sb.toString();
	}

	/** The file that a path of ids names (null or "/" is the provider's folder itself). */
	public static File byIds(String provider, String ids) throws FileNotFoundException {
		StringBuilder rel = new StringBuilder();
		for (String id : (ids == null ? "" : ids).split("/")) {
			if (!id.isEmpty()) {
				rel.append('/').append(unhex(id));
			}
		}
		return file(provider, rel.toString());
	}

	static String hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static String unhex(String id) throws FileNotFoundException {
		if (id == null || !id.matches("([0-9a-f]{2})+")) {
			throw new FileNotFoundException(id);
		}
		byte[] b = new byte[id.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Copies a file, or a folder with all it holds. */
	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File c : from.listFiles()) {
				copy(c, new File(to, c.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
