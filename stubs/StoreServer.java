// Stand-in for the store server, which can't be had here: a small HTTP server over a folder
// (stubs/store holds a sample store). GET returns the file at the URL's path, query ignored;
// "Range: bytes=N-" is answered 206 with the bytes from N; a missing file is 404.
// Run: java stubs/StoreServer.java stubs/store 8080
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class StoreServer {
	private HttpServer server;
	private File root;

	public StoreServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		File file = new File(root, ex.getRequestURI().getPath());
		if (!file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			data = Arrays.copyOfRange(data, from, data.length);
			code = 206;
		}
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		new StoreServer(new File(args.length > 0 ? args[0] : "stubs/store"), port);
		System.out.println("store server on http://localhost:" + port + "/");
	}
}
