/* Stand-in for the cast companion library's VideoCastConsumerImpl: the callbacks a consumer overrides. */
package com.google.sample.castcompanionlibrary.cast.callbacks;

public class VideoCastConsumerImpl {

	public void onConnected() {
	}

	public void onDisconnected() {
	}

	public void onApplicationStatusChanged(String appStatus) {
	}
}
