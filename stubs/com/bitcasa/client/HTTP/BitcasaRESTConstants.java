/*
 * Stand-in for the Bitcasa client's BitcasaRESTConstants: the item types and the collision rule the app names.
 */
package com.bitcasa.client.HTTP;

public class BitcasaRESTConstants {

	public enum FileType { BITCASA_TYPE_FILE, BITCASA_TYPE_FOLDER }

	public enum CollisionResolutions { RENAME }
}
