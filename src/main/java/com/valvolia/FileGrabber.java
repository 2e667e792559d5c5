/*
 * Polls an FTP server without end, downloading each file of a remote directory, and optionally of
 * its subdirectories, into a local directory and deleting the remote copy afterwards. main parses
 * the positional arguments into static fields once, then repeats runOnce and sleeps. Each runOnce
 * opens a new connection into the shared m_FTP field and calls getAndDeleteAllFilesInDirectory,
 * which walks directories depth-first by changing the server's working directory. Every method
 * reads these static fields, so processArgs must run before anything else.
 */
package com.valvolia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Vector;

public class FileGrabber {

	//These will be the params passed to main
	private static String m_Server;
	private static String m_User;
	private static String m_Password;
	private static String m_LocalDir;
	private static String m_RemoteDir;
	private static boolean m_PassiveMode;
	private static String m_Mode;
	private static JakartaFtpWrapper m_FTP;
	private static boolean m_Recurse;
	private static boolean m_Prepend;
	private static boolean m_AddMillis;
	private static long m_SleepTime;
	/**
	 * Entries are matched against the extension including its dot, so the argument ".tmp,.part"
	 * blacklists "x.tmp" and "y.part".
	 */
	private static ArrayList<String> m_BlackList = new ArrayList<String>();
	
	/**
	 * Puts a space before each argument, so ["a","b"] gives " a b"; it is used only in the error
	 * text.
	 */
	private static String writeOut(String[] args) {
		
		String allItems = "";
		for (int i = 0; i < args.length; i++) {
			allItems = allItems + " " + args[i];
			
		}
		return allItems;
	}
	/**
	 * m_LocalDir is used as a filename prefix, so the "x" is appended and the parent taken:
	 * "/data/in/" gives "/data/in", and "/data/in/pre_" also gives "/data/in". A remote name with
	 * "../", or a symlink leading out of that directory, makes the canonical target fall outside
	 * the base and yields false.
	 */
	private static boolean staysInLocalDir(String localPath) throws IOException {
		File baseDir = new File(m_LocalDir + "x").getAbsoluteFile().getParentFile();
		Path base = baseDir.getCanonicalFile().toPath();
		Path path = new File(localPath).toPath();
		if (Files.isSymbolicLink(path)) {
			// A link that points nowhere yet is not resolved by getCanonicalFile, so follow it here.
			path = path.resolveSibling(Files.readSymbolicLink(path));
		}
		Path target = path.toFile().getCanonicalFile().toPath();
		// A target equal to the base itself, as "." would give, is rejected too.
		return target.startsWith(base) && !target.equals(base);
	}
	private static void processArgs(String[] args) throws Exception {
		
		// The twelfth argument, the blacklist, is optional.
		if (args.length < 11) {
			System.out.println("Not enough args passed to main. Expected server, user, password, local dir, remote dir, " +
							   "passive mode (true or false), mode (binary/ascii), recurse (true/false), " +
							   "prepend sub dir to local filename (true/false), prepend current time to local filename (true/false)," + 
							   " sleep between polls in millis, file type blacklist. Got " + writeOut(args));
			throw new Exception("Not enough args passed to main. Expected server, user, password, " +
								"local dir, remote dir, passive mode (true or false), mode (binary/ascii), " +
								"recurse (true/false), prepend sub dir to local filename (true/false), " + 
								"prepend current time to local filename (true/false), sleep between polls in millis, file type blacklist. Got " + writeOut(args));
		}
		
		m_Server = args[0];
		m_User = args[1];
		m_Password = args[2];
		m_LocalDir = args[3] ;
		m_RemoteDir = args[4];
		m_PassiveMode = Boolean.parseBoolean(args[5]);
		m_Mode = args[6];
		m_Recurse = Boolean.parseBoolean(args[7]);
		m_Prepend = Boolean.parseBoolean(args[8]);
		m_AddMillis = Boolean.parseBoolean(args[9]);
		m_SleepTime = Long.parseLong(args[10]);
		if (args.length > 11) {
		  String[] blackListedTypes = args[11].split(",");
		  for (int i = 0; i < blackListedTypes.length; i++) {
		    m_BlackList.add(blackListedTypes[i]);
		  }
		}
		System.out.println("server: " + m_Server);
		System.out.println("user: " + m_User);
		System.out.println("password: ********");
		System.out.println("local dir: " + m_LocalDir);
		System.out.println("remote dir: " + m_RemoteDir);
		System.out.println("passive mode: " + m_PassiveMode);
		System.out.println("mode: " + m_Mode);
		System.out.println("recurse: " + m_Recurse);
		System.out.println("prepend: " + m_Prepend);
		System.out.println("add millis: " + m_AddMillis);
		System.out.println("sleep time: " + m_SleepTime);
		System.out.println("blacklisted items (" + m_BlackList.size() + "): " + m_BlackList.toString());
	}
	
