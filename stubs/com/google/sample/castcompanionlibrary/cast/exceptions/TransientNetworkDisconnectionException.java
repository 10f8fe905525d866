/* Stand-in for the cast companion library's TransientNetworkDisconnectionException. */
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
