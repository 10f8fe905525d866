/*
 * Stand-in for the Bitcasa client's BitcasaException.
 */
package com.bitcasa.client.exception;

public class BitcasaException extends Exception {

	public BitcasaException(String message) {
		super(message);
	}
}
