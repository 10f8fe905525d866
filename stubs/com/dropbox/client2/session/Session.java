/*
 * Stand-in for the Dropbox core SDK's Session: only the access type the app names.
 */
package com.dropbox.client2.session;

public interface Session {

	enum AccessType { DROPBOX }
}
