/*
 * Stand-in for the Live SDK's LiveAuthListener: hears the end of a sign-in.
 */
package com.microsoft.live;

public interface LiveAuthListener {

	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);
}
