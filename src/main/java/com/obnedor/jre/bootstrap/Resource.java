/*
 * Keeps a local copy of a remote file that must match an expected MD5 hash, and fetches it in the
 * background. The constructor queues doWork on the shared launcher pool. doWork accepts an
 * existing file whose hash matches; otherwise it downloads the file, and if the copy is still
 * wrong it downloads once more with a cache-busting query before marking it bad. Downloads from
 * all instances run one at a time under a shared lock. Callers poll getDownloadProgress while the
 * work runs, and call isOk to block until it finishes and get the outcome.
 */
package com.obnedor.jre.bootstrap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

public class Resource {

	public static enum State {
		FILE_GOOD, FILE_BAD
	};

	/**
	 * Static, so only one instance downloads at a time across the whole launcher.
	 */
	final private static Object DOWNLOAD_LOCK = new Object();

	private File localFile;
	private String remotePath;

	private String hashValue;
	/**
	 * Counted down once when doWork ends, on every path, so isOk never waits forever.
	 */
	private CountDownLatch workLatch = new CountDownLatch(1);

	/**
	 * Stays null until the hash matches or both fetches fail; null and FILE_BAD both make isOk
	 * return false.
	 */
	private State state = null;

	/**
	 * Starts at Long.MAX_VALUE so progress reads 0 before any Content-Length is known.
	 */
	private long completeFileSize = Long.MAX_VALUE;
	private long currentFileSize = 0;

	public Resource(File localFile, String remotePath, String hashValue) {
		this.localFile = localFile;
		this.remotePath = remotePath;
		if (hashValue.isEmpty()) {
			Logger.warn("Empty hashcode for " + localFile.getName(), null);
		} else {
			// Pads to 32 digits to match getLocalHashCode, which loses leading zeros through
			// BigInteger. An empty hash is left empty and only warned about.
			while (hashValue.length() < 32)
				hashValue = "0" + hashValue;
		}
		this.hashValue = hashValue;
		// The worker starts from the constructor, so a pool thread may already be using the object
		// when the constructor returns.
		this.startWorker();
	}

	private void startWorker() {
		Runnable doRun = new Runnable() {
			@Override
			public void run() {
				doWork();
			}
		};
		LauncherThreadPool.submitWork(doRun);
	}

	private void doWork() {
		try {
			if (isLocalFileGood()) {
				Logger.debug("Pre-existing file is good: " + localFile, null);
				return;
			}

			// At this point, either we don't have a cached file or it is corrupt.
			// Either way, we need to re-fetch.
			Logger.debug("Fetching file..." + localFile, null);
			fetchFile(false);

			// check hash again
			if (isLocalFileGood())
				return;

			// this time, bypass any cached copy of the (probably) bad file
			Logger.warn("Fetched copy bad, retrying." + localFile, null);
			fetchFile(true);

			// check hash again
			if (isLocalFileGood())
				return;

			Logger.warn("Re-fetched copy still bad." + localFile, null);
			state = State.FILE_BAD;
		} finally {
			workLatch.countDown();
		}

	}


	private void fetchFile(boolean mustNotCache) {
		fetchFromServer(mustNotCache);
	}

