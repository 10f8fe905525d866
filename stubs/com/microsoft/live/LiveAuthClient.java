/*
 * Stand-in for the Live SDK's LiveAuthClient: sign-in asks nobody and hands back a connected
 * session with a fresh token.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class LiveAuthClient {

	public LiveAuthClient(Context context, String clientId) {
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(UUID.randomUUID().toString()), null);
	}
}
