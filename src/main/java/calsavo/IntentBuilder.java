package calsavo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types by file extension, and the intent that opens a device file in a viewer app.
 */
public class IntentBuilder {
	private static final HashMap<String, String> sMimeTypes = new HashMap<String, String>();

	static {
		String[] table = { "txt", "text/plain", "htm", "text/html", "html", "text/html", "xml", "text/xml",
				"csv", "text/csv", "pdf", "application/pdf", "zip", "application/zip",
				"apk", "application/vnd.android.package-archive", "doc", "application/msword",
				"xls", "application/vnd.ms-excel", "ppt", "application/vnd.ms-powerpoint",
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp", "mp3", "audio/mpeg", "wav", "audio/x-wav",
				"ogg", "audio/ogg", "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac",
				"mp4", "video/mp4", "3gp", "video/3gpp", "avi", "video/x-msvideo", "mkv", "video/x-matroska",
				"webm", "video/webm", "mov", "video/quicktime" };
		for (int i = 0; i < table.length; i += 2) {
			sMimeTypes.put(table[i], table[i + 1]);
		}
	}

	/**
	 * Takes a name or a path. An unknown or missing extension gives the any-type wildcard, never null.
	 */
	public static String getMimeType(String name) {
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String type = dot < 0 ? null : sMimeTypes.get(name.substring(dot + 1).toLowerCase(Locale.US));
		return type == null ? "*/*" : type;
	}

	public static void viewFile(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), getMimeType(path));
		context.startActivity(intent);
	}
}
