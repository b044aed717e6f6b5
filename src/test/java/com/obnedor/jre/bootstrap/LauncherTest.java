/*
 * Runs the bootstrap launcher end to end, each time in a separate headless JVM, against a stub
 * HTTP or HTTPS server, and checks the client's printed lines, the launcher log and the download
 * cache. One stub server serves a shared temporary folder on a free port; it is started before all
 * tests and killed after them. Tests that need HTTPS, a legacy layout or a missing jar start their
 * own server in try-with-resources. Each test gets its own home folder, set as ALLUSERSPROFILE, so
 * logs and caches never mix between tests.
 */
package com.obnedor.jre.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher as its users do, in its own headless JVM, against the stand-in server of
 * stubs/, and checks what they would see: the stand-in client's output, the log, the cache.
 */
class LauncherTest {

	/**
	 * The child JVMs use the same Java installation as the tests, so they share its version and
	 * default trust store.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	static final String LAUNCHER = "com.obnedor.jre.bootstrap.Launcher";
	/**
	 * The build must set this property; the cache path and the expected version line both use it,
	 * and a missing value would make both read "null".
	 */
	static final String VERSION = System.getProperty("project.version");

	/**
	 * Static, so there is one folder for the whole class; the shared server serves its "served"
	 * subfolder.
	 */
	@TempDir
	static Path shared;
	static Server server;

	record Server(Process process, String port) implements AutoCloseable {
		// Starts a stand-in server on port 0 and reads the port it prints.
		static Server start(String... command) throws IOException {
			Process process = new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
			// Only the first line is read, and the port is taken as its last space-separated word:
			// "Listening on localhost port 51234" gives "51234". readLine blocks until that line
			// arrives, so start returns only once the server is listening; null means the process
			// ended without printing.
			String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			assertNotNull(line, "the stand-in server did not start");
			return new Server(process, line.substring(line.lastIndexOf(' ') + 1));
		}

		@Override
		public void close() {
			// Forcible, since the server never ends on its own.
			process.destroyForcibly();
		}
	}

	record Run(String out, String err, String log) {
	}

	@BeforeAll
	static void serve() throws IOException {
		// Port "0" lets the system pick a free port, which start reads back.
		server = Server.start("stubs/serve", shared.resolve("served").toString(), "0");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Runs a main class headless with ALLUSERSPROFILE at home, until it ends or until the text shows
	 * in its output or log (a failed launch can stay alive), then ends it.
	 */
	static Run run(Path home, String until, String... command) throws Exception {
		// Runs from target/classes, so the main classes must be compiled before the tests run.
		List<String> line = new ArrayList<>(List.of(JAVA, "-Djava.awt.headless=true", "-cp", "target/classes"));
		line.addAll(List.of(command));
		// Output goes to files rather than pipes, so polling can read it while the child runs and
		// a full pipe can never block the child.
		File out = home.resolve("stdout").toFile(), err = home.resolve("stderr").toFile();
		ProcessBuilder builder = new ProcessBuilder(line).redirectOutput(out).redirectError(err);
		builder.environment().put("ALLUSERSPROFILE", home.toString());
		// ProgramFiles is moved under home so the 9.0 handover in startsFromAConfigFile finds its
		// script at home/pf.
		builder.environment().put("ProgramFiles", home.resolve("pf").toString());
		Process process = builder.start();
		Path log = home.resolve("Epicor/SolarEclipse/Launcher.log");
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
		Run run;
		// The loop stops at the first of three events: the process ends, 60 seconds pass, or
		// until, when not null, appears in stdout, stderr and log taken together.
		do {
			// Returns early if the process ends; otherwise it serves as a 100 ms pause between
			// polls.
			process.waitFor(100, TimeUnit.MILLISECONDS);
			run = new Run(read(out.toPath()), read(err.toPath()), read(log));
		} while (process.isAlive() && System.nanoTime() < deadline
				&& (until == null || !(run.out + run.err + run.log).contains(until)));
		// Waiting for the killed process makes the final read see the files in their last state.
		process.destroyForcibly().waitFor();
		return new Run(read(out.toPath()), read(err.toPath()), read(log));
	}

	static String read(Path file) throws IOException {
		// A missing file reads as empty, as happens before the launcher creates its log.
		return Files.exists(file) ? Files.readString(file) : "";
	}

	static String md5(Path file) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
		// Signum 1 reads the digest as positive, and %032x pads with leading zeros, so a digest
		// whose first byte is zero still gives 32 hex digits, the same form as the index lines.
		return String.format("%032x", new BigInteger(1, hash));
	}

