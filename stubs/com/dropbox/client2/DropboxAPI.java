/*
 * Stand-in for the Dropbox SDK 1.x, which no registry serves: it keeps the files in a local
 * folder, named by the system property dropbox.root (default: a dropbox folder in java.io.tmpdir).
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public Account accountInfo() throws DropboxException {
		checkLinked();
		Account account = new Account();
		// The display name is the access token key here, not the account holder's name as Dropbox
		// returns.
		account.displayName = session.getAccessTokenPair().key;
		return account;
	}

	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		checkLinked();
		File file = file(path);
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			long done = 0;
			int n;
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
				done += n;
				if (listener != null) {
					listener.onProgress(done, length);
				}
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		// Only path is set and parentRev is ignored, while Dropbox's Entry also carries the size,
		// revision and more.
		Entry entry = new Entry();
		entry.path = path;
		return entry;
	}

	public DropboxLink share(String path) throws DropboxException {
		checkLinked();
		File file = file(path);
		if (!file.isFile()) {
			throw new DropboxException("not found: " + path);
		}
		DropboxLink link = new DropboxLink();
		link.url = file.toURI().toString();
		return link;
	}

	private void checkLinked() throws DropboxUnlinkedException {
		if (!AndroidAuthSession.issued(session.getAccessTokenPair())) {
			throw new DropboxUnlinkedException();
		}
	}

	private static File file(String path) {
		return new File(System.getProperty("dropbox.root", new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()), path);
	}

	public static class Entry {
		public String path;

		public String fileName() {
			return new File(path).getName();
		}
	}

	public static class DropboxLink {
		public String url;
	}

	public static class Account {
		public String displayName;
	}
}
