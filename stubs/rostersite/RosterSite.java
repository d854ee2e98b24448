/*
 * Stand-in for the school's roster site, which cannot be reached here: a static web server that
 * serves the files of one folder at /locatie/ on port 80. A page the folder lacks is answered with
 * status 404 and a body holding "not found", as the real site does; the roster check stops there.
 *
 * Start: java stubs/rostersite/RosterSite.java FOLDER   (port 80 needs root)
 */
package rostersite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RosterSite
{
	public static void main(String[] args) throws IOException
	{
		start(Paths.get(args[0]), 80);
	}

	public static HttpServer start(final Path folder, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/locatie/", exchange -> {
			Path page = folder.resolve(exchange.getRequestURI().getPath().substring("/locatie/".length()));
			boolean found = Files.isRegularFile(page);
			byte[] body = found ? Files.readAllBytes(page) : "<html><body>Page not found</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
