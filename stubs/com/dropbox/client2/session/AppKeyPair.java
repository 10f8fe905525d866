/*
 * Stand-in for the Dropbox core SDK's AppKeyPair: the app key and secret, which the stand-in needs for nothing.
 */
package com.dropbox.client2.session;

public class AppKeyPair {

	public AppKeyPair(String key, String secret) {
	}
}
