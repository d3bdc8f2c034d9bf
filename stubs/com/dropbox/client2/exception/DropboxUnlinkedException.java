/* Stand-in for the Dropbox SDK 1.x: see DropboxAPI. Thrown for a token pair it did not issue. */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("unlinked");
	}
}
