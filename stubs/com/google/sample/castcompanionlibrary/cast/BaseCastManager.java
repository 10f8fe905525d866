/*
 * Stand-in for the cast companion library's BaseCastManager: one stand-in cast device. The route
 * menu item connects it and, clicked again, disconnects it; every added consumer hears of it.
 */
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaseCastManager {

	public static final int FEATURE_NOTIFICATION = 1;
	public static final int FEATURE_LOCKSCREEN = 2;
	public static final int FEATURE_DEBUGGING = 4;

	protected Context mContext;
	protected final Set<VideoCastConsumerImpl> mConsumers = new CopyOnWriteArraySet<VideoCastConsumerImpl>();
	private boolean mConnected;
	private int mFeatures;
	private int mUiCounter;

	/** The stand-in needs no Play services app. */
	public static boolean checkGooglePlayServices(Activity activity) {
		return true;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void enableFeatures(int features) {
		mFeatures = features;
	}

	/** The stand-in device keeps no session across launches, so there is nothing to reconnect. */
	public void reconnectSessionIfPossible(Context context, boolean showDialog) {
	}

	public void incrementUiCounter() {
		mUiCounter++;
	}

	public void decrementUiCounter() {
		mUiCounter--;
	}

	public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
		MenuItem item = menu.findItem(menuResourceId);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				setConnected(!mConnected);
				return true;
			}
		});
		return item;
	}

	protected void setConnected(boolean connected) {
		mConnected = connected;
		for (VideoCastConsumerImpl consumer : mConsumers) {
			if (connected) {
				consumer.onConnected();
			} else {
				consumer.onDisconnected();
			}
		}
	}

	public boolean isConnected() {
		return mConnected;
	}
}