	/** What the stand-in client prints: its arguments, then the bootstrap properties. */
	static List<String> client(String ssl, String connectionType, String... args) {
		// These are patterns for assertLinesMatch, which takes each line as exact text or a regex,
		// so the last line accepts any lowercase UUID. The order must match the client's output:
		// arguments first, then version, ssl, connection type and home.
		List<String> lines = new ArrayList<>();
		for (String arg : args)
			lines.add("arg: " + arg);
		lines.add(Launcher.BOOTSTRAP_VERSION_PROPERTY + "=" + VERSION);
		lines.add(Launcher.BOOTSTRAP_SSL_PROPERTY + "=" + ssl);
		lines.add(Launcher.BOOTSTRAP_CONNECTION_TYPE_PROPERTY + "=" + connectionType);
		lines.add(Launcher.BOOTSTRAP_AT_HOME_PROPERTY + "=[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
		return lines;
	}

	static Path cachedJar(Path home) {
		return home.resolve("Epicor/SolarEclipse/cache/" + VERSION + "/solar-launcher.jar");
	}

	@Test
	void launchesTheClientFromTheServerInEachArgumentForm(@TempDir Path home) throws Exception {
		String port = server.port;
		// With until null the run waits for the process to end, which the client causes by calling
		// System.exit after printing.
		Run run = run(home, null, LAUNCHER, "localhost:" + port);
		assertLinesMatch(client("v1.0", "http:", "localhost:" + port), run.out.lines().toList());
		String index;
		try (InputStream in = new URL("http://localhost:" + port + "/client-resource-checksums.csv").openStream()) {
			index = new String(in.readAllBytes());
		}
		// The cached jar's md5 must appear next to the jar's name in the server's index, which
		// shows the cache holds the served bytes.
		assertTrue(index.contains(md5(cachedJar(home)) + ",solar-launcher.jar\n"), index);

		// Three more argument forms: host and port apart, -server and -port flags, and a URL with
		// a path. Home is reused, so these runs start with the jar already cached.
		for (String[] args : List.of(new String[] { "localhost", port }, new String[] { "-server", "localhost", "-port", port },
				new String[] { "http://localhost:" + port + "/x" })) {
			List<String> command = new ArrayList<>(List.of(LAUNCHER));
			command.addAll(List.of(args));
			run = run(home, null, command.toArray(new String[0]));
			// The message is the joined arguments, so a failure names the form that broke.
			assertLinesMatch(client("v1.0", "http:", args), run.out.lines().toList(), String.join(" ", args));
		}
	}

	@Test
	void replacesACorruptCachedJarAndKeepsAGoodOne(@TempDir Path home) throws Exception {
		Path cached = cachedJar(home);
		Files.createDirectories(cached.getParent());
		// This content cannot match the index md5, so the launcher must download again.
		Files.writeString(cached, "corrupt");
		Run run = run(home, null, LAUNCHER, "localhost:" + server.port);
		assertLinesMatch(client("v1.0", "http:", "localhost:" + server.port), run.out.lines().toList());
		assertEquals(md5(shared.resolve("served/client/solar-launcher.jar")), md5(cached));

		// Same home as before; the log must report reuse of the cached file, and "-d" still
		// reaches the client.
		run = run(home, null, LAUNCHER, "-d", "localhost:" + server.port);
		assertTrue(run.log.contains("Pre-existing file is good: " + cached), run.log);
		assertLinesMatch(client("v1.0", "http:", "-d", "localhost:" + server.port), run.out.lines().toList());
	}

	@Test
	void launchesOverHttpsOnlyWithATrustedCertificate(@TempDir Path home) throws Exception {
		String keystore = home.resolve("keystore.jks").toString();
		// A self-signed localhost key pair with a matching SAN, so host name checks pass once the
		// certificate is trusted.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
				"-storetype", "JKS", "-keystore", keystore, "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
		try (Server https = Server.start("stubs/serve", home.resolve("served").toString(), "0", keystore, "changeit")) {
			String target = "localhost:" + https.port;
			// The probe may accept the self-signed certificate, the download may not.
			Run run = run(home, null, LAUNCHER, target);
			// Without the keystore as trust store, nothing is printed, stderr carries the PKIX
			// failure and no jar is cached.
			assertEquals("", run.out);
			assertTrue(run.err.contains("PKIX path building failed"), run.err);
			assertFalse(Files.exists(cachedJar(home)));

			// The option comes before the main class, so it becomes a system property of the child
			// JVM.
			run = run(home, null, "-Djavax.net.ssl.trustStore=" + keystore, LAUNCHER, target);
			assertLinesMatch(client("v1.0", "https:", target), run.out.lines().toList(), run.err);
			run = run(home, null, "-Djavax.net.ssl.trustStore=" + keystore, LAUNCHER, "-ssl", target);
			// -ssl moves the ssl property from v1.0 to v1.1; the connection type stays https:
			// either way.
			assertLinesMatch(client("v1.1", "https:", "-ssl", target), run.out.lines().toList(), run.err);
		}
	}

	@Test
	void startsFromAConfigFile(@TempDir Path home) throws Exception {
		Path config = home.resolve("launch.properties");
		// settings ends with "release=" so each write appends its own release value. The quoted
		// "two words" must reach the client as one argument, placed before host and port.
		String settings = "server=localhost\nport=" + server.port + "\nlaunchArgs=-opt \"two words\"\nrelease=";
		Files.writeString(config, settings + "9.x\n");
		Run run = run(home, null, LAUNCHER, "-file", config.toString());
		assertLinesMatch(client("v1.0", "http:", "-opt", "two words", "localhost", server.port), run.out.lines().toList());

		// 9.0 hands over to the 9.0.M launcher, here a script that records its arguments.
		Path ran = home.resolve("ran");
		Path exe = Path.of(home.resolve("pf") + Launcher.LEGACY_9_0_M_EXE);
		// The script writes to a temporary file and then renames it, so the wait loop never reads
		// a half-written file; being a /bin/sh script, it needs a Unix-like system.
		Files.writeString(exe, "#!/bin/sh\necho \"$@\" > " + ran + ".tmp && mv " + ran + ".tmp " + ran + "\n");
		assertTrue(exe.toFile().setExecutable(true));
		Files.writeString(config, settings + "9.0\n");
		// The result is ignored; the handover is checked through the file the script writes.
		run(home, null, LAUNCHER, "-file", config.toString());
		// Waits up to 100 × 100 ms, 10 seconds, because the script may finish after the launcher's
		// process has been killed.
		for (int i = 0; i < 100 && !Files.exists(ran); i++)
			Thread.sleep(100);
		assertEquals("localhost:" + server.port, read(ran).trim());
	}

	@Test
	void refusesALegacyServer(@TempDir Path home) throws Exception {
		Path served = home.resolve("served");
		Files.createDirectories(served.resolve("client"));
		Files.writeString(served.resolve("client/other.jar"), "not the launcher");
		Path jar = Files.createDirectories(served.resolve("legacy")).resolve("solar-launcher.jar");
		Files.writeString(jar, "legacy launcher");
		// The jar exists only under legacy, listed in version.xml with tab-separated fields and
		// its md5, while client/ holds another jar.
		Files.writeString(served.resolve("version.xml"), "solar-launcher\t1.0\t/legacy/solar-launcher.jar\t-\t-\t" + md5(jar) + "\n");
		try (Server legacy = Server.start(JAVA, "stubs/StubServer.java", served.toString(), "0")) {
			// Waits for the fault text, because a failed launch can stay alive.
			Run run = run(home, "A fault occurred while starting the primary launcher", LAUNCHER, "localhost:" + legacy.port);
			assertTrue(run.log.contains("Legacy Solar versions are not supported."), run.log);
			assertTrue(run.err.contains("Legacy Solar versions are not supported."), run.err);
		}
	}

	@Test
	void oldEntryPointDropsItsOwnOptions(@TempDir Path home) throws Exception {
		String target = "localhost:" + server.port;
		// The old entry class must drop -mode, -cachePath and their values before the client sees
		// the arguments.
		Run run = run(home, null, "com.obnedor.launcher.SolarLauncherUI", "-mode", "launchJNLP", "-cachePath", "X", target);
		assertLinesMatch(client("v1.0", "http:", target), run.out.lines().toList());
	}

	@Test
	void reportsAProxyWhenTheIndexLoadsButTheJarNever(@TempDir Path home) throws Exception {
		Path served = home.resolve("served");
		// The jar exists when the server starts, so its index lists the jar; deleting it
		// afterwards makes the index load while the jar request gets 404.
		Path jar = Files.createDirectories(served.resolve("client")).resolve("solar-launcher.jar");
		Files.writeString(jar, "launcher");
		try (Server proxied = Server.start(JAVA, "stubs/StubServer.java", served.toString(), "0")) {
			Files.delete(jar);
			String url = "http://localhost:" + proxied.port;
			Run run = run(home, "Solar needs to be able to talk to the server", LAUNCHER, "localhost:" + proxied.port);
			assertTrue(run.log.contains("Retries exhausted."), run.log);
			assertTrue(run.log.contains("Able to successfully retrieve the URL " + url + "/client-resource-checksums.csv"), run.log);
			assertTrue(run.log.contains("Unable to retrieve the URL " + url + "/client/solar-launcher.jar"), run.log);
		}
	}

	@Test
	void rejectsBadCommandLines(@TempDir Path home) throws Exception {
		assertTrue(run(home, null, LAUNCHER).err.contains("Server must be specified."));
		assertTrue(run(home, null, LAUNCHER, "localhost").err.contains("Server and port must be specified."));
		// "8x" is a port that is not a number; "a:b:c" has one colon too many.
		assertTrue(run(home, null, LAUNCHER, "localhost:8x").err.contains("Invalid host format - invalid port"));
		assertTrue(run(home, null, LAUNCHER, "a:b:c").err.contains("Invalid host format - too many parts: a:b:c"));
	}

	@Test
	void resourceChecksTheDownloadAgainstItsMd5(@TempDir Path dir) throws Exception {
		String url = "http://localhost:" + server.port + "/client/solar-launcher.jar";
		File good = dir.resolve("good.jar").toFile();
		Resource resource = new Resource(good, url, md5(shared.resolve("served/client/solar-launcher.jar")));
		assertTrue(resource.isOk());
		assertEquals(100, resource.getDownloadProgress());

		File bad = dir.resolve("bad.jar").toFile();
		// 32 hex digits that differ from the served jar's md5: isOk turns false and the file is
		// not left on disk.
		resource = new Resource(bad, url, "0123456789abcdef0123456789abcdef");
		assertFalse(resource.isOk());
		assertFalse(bad.exists());
	}

}
