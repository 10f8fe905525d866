/*
 * Stand-in for the Bitcasa client's FileMetaData: one item of the stand-in Bitcasa folder.
 */
package com.bitcasa.client.datamodel;

import com.bitcasa.client.HTTP.BitcasaRESTConstants.FileType;

public class FileMetaData {
	public String path;
	public String name;
	public long mtime;
	public long size;
	public FileType type;
	public boolean mirrored;
}
