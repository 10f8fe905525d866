/*
 * Stand-in for the Live SDK's LiveConnectSession: holds the access token that sign-in handed back.
 */
package com.microsoft.live;

public class LiveConnectSession {

	private final String accessToken;

	LiveConnectSession(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
