/* Stand-in for the Evernote client's FileData, which evernote-api 1.25.1 lacks: a Data of a file. */
package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileData extends Data {
	public FileData(byte[] bodyHash, File file) throws IOException {
		setBodyHash(bodyHash);
		setBody(Files.readAllBytes(file.toPath()));
		setSize(getBody().length);
	}
}
