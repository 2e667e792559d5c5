package com.valvolia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

// The FTP client FileGrabber uses: Commons Net's FTPClient with the few calls it makes on top.
public class JakartaFtpWrapper extends FTPClient {

	// True only when the server greets positively and the login succeeds; otherwise nothing stays open, even when login throws.
	public boolean connectAndLogin(String server, String user, String password) throws IOException {
		connect(server);
		boolean loggedIn = false;
		try {
			loggedIn = FTPReply.isPositiveCompletion(getReplyCode()) && login(user, password);
		} finally {
			if (!loggedIn) {
				disconnect();
			}
		}
		return loggedIn;
	}

	public void setPassiveMode(boolean passive) {
		if (passive) {
			enterLocalPassiveMode();
		} else {
			enterLocalActiveMode();
		}
	}

	public boolean ascii() throws IOException {
		return setFileType(FTP.ASCII_FILE_TYPE);
	}

	public boolean binary() throws IOException {
		return setFileType(FTP.BINARY_FILE_TYPE);
	}

	public Vector<String> listFileNames() throws IOException {
		return names(FTPFile::isFile);
	}

	// "." and ".." are left out, so recursing never loops or removes a folder it must not.
	public Vector<String> listSubdirNames() throws IOException {
		return names(file -> file.isDirectory() && !file.getName().equals(".") && !file.getName().equals(".."));
	}

	private Vector<String> names(FTPFileFilter filter) throws IOException {
		Vector<String> names = new Vector<String>();
		for (FTPFile file : listFiles(null, filter)) {
			names.add(file.getName());
		}
		return names;
	}

	public String vectorToString(Vector<String> items, String separator) {
		return String.join(separator, items);
	}

	// Throws when the server does not deliver the file, so the caller never deletes it; no partial local file is left.
	public void downloadFile(String serverFile, String localFile) throws IOException {
		FileOutputStream out = new FileOutputStream(localFile);
		try (out) {
			if (!retrieveFile(serverFile, out)) {
				throw new IOException("Unable to download " + serverFile + ": " + getReplyString());
			}
		} catch (IOException e) {
			new File(localFile).delete();
			throw e;
		}
	}
}
