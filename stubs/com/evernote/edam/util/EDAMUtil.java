/* Stand-in for the Evernote client's EDAMUtil, which evernote-api 1.25.1 lacks. */
package com.evernote.edam.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EDAMUtil {
	/** The MD5 of the stream's bytes. */
	public static byte[] hash(InputStream in) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			md5.update(buf, 0, n);
		}
		return md5.digest();
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
