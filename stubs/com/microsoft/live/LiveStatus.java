/*
 * Stand-in for the Live SDK's LiveStatus: the state a sign-in ends in.
 */
package com.microsoft.live;

public enum LiveStatus {
	CONNECTED
}
