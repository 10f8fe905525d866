/* Stand-in for Play services' cast MediaInfo: what is sent to the cast device. */
package com.google.android.gms.cast;

public class MediaInfo {

	public static final int STREAM_TYPE_BUFFERED = 1;

	private final String mContentId;
	private int mStreamType;
	private MediaMetadata mMetadata;
	private String mContentType;

	MediaInfo(String contentId) {
		mContentId = contentId;
	}

	public String getContentId() {
		return mContentId;
	}

	public String getContentType() {
		return mContentType;
	}

	public MediaMetadata getMetadata() {
		return mMetadata;
	}

	public static class Builder {

		private final MediaInfo mInfo;

		/**
		 * A null or empty content ID is accepted here, while the real builder rejects it with
		 * IllegalArgumentException.
		 */
		public Builder(String contentId) {
			mInfo = new MediaInfo(contentId);
		}

		public Builder setStreamType(int streamType) {
			mInfo.mStreamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			mInfo.mMetadata = metadata;
			return this;
		}

		public Builder setContentType(String contentType) {
			mInfo.mContentType = contentType;
			return this;
		}

		public MediaInfo build() {
			return mInfo;
		}
	}
}
