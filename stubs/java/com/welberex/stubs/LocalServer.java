/*
 * Stand-in for the game's servers, which can't be had here: the data-pack host, the More Games
 * catalogue server, the own statistics server and the UDID logger, the offers host. One small HTTP
 * server on this machine that serves the files of a folder by their name (the last part of the
 * path), for GET with Range and for POST (the catalogue's requests); an event sent to the
 * statistics server (a path ending in ".log") is answered 204, as that server does. It keeps the
 * requests it was sent. Given a key store, it serves HTTPS with its key (the rewards service).
 */
package com.welberex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalServer implements HttpHandler {

	private final File mFolder;
	private final HttpServer mServer;
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	public LocalServer(int port, File folder) throws IOException {
		this(port, folder, null, null);
	}

	public LocalServer(int port, File folder, File keyStore, String password) throws IOException {
		mFolder = folder;
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (keyStore == null) {
			mServer = HttpServer.create(address, 16);
		} else {
			HttpsServer server = HttpsServer.create(address, 16);
			try {
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(KeyStore.getInstance(keyStore, password.toCharArray()), password.toCharArray());
				SSLContext tls = SSLContext.getInstance("TLS");
				tls.init(keys.getKeyManagers(), null, null);
				server.setHttpsConfigurator(new HttpsConfigurator(tls));
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			mServer = server;
		}
		mServer.createContext("/", this);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** "METHOD uri" of each request so far, with its Range header when it had one. */
	public List<String> requests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range != null ? " " + range : ""));
		InputStream body = exchange.getRequestBody();
		while (body.read() != -1) {
		}
		File file = new File(mFolder, path.substring(path.lastIndexOf('/') + 1));
		if (path.endsWith(".log")) {
			exchange.sendResponseHeaders(204, -1);
		} else if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] data = Files.readAllBytes(file.toPath());
			int from = 0;
			if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
				from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
			if (from > 0)
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length == from ? -1 : data.length - from);
			OutputStream out = exchange.getResponseBody();
			out.write(data, from, data.length - from);
		}
		exchange.close();
	}
}
