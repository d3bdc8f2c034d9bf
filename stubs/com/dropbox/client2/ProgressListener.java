/* Stand-in for the Dropbox SDK 1.x: see DropboxAPI. */
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
