/* Stand-in for the Dropbox SDK 1.x: see DropboxAPI. */
package com.dropbox.client2.session;

public interface Session {
	enum AccessType { DROPBOX, APP_FOLDER }

	AccessTokenPair getAccessTokenPair();
}
