// Stand-in for the client launcher that the server hands out in solar-launcher.jar, which is outside
// this project: prints the arguments it was given and the bootstrap properties, then ends the process.
package com.obnedor.client.launcher;

public class Launcher {

	public static void main(String[] args) {
		// Like a client that starts its window on another thread, main returns first, and the output
		// comes from a class of this jar that is loaded only after that.
		Thread caller = Thread.currentThread();
		new Thread(() -> {
			try {
				caller.join();
			} catch (InterruptedException ignored) {
			}
			Output.print(args);
		}).start();
	}

	static class Output {

		static void print(String[] args) {
			for (String arg : args)
				System.out.println("arg: " + arg);
			String[] properties = { com.obnedor.jre.bootstrap.Launcher.BOOTSTRAP_VERSION_PROPERTY,
					com.obnedor.jre.bootstrap.Launcher.BOOTSTRAP_SSL_PROPERTY,
					com.obnedor.jre.bootstrap.Launcher.BOOTSTRAP_CONNECTION_TYPE_PROPERTY,
					com.obnedor.jre.bootstrap.Launcher.BOOTSTRAP_AT_HOME_PROPERTY };
			for (String property : properties)
				System.out.println(property + "=" + System.getProperty(property));
			// The bootstrap's worker pool would keep the process alive.
			System.exit(0);
		}
	}

}
