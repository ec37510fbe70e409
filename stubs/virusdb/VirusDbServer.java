// Stand-in for the virus-definitions server (GetServerVirusDefsService's DB_URL):
// serves the files of a folder (by default this one) over HTTP on loopback.
// Run: java stubs/virusdb/VirusDbServer.java PORT [FOLDER]
package virusdb;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class VirusDbServer {

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 1 ? args[1] : "stubs/virusdb");
		int port = start(Integer.parseInt(args[0]), folder).getAddress().getPort();
		System.out.println("Serving " + folder + " at http://127.0.0.1:" + port + "/");
	}
}