	private void fetchFromServer(boolean mustNotCache) {
		synchronized (DOWNLOAD_LOCK) {
			long startTimestamp = System.currentTimeMillis();
			try {
				URL remoteFile;
				try {
					File localPath = localFile.getParentFile();
					if (!localPath.exists()) {
						Logger.debug("Creating folder " + localPath, null);
						try {
							Files.createDirectories(localPath.toPath());
						} catch (IOException err) {
							Logger.fatal(new IOException("Unable to create folder " + localPath, err));
						}
						if (!localPath.exists())
							Logger.fatal(new Error("Failed to create folder, no error generated: " + localPath, null));
					}
					String cacheBurster = "";
					if (mustNotCache) {
						// Appending the current milliseconds as a query makes the URL unique, so
						// intermediate caches can't return the earlier copy.
						cacheBurster = "?" + System.currentTimeMillis();
						Logger.debug("Using cacheburster with " + remotePath, null);
					}
					remoteFile = new URL(remotePath + cacheBurster);
				} catch (MalformedURLException err) {
					throw new Error("Unrecoverable error downloading file " + remotePath, err);
				}
				// Open it
				HttpURLConnection httpConnection = (HttpURLConnection) remoteFile.openConnection();
				// getContentLength is -1 when the server sends no length, which triggers the size
				// warnings below and keeps progress at 0.
				completeFileSize = httpConnection.getContentLength();
				// Use input buffered and output buffered to facilitate the transfer.
				try (BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream(), 128 * 1024);
						BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(localFile), 16384);) {
					// ...and transfer
					final int MAX_BYTES = 16384;
					byte[] data = new byte[MAX_BYTES];
					currentFileSize = 0;
					int bytesRead = 0;
					while ((bytesRead = in.read(data, 0, MAX_BYTES)) >= 0) {
						currentFileSize += bytesRead;
						bout.write(data, 0, bytesRead);
					}
					bout.close();
					in.close();
				}
				// Size mismatches are only logged; the hash check after this call decides whether
				// the copy is kept.
				if (currentFileSize != completeFileSize) {
					Logger.warn("Probable download fault for " + localFile + " - expected " + completeFileSize + " bytes, got " + currentFileSize + " bytes.", null);
				}
				if (localFile.length() != completeFileSize) {
					Logger.warn("Probable download fault for " + localFile + " - file on disk: " + localFile.length() + " bytes, downloaded " + currentFileSize + " bytes.", null);
				}
			} catch (Throwable err) {
				Logger.warn("Unable to download " + remotePath, err);
			} finally {
				long now = System.currentTimeMillis();
				long delta = now - startTimestamp;
				Logger.warn("Spent " + delta + " ms downloading " + remotePath, null);
			}
		}
	}


	/**
	 * A match is cached in state, so later calls skip rehashing.
	 */
	private boolean isLocalFileGood() {
		if (state == State.FILE_GOOD)
			return true;

		try {
			// check to see if the cached one exists at all
			if (!localFile.exists()) {
				currentFileSize = 0;
				Logger.debug("Local resource not found: " + localFile + " - need to fetch.", null);
				return false;
			}

			// if it does, check the hash
			String localHashCode = getLocalHashCode();
			if (localHashCode.equals(hashValue)) {
				// it's good
				state = State.FILE_GOOD;
				Logger.debug("Resource OK: " + localFile, null);
				return true;
			}

			// At this point it exists, but disagrees with the server side file.  We'll warn, and then delete.
			currentFileSize = 0;
			Logger.warn("Resource Invalid: " + localFile, null);
			Logger.warn("HashCode mismatch: " + localHashCode + " != " + hashValue, null);

			// this ensures that a bad copy will never again be used
			if (!localFile.delete()) {
				Logger.fatal(new IOException("Unable to delete file, is it open in another program?\nFile: " + localFile));
			}
			Logger.warn("Invalid Resource deleted: " + localFile, null);
			return false;
		} catch (Throwable err) {
			Logger.fatal(new Error("Error evaluating local resource file " + localFile, err));
			// Logger.fatal exits the process, so this throw only satisfies the compiler's need for
			// a return or throw.
			throw new IllegalStateException("Fatal error wasn't fatal.  ?!?");
		}
	}

	// computes the MD5 hash of the local file as a zero-padded 32 digit hex string,
	// or an empty string if the file doesn't exist.
	public String getLocalHashCode() {
		
		if (!localFile.exists())
			return "";

		if (!localFile.isFile()) {
			throw new IllegalStateException("Local resource file is not a file.");
		}
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			InputStream in = new DigestInputStream(new FileInputStream(localFile), digester);
			int bufSize = 16 * 1024;
			byte[] buffer = new byte[bufSize];
			int numRead = 0;
			while (numRead >= 0) {
				numRead = in.read(buffer);
			}
			in.close();
			byte[] hash = digester.digest();
			BigInteger asNumber = new BigInteger(1, hash);
			// A digest starting with a zero byte gives BigInteger 30 or fewer hex digits, and the
			// loop restores the leading zeros to make 32.
			String hashCode = asNumber.toString(16).toLowerCase();
			while (hashCode.length() < 32)
				hashCode = "0" + hashCode;
			return hashCode;
		} catch (Throwable err) {
			throw new Error("Failed to get hashcode for " + localFile, err);
		}
	}

	public File getLocalFile() {
		return this.localFile;
	}
	
	public boolean isOk() {
		// if we aren't done yet, hang around until we are.
		while (workLatch.getCount() > 0) {
			try {
				workLatch.await();
			} catch (InterruptedException ignored) {
			}
		}
		return (state == Resource.State.FILE_GOOD);
	}
	
	public int getDownloadProgress() {
		if (state==State.FILE_GOOD)
			return 100;
		else if (completeFileSize <= 0)
			return 0;
		else
			return (int)(100 * currentFileSize / completeFileSize);
	}

}
