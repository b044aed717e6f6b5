/**
 * Declares the launcher module, which needs Swing and exports its bootstrap package.
 */
module eclipse.client.BootstrapLauncher {
	requires java.desktop;
	requires jdk.security.auth;
	requires java.base;
	
	// launcher entry point
	exports com.obnedor.jre.bootstrap;

}
