/* Stand-in for the cast companion library's CastException. */
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class CastException extends Exception {
}
