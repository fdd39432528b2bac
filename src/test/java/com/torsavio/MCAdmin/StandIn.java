package com.torsavio.MCAdmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Server;

/**
 * Base of the tests: the stand-in game server in target/server (Surefire's working directory) with this plug-in loaded
 * and enabled as the server's start does it, what it logs, and a client of the listener.
 */
class StandIn
{
	static final List<String> log = new CopyOnWriteArrayList<>();
	static final Path config = Path.of("plugins/MCAdmin/config.yml");
	static final Server server = start();
	static final String AUTH = encrypt("auth;admin;changeme");

	private static Server start()
	{
		try {
			for (String name : new String[] {"server.properties", "banned-players.txt", config.toString()}) {
				Files.deleteIfExists(Path.of(name));
			}
			Server server = new Server();
			List<String> logged = log; // the listener's thread logs while this class is still being set up
			Logger.getLogger("Minecraft").addHandler(new Handler() {
				public void publish(LogRecord record) { logged.add(record.getMessage()); }
				public void flush() {}
				public void close() {}
			});
			server.load(new File(System.getProperty("basedir"), "target/classes"));
			remote(); // the listener has opened its port
			return server;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What was logged from index `from` on. */
	static List<String> since(int from)
	{
		return new ArrayList<>(log.subList(from, log.size()));
	}

	/** Runs a console line and gives what was logged meanwhile. */
	static List<String> console(String line)
	{
		int from = log.size();
		server.dispatchCommand(server.getConsoleSender(), line);
		return since(from);
	}

	/** Encrypts a line as the remote admin client does: zero-padded AES, as hex. */
	static String encrypt(String line)
	{
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MCrypt.key.getBytes(), "AES"), new IvParameterSpec(MCrypt.iv.getBytes()));
			return HexFormat.of().formatHex(cipher.doFinal(Arrays.copyOf(line.getBytes(), (line.length() + 15) / 16 * 16)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends lines on one connection to the listener on 8778, then dynmap, and gives the answers before dynmap's.
	 * Waits up to five seconds for a listener that is starting: its port is refused, or closed by its port probe.
	 */
	static List<String> remote(String... lines) throws Exception
	{
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("localhost", 8778)) {
				socket.setSoTimeout(10000);
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				for (String line : lines) {
					out.println(line);
				}
				out.println("dynmap");
				List<String> answers = new ArrayList<>();
				for (String answer; !"http://localhost:8123/".equals(answer = in.readLine()); answers.add(answer)) {
					if (answer == null) {
						throw new SocketException("closed");
					}
				}
				return answers;
			} catch (SocketException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
