/*
 * Appends timestamped messages, with optional stack traces, to a single log file under the
 * all-users profile directory, creating that directory and widening its permissions the first
 * time. warn always writes, debug writes only when the level is DEBUG, and verbose mode also
 * echoes each entry to standard error. Any failure to create or write the log shows an error
 * dialog and exits the process, and fatal does the same after logging its cause.
 */
package com.obnedor.jre.bootstrap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Logger {

	final static String LOG_FILE = "Launcher.log";
	final static int LOG_SIZE_CAP = 5 * 1024 * 1024; // 5MB

	public enum Level {
		DEBUG, WARN
	};

	private static Level level = Level.WARN;
	private static boolean verbose = false;

	public static void setLevel(Level level) {
		Logger.level = level;
	}

	public static void setVerbose(boolean verbose) {
		Logger.verbose = verbose;
	}

	public static void debug(String text, Throwable err) {
		if (level != Level.DEBUG)
			return;
		logIt(text, err);
	}

	public static void warn(String text, Throwable err) {
		logIt(text, err);
	}

	/**
	 * Never returns: it logs the throwable's message and trace, shows a dialog, then exits with
	 * status 99.
	 */
	public static void fatal(Throwable err) {
		String text = err.getMessage();
		logIt(text, err);
		// In verbose mode logIt has already echoed the entry to standard error, so it is printed
		// here only otherwise.
		if (!verbose) {
			System.err.println(text);
			if (err != null)
				err.printStackTrace();
		}
		System.err.println("Aborting Solar Launch...");
		try {
			// The native look and feel makes the dialog match the platform; a failure to set it is
			// only logged.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable error) {
			warn("LAF Fault", error);
		}
		JOptionPane.showMessageDialog(null, "A failure occurred while starting Solar.\n" + err.getMessage() + "\n\nFull details can be found in the log.",
				"Solar Bootstrap Error", JOptionPane.ERROR_MESSAGE);
		System.exit(99);
	}

	private static void logIt(String text, Throwable err) {

		File handle = null;
		PrintWriter writer = null;
		try {
			if (verbose) {
				System.err.println(text);
				if (err != null)
					err.printStackTrace();
			}
			// The handle is resolved on every call, so a log over the cap is deleted just before
			// this entry is appended.
			handle = getLogHandle();
			// The class lock stops entries from concurrent threads from interleaving in the file.
			synchronized (Logger.class) {
				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				FileWriter nestedWriter = new FileWriter(handle, true);
				writer = new PrintWriter(nestedWriter);
				String fullText = timeFormat.format(new Date());
				fullText += " - " + text + String.format("%n");
				writer.append(fullText);
				if (err != null)
					err.printStackTrace(writer);
				writer.flush();
			}
		} catch (Throwable newFault) {
			if (err != null)
				newFault.addSuppressed(err);
			new Error("Error logging error", newFault).printStackTrace();
			System.err.println("Aborting...");
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Throwable error) {
				new Error("LAF Fault", error).printStackTrace();
			}
			JOptionPane.showMessageDialog(null, "The Solar Launcher was unable to write to the log file:\n" + handle + "\n" + "There may be a permissions problem with the file.\n",
					"Solar Bootstrap Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0xFD);
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	private static File getLogHandle() {
		Map<String, String> env = System.getenv();
		String slash = File.separator;
		String logPath = env.get("ALLUSERSPROFILE") + slash + "Epicor" + slash + "SolarEclipse" + slash + LOG_FILE;

		File targetFile = new File(logPath);
		File parent = targetFile.getParentFile();
		// Permissions are adjusted only when this call creates the directory; an existing
		// directory is left as it is. A creation failure exits with status 254.
		if (!parent.exists()) {
			try {
				Files.createDirectories(parent.toPath());
				setPermissions(parent);
			} catch (IOException err) {
				new IllegalStateException("Couldn't create log dir: " + parent, err).printStackTrace();
				System.err.println("Aborting...");
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Throwable error) {
					new Error("LAF Fault", error).printStackTrace();
				}
				JOptionPane.showMessageDialog(null, "The Solar Launcher was unable to create the log file:\n" + logPath + "\n" + "There may be a permissions problem.\n",
						"Solar Bootstrap Error", JOptionPane.ERROR_MESSAGE);
				System.exit(0xFE);
			}
		}

		// There is no rotation: a file over 5 MB is deleted, so the next append starts a new one.
		if (targetFile.exists() && targetFile.length() > LOG_SIZE_CAP)
			targetFile.delete();
			
		return targetFile;
	}
	
	/**
	 * Runs icacls on the new directory to grant a group write and modify rights that files and
	 * subfolders inherit. It returns false, after a warning, when the tool is missing or the path
	 * can't be resolved.
	 */
	private static boolean setPermissions(File path) {
		try {
			String systemRoot = System.getenv("SystemRoot");
			String icacls = systemRoot + "\\System32\\icacls.exe";
			if (new File(icacls).exists()) {
				ArrayList<String> args = new ArrayList<String>();
				args.add(icacls);
				args.add(path.getCanonicalPath());
				args.add("/T");
				args.add("/grant");
				args.add("*S-1-5-32-545:(OI)(CI)(W,M)");
				return invokeIcaclsCommand(args.toArray(new String[0]), path);
			} else {
				warn("icacls.exe not found.", null);
				return false;
			}
		} catch (IOException err) {
			warn("Fault encountered while trying to invoke icacls", err);
			return false;
		}
	}

	private static boolean invokeIcaclsCommand(String[] command, File path) {
		// Output and error go to the platform null device. Stdin is closed and the method returns
		// without waiting, so true only means the process started.
		ProcessBuilder builder = new ProcessBuilder(command).directory(path);
		File nullFile = new File(System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null");
		builder.redirectOutput(nullFile);
		builder.redirectError(nullFile);
		try {
			Process p = builder.start();
			p.getOutputStream().close();
			return true;
		} catch (IOException err) {
			warn("Failed fixing permissions to " + path, err);
			return false;
		}
	}

}
