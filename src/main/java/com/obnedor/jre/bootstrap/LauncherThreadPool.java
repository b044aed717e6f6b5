package com.obnedor.jre.bootstrap;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Static holder for one fixed pool of eight threads. Tasks beyond eight queue until a worker is
 * free.
 */
public class LauncherThreadPool {
	
	final static int MAX_WORKERS = 8;

	// Shared worker pool for the launcher utilities.
	private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_WORKERS);
	
	public static void submitWork(Runnable r) {
		if (executor==null) {
			executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_WORKERS);
		}
		executor.submit(r);
	}

	// Shuts the pool down; the next submitWork call creates a fresh one.
	public static void stop() {
		executor.shutdown();
		executor = null;
	}

}
