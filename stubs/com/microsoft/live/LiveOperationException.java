/*
 * Stand-in for the Live SDK's LiveOperationException: a failed call of the stand-in LiveConnectClient.
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {

	public LiveOperationException(String message) {
		super(message);
	}
}
