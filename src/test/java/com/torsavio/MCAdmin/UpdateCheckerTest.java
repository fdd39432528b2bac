/*
 * Checks the update check against a feed served on this machine and against feed files. One test
 * turns the updater on in the config and restarts the plug-in with HTTP going through a local
 * proxy; the other calls UpdateChecker directly with file URLs.
 */
package com.torsavio.MCAdmin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The update check on start, against feeds served or written on this machine. */
class UpdateCheckerTest extends StandIn
{
	/**
	 * One item whose title ends in "v" and the version, which UpdateChecker takes as the version
	 * after dropping the "v".
	 */
	static String feed(String version)
	{
		return "<rss><channel><item><title>MCAdmin v" + version + "</title><link>http://localhost/files/" + version
				+ "</link></item></channel></rss>";
	}

	@Test
	void startLogsANewerVersionFromTheFeed() throws Exception
	{
		// The feed's address is fixed in server.java: the JVM's proxy setting points it at a feed on this machine.
		HttpServer feeds = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every request gets the 1.2 feed, whatever address it was made for.
		feeds.createContext("/", exchange -> {
			byte[] body = feed("1.2").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feeds.start();
		// These JVM properties send HTTP connections made through URL to the local server, so the
		// fixed feed address gets this feed.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(feeds.getAddress().getPort()));
		String defaults = Files.readString(config);
		int from = log.size();
		try {
			// The saved config turns the updater off; it is turned on only for this enable.
			Files.writeString(config, defaults.replace("updater on: false", "updater on: true"));
			server.getPluginManager().disablePlugin(main.main);
			server.getPluginManager().enablePlugin(main.main);
		} finally {
			Files.writeString(config, defaults);
			System.clearProperty("http.proxyHost");
			feeds.stop(0);
		}
		// 1.2 differs from the plug-in's 1.0, so both lines are logged.
		assertTrue(since(from).containsAll(List.of("A new version is available: 1.2", "Get it from: http://localhost/files/1.2")));
		assertEquals(List.of(), remote());
	}

	@Test
	void theSameVersionOrAnUnreachableFeedNeedsNoUpdate(@TempDir Path dir) throws Exception
	{
		int from = log.size();
		// A file URL needs no server; version 1.0 equals the plug-in's, so no update.
		String same = Files.writeString(dir.resolve("same.rss"), feed("1.0")).toUri().toString();
		assertFalse(new UpdateChecker(main.main, same).updateNeeded());
		assertFalse(new UpdateChecker(main.main, dir.resolve("missing.rss").toUri().toString()).updateNeeded());
		// The same-version check logs nothing, so the first line is the missing file's warning.
		assertTrue(since(from).get(0).startsWith("[MCAdmin] Could not check for updates: java.io.FileNotFoundException"));
	}
}
