/* Stand-in for the Dropbox SDK 1.x: see DropboxAPI. */
package com.dropbox.client2.session;

public class TokenPair {
	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
