/*
 * Stand-in for the Dropbox core SDK's AndroidAuthSession: sign-in opens the stand-in AuthActivity,
 * whose token finishAuthentication takes.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

	private String token;

	/**
	 * The key pair and access type are dropped here, while the real session keeps them and signs
	 * its requests with them.
	 */
	public AndroidAuthSession(AppKeyPair keys, Session.AccessType type) {
	}

	public void startOAuth2Authentication(Context context) {
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	public boolean authenticationSuccessful() {
		return AuthActivity.result != null;
	}

	public void finishAuthentication() {
		if (AuthActivity.result == null) {
			throw new IllegalStateException("Not signed in");
		}
		token = AuthActivity.result;
		AuthActivity.result = null;
	}

	public void setOAuth2AccessToken(String token) {
		this.token = token;
	}

	public String getOAuth2AccessToken() {
		return token;
	}
}
