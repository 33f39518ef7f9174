/*
 * Stand-in for the ilis spatial download server, for runs and tests of PelmeZo on this machine.
 * It is not the ilis server: it speaks only the protocol that pelmeZo.Downloader uses, on 127.0.0.1.
 *
 * Run: java stubs/IlisServer.java PORT [results folder]   (PORT 0 takes a free port)
 *
 *  POST spatialDownload.jsp      runs the query: builds a result zip holding, in a folder, the parameters received
 *  GET  spatialDownloadReady.jsp answers with the location of the zip of the JSESSIONID cookie
 *  GET  <id>.zip                 the result zip, also kept in the results folder
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IlisServer {

	private static final List<String> NOT_QUERY = List.of("logTime", "username", "password");

	private static Path results;
	private static String base;

	public static void main(String[] args) throws IOException {
		results = args.length > 1 ? Files.createDirectories(Path.of(args[1]))
				: Files.createTempDirectory("ilis-results");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0])), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", IlisServer::handle);
		server.start();
		System.out.println("IlisServer listening on " + base + " results in " + results.toAbsolutePath());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/spatialDownload.jsp") && exchange.getRequestMethod().equals("POST")) {
			runQuery(exchange);
		} else if (path.endsWith("/spatialDownloadReady.jsp")) {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			String id = cookie == null ? "" : cookie.replaceFirst(".*JSESSIONID=([\\w-]+).*", "$1");
			if (!id.isEmpty() && Files.exists(results.resolve(id + ".zip"))) {
				reply(exchange, 200, "status=ready\nfile-location=" + base + id + ".zip\n");
			} else {
				reply(exchange, 200, "status=error\nerror=unknown session " + cookie + "\n");
			}
		} else {
			Path zip = results.resolve(path.substring(path.lastIndexOf('/') + 1));
			if (path.endsWith(".zip") && Files.exists(zip)) {
				reply(exchange, 200, Files.readAllBytes(zip));
			} else {
				reply(exchange, 404, "not found\n");
			}
		}
	}

	private static void runQuery(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder received = new StringBuilder();
		boolean query = false;
		for (String pair : body.split("&")) {
			String name = URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8);
			if (name.isEmpty() || name.equals("password")) {
				continue;
			}
			query |= !NOT_QUERY.contains(name);
			received.append(URLDecoder.decode(pair, StandardCharsets.UTF_8)).append('\n');
		}
		if (!query) {
			reply(exchange, 200, "status=error\nerror=no query parameters were given\n");
			return;
		}
		String id = UUID.randomUUID().toString();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(results.resolve(id + ".zip")))) {
			zip.putNextEntry(new ZipEntry(id + "/"));
			zip.putNextEntry(new ZipEntry(id + "/" + id + ".txt"));
			zip.write(received.toString().getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		reply(exchange, 200, "status=downloading\n");
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
