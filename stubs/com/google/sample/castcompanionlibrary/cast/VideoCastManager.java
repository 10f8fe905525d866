/*
 * Stand-in for the cast companion library's VideoCastManager: the one manager of the stand-in cast
 * device. loadMedia keeps what it was sent while the device is connected.
 */
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager extends BaseCastManager {

	private static VideoCastManager sInstance;

	private final Set<MiniController> mMiniControllers = new CopyOnWriteArraySet<MiniController>();
	private MediaInfo mMedia;
	private boolean mStopOnDisconnect;

	/**
	 * applicationId, targetActivity and dataNamespace are ignored here, while the real library
	 * uses the application ID to choose the receiver app.
	 */
	public static synchronized VideoCastManager initialize(Context context, String applicationId,
			Class<?> targetActivity, String dataNamespace) {
		if (sInstance == null) {
			sInstance = new VideoCastManager();
		}
		sInstance.setContext(context);
		return sInstance;
	}

	public static synchronized VideoCastManager getInstance() throws CastException {
		if (sInstance == null) {
			throw new CastException();
		}
		return sInstance;
	}

	public void setStopOnDisconnect(boolean stopOnDisconnect) {
		mStopOnDisconnect = stopOnDisconnect;
	}

	public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
		mConsumers.add(consumer);
	}

	public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
		mConsumers.remove(consumer);
	}

	public void addMiniController(MiniController miniController) {
		mMiniControllers.add(miniController);
	}

	public void removeMiniController(MiniController miniController) {
		mMiniControllers.remove(miniController);
	}

	/**
	 * autoPlay and position are ignored and the media is only stored, while the real call sends it
	 * to the receiver to play from that position.
	 */
	public void loadMedia(MediaInfo media, boolean autoPlay, int position)
			throws TransientNetworkDisconnectionException, NoConnectionException {
		if (!isConnected()) {
			throw new NoConnectionException();
		}
		mMedia = media;
	}

	/** The media last sent in this connection (kept past a disconnect only without stop-on-disconnect), or null. */
	public MediaInfo getRemoteMediaInformation() {
		return mMedia;
	}

	@Override
	protected void setConnected(boolean connected) {
		if (connected || mStopOnDisconnect) {
			mMedia = null;
		}
		super.setConnected(connected);
	}
}
