/* Stand-in for the Dropbox SDK 1.x: see DropboxAPI. */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
