/* Stand-in for Play services' cast MediaMetadata: typed key/value pairs and images. */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {

	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final int MEDIA_TYPE_MUSIC_TRACK = 2;
	public static final int MEDIA_TYPE_PHOTO = 3;

	public static final String KEY_TITLE = "title";
	public static final String KEY_SUBTITLE = "subtitle";
	public static final String KEY_STUDIO = "studio";
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_ALBUM_TITLE = "albumTitle";
	public static final String KEY_ALBUM_ARTIST = "albumArtist";
	public static final String KEY_TRACK_NUMBER = "trackNumber";

	private final int mMediaType;
	private final Map<String, Object> mValues = new HashMap<String, Object>();
	private final List<WebImage> mImages = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType) {
		mMediaType = mediaType;
	}

	public int getMediaType() {
		return mMediaType;
	}

	public void putString(String key, String value) {
		mValues.put(key, value);
	}

	/**
	 * A key stored through putInt makes this cast throw ClassCastException, while the real class
	 * checks the key's type and throws IllegalArgumentException.
	 */
	public String getString(String key) {
		return (String) mValues.get(key);
	}

	public void putInt(String key, int value) {
		mValues.put(key, value);
	}

	public void addImage(WebImage image) {
		mImages.add(image);
	}

	public List<WebImage> getImages() {
		return mImages;
	}
}
