// Stand-in for the server that the bootstrap launcher downloads from, which is outside this project.
// Serves FOLDER on localhost: /client-resource-checksums.csv is computed once, at start, from the
// files in FOLDER/client/; every other GET serves the file at that path under FOLDER, or 404.
// Given a keystore and its password it serves HTTPS instead of HTTP.
// Run: java stubs/StubServer.java FOLDER PORT [KEYSTORE PASSWORD]   (PORT 0 picks a free port)

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {

	public static void main(String[] args) throws Exception {
		Path folder = Path.of(args[0]);
		byte[] index = checksums(folder.resolve("client"));
		InetSocketAddress address = new InetSocketAddress("localhost", Integer.parseInt(args[1]));
		HttpServer server;
		if (args.length >= 4) {
			char[] password = args[3].toCharArray();
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(args[2]), password), password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = folder.resolve(path.substring(1));
			byte[] body = null;
			if (path.equals("/client-resource-checksums.csv"))
				body = index;
			else if (Files.isRegularFile(file))
				body = Files.readAllBytes(file);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("Listening on localhost port " + server.getAddress().getPort());
	}

	// The index: a header naming the md5 and file columns, then one "md5,filename" line per file.
	private static byte[] checksums(Path clientFolder) throws Exception {
		StringBuilder index = new StringBuilder("#md5,file\n");
		try (Stream<Path> files = Files.list(clientFolder)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				byte[] hash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
				index.append(String.format("%032x", new BigInteger(1, hash))).append(',').append(file.getFileName()).append('\n');
			}
		}
		return index.toString().getBytes(StandardCharsets.UTF_8);
	}

}
