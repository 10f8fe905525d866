/* Stand-in for the cast companion library's NoConnectionException. */
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
