/*
 * Wraps one FTPClient that keeps its connection open between calls. ftpConnect must succeed before
 * any download; it logs in, then switches to passive mode and binary transfers. lastFile remembers
 * the name downloaded last, so each call to ftpDownloadFilesInOrder moves one file further through
 * the sorted listing.
 */
package com.tt.radio;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

// The FTP connection that brings the pop-up images, one file of a folder after another.
public class MyFTPClient {
	private static final String TAG = "MyFTPClient";
	private final FTPClient ftp = new FTPClient();
	private String lastFile;

	public boolean ftpConnect(String host, String username, String password, int port) {
		try {
			ftp.connect(host, port);
			if (ftp.login(username, password)) {
				ftp.enterLocalPassiveMode();
				// Binary type keeps the image bytes unaltered; its result becomes the connect
				// result.
				return ftp.setFileType(FTP.BINARY_FILE_TYPE);
			}
			// A refused login closes the connection again and returns false.
			ftp.disconnect();
		} catch (IOException e) {
			Log.d(TAG, "connect: " + e);
		}
		return false;
	}

	public void ftpDisconnect() {
		try {
			ftp.disconnect();
		} catch (IOException e) {
			Log.d(TAG, "disconnect: " + e);
		}
	}

	public String ftpGetCurrentWorkingDirectory() {
		try {
			return ftp.printWorkingDirectory();
		} catch (IOException e) {
			return null;
		}
	}

	// Downloads the file of dir that follows the last one downloaded, in name order, to dest.
	public boolean ftpDownloadFilesInOrder(String dir, String dest) {
		try {
			String[] names = ftp.listNames(dir);
			if (names == null || names.length == 0) {
				return false;
			}
			Arrays.sort(names);
			// Picks the first name after lastFile; when no name is later, next stays at the first
			// one, so with a, b and c the downloads go a, b, c, a.
			String next = names[0];
			for (String name : names) {
				if (lastFile != null && name.compareTo(lastFile) > 0) {
					next = name;
					break;
				}
			}
			File file = new File(dest);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			boolean done = ftp.retrieveFile(dir + next, out);
			out.close();
			// lastFile advances only when the transfer succeeded, so a failed file is tried again
			// on the next call.
			if (done) {
				lastFile = next;
			}
			return done;
		} catch (IOException e) {
			Log.d(TAG, "download: " + e);
			return false;
		}
	}
}