	static void getAndDeleteAllFilesInDirectory(String dir, boolean recurse) throws Exception {
		
	    // dir is "" on the first call and "/sub/deeper" when recursing. If the change fails, that
	    // directory's files stay on the server.
	    if (!m_FTP.changeWorkingDirectory(m_RemoteDir + dir)) {
			System.out.println("Unable to change to directory: " + m_RemoteDir + dir);
			return;
	    }
		System.out.println("Current Directory: " + m_FTP.printWorkingDirectory());
		m_FTP.setPassiveMode(m_PassiveMode);
		String prefix = "";
		// With prepending off, prefix stays "" and files land directly under m_LocalDir.
		if (m_Prepend) {		
		  // dir is a remote path joined with "/", so "/a/b" becomes "_a_b", then "a_b_" after the
		  // leading "_" is moved to the end.
		  prefix = dir.replace("/", "_");
		  if (prefix.startsWith("_")) {
		    if (prefix.length() < 1) {
		      prefix = "";
		    } else {
		      prefix = prefix.substring(1) + "_";
		    }
		  }
		}
		
		// The time is read once per directory, so all files downloaded from one directory share
		// the same stamp.
		if (m_AddMillis) {	
			if (prefix.equalsIgnoreCase("")) {
				prefix = System.currentTimeMillis() + "_";
			} else {
			  prefix = prefix + System.currentTimeMillis() + "_";
			}
			
		}
		
		Vector<String> files = m_FTP.listFileNames();
		Vector<String> dirs = m_FTP.listSubdirNames();
		System.out.println("Files in this directory:\n" + m_FTP.vectorToString(files, "\n"));
		System.out.println("Subdirectories in this directory:\n" + m_FTP.vectorToString(dirs,"\n"));
		if (m_Mode.equalsIgnoreCase("ASCII")) {		
		  m_FTP.ascii();
		} else {
		  m_FTP.binary();
		}
		for (String fileName : files) {
		  // lastIndexOf takes only the last suffix: "a.tar.gz" gives ".gz", and "README" gives "".
		  int dotIndex = fileName.lastIndexOf(".");
		  String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
		  if (m_BlackList.contains(extension)) {
		    System.out.println("Skipping blacklisted type " + extension + " for file: " + fileName);
		    continue;
		  } else if (!staysInLocalDir(m_LocalDir + prefix + fileName)) {
		    System.out.println("Skipping file outside local dir: " + fileName);
		    continue;
		  } else {
		  System.out.println("Downloading: " + fileName + " to " + m_LocalDir + prefix + fileName);
		  // The delete follows only a download that returned. If it throws, the exception reaches
		  // runOnce, the pass ends, and the remaining files wait for the next poll.
		  m_FTP.downloadFile(fileName, m_LocalDir + prefix + fileName);
		  System.out.println("Deleting: " + fileName); 
		  m_FTP.dele(fileName);
		  }
		  
		}
		if (recurse) {
		  for (String dirName : dirs) {
		    // The recursive call leaves the working directory inside the child, so it is set back
		    // to the parent before the child is removed by its relative name.
		    getAndDeleteAllFilesInDirectory(dir + "/" + dirName, true);
		    //after recursing, delete the directory if possible before
		    //coming back and recursing the sibling directories
		    
		    //delete the directory
		    m_FTP.changeWorkingDirectory(m_RemoteDir + dir);
		    System.out.println("Deleting Directory: " + m_RemoteDir + dir + "/" + dirName + "/");
		    // The result is not checked; a child still holding skipped files is not empty and
		    // stays until a later poll.
		    m_FTP.removeDirectory(dirName);
		  }
		}
		return;
		
	}
	
	
	
	private static void runOnce() {
		
		try {
			
			// A new wrapper is made for each poll, so no connection state carries over between
			// passes.
			m_FTP = new JakartaFtpWrapper();
			if (m_FTP.connectAndLogin(m_Server, m_User, m_Password)) {
				System.out.println("Connected to " + m_Server);
				
				try {
					// If this change fails, m_RemoteDir keeps its given value and the inner call
					// reports the failure.
					if (m_FTP.changeWorkingDirectory(m_RemoteDir)) {
						// Subdirectories are entered as m_RemoteDir + dir, so a relative remote dir is made absolute.
						m_RemoteDir = m_FTP.printWorkingDirectory();
					}
					getAndDeleteAllFilesInDirectory("", m_Recurse);
					
				} catch (Exception ftpe) {
					ftpe.printStackTrace();
				} finally {
					// The nested finally runs disconnect even when logout throws.
					try {
						m_FTP.logout();
					} finally {
						m_FTP.disconnect();
					}
				}
				
			} else {
				System.out.println("Unable to connect to " + m_Server);
			}
			System.out.println("Finished");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	public static void main(String[] args) throws Exception {
		
		processArgs(args);
		// runOnce catches its own exceptions, so a failed poll does not end the loop; only an
		// error in processArgs stops main before polling starts.
		while(true) {
		  runOnce();
		  System.out.println("Sleeping for " + m_SleepTime + " millis.");
		  Thread.sleep(m_SleepTime);
		}
		
	}
}
