/*
 * Stand-in for the internet services the app asks (the weather service and the news feeds) in the
 * start and in the tests: a tiny file server on 127.0.0.1, written for this project on the JDK's
 * com.sun.net.httpserver. GET /<path> answers with the file root/<path>, so a folder "weather/"
 * holding one answer per place (file name = the place, e.g. "Copenhagen") serves
 * WeatherAPI once System.setProperty("glasswidgets.weather.url", base + "weather/") points it here,
 * and a feed file (e.g. news.xml) serves the news widget.
 */
package dk.cynetia.buch.andersen.glasswidgets.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Serves the files below a root folder on 127.0.0.1 at a free port. The query string is ignored;
 * the path is decoded as URLEncoder encodes (so "%2C" is ',' and '+' is a space). A missing file
 * gives 404. ".xml" files are sent as application/rss+xml, everything else as application/json.
 */
public class LocalWebServer {

	private final File root;
	private HttpServer server;

	public LocalWebServer(File root) {
		this.root = root;
	}

	/**
	 * Starts serving and returns the base URL, "http://127.0.0.1:&lt;port&gt;/".
	 */
	public String start() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", new FileHandler());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private class FileHandler implements HttpHandler {

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
				File file = new File(root, path.substring(1));
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				String contentType = file.getName().endsWith(".xml") ? "application/rss+xml; charset=UTF-8"
						: "application/json; charset=UTF-8";
				exchange.getResponseHeaders().set("Content-Type", contentType);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} finally {
				exchange.close();
			}
		}
	}
}
