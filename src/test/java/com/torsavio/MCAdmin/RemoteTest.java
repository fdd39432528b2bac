package com.torsavio.MCAdmin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;

/** The remote admin listener of the plug-in as the stand-in server enabled it, over a socket. */
class RemoteTest extends StandIn
{
	@Test
	void onlyAnEncryptedAuthWithTheRightPasswordOpensMoreThanDynmap() throws Exception
	{
		// remote() ends on dynmap's answer, so each call also shows that dynmap answers with or without auth.
		assertEquals(List.of(), remote("get;boobies"));
		// The right password sent as plain text does not authenticate; only the encrypted line
		// does.
		assertEquals(List.of(), remote("auth;admin;changeme", "get;boobies"));
		// Encrypted, but with a wrong password, also leaves the connection unauthenticated.
		assertEquals(List.of(), remote(encrypt("auth;admin;wrong"), "get;boobies"));
		assertEquals(List.of("(.Y.)"), remote(AUTH, "get;boobies"));
	}

	@Test
	void cmdRunsAConsoleCommand() throws Exception
	{
		int from = log.size();
		// The console command's replies go to the log, and through the stub's file handler into
		// server.log as well.
		remote(AUTH, "cmd;getstats ram");
		assertTrue(since(from).stream().anyMatch(line -> line.startsWith("Total System RAM: ")));
		assertTrue(Files.readString(Path.of("server.log")).contains("Used System RAM: "));
	}

	@Test
	void setWritesServerPropertiesAndGetReadsThemBack() throws Exception
	{
		// The set lines answer nothing, so the three answers come from the gets in order.
		assertEquals(List.of("false", "7", "Hello there"), remote(AUTH, "set;pvp;false", "set;max-players;7",
				"set;motd;Hello there", "get;pvp", "get;max-players", "get;motd"));
		// PropertyHandler wrote each value straight to the file, so it is already on disk.
		assertTrue(Files.readAllLines(Path.of("server.properties")).containsAll(List.of("pvp=false", "max-players=7", "motd=Hello there")));
	}

	@Test
	void banlistAndPardonUseBannedPlayersTxt() throws Exception
	{
		Path banned = Path.of("banned-players.txt");
		// A comment line and entries whose name is the first field before "|".
		Files.write(banned, List.of("# banned players", "Notch|2012|Console|Forever|griefing", "Steve|2012"));
		// Each name is followed by ";", then comes an empty line.
		assertEquals(List.of("Notch;Steve;", ""), remote(AUTH, "get;banlist"));
		// The lowercase name still removes "Notch", and the comment line is kept.
		remote(AUTH, "pardon;notch");
		assertEquals(List.of("# banned players", "Steve|2012"), Files.readAllLines(banned));
		assertTrue(log.contains("[MCAdmin] [admin] Pardoned Player: notch"));
	}

	@Test
	void getOpsConsoleVersionAndPlugins() throws Exception
	{
		Files.write(Path.of("ops.txt"), List.of("Notch", "Jeb"));
		// Ops are listed the same way, each name followed by ";".
		assertEquals(List.of("Notch;Jeb;", ""), remote(AUTH, "get;ops"));
		List<String> console = remote(AUTH, "get;console"), serverLog = Files.readAllLines(Path.of("server.log"));
		// The console answer is server.log's last 50 lines, or all of them when there are fewer;
		// Math.max keeps the start at 0.
		assertEquals(serverLog.subList(Math.max(0, serverLog.size() - 50), serverLog.size()), console);
		// The plug-in list gives enabled names, then ";", then disabled names, as the disable test
		// below shows.
		assertEquals(List.of("1.0", "MCAdmin;"), remote(AUTH, "get;version", "get;plugins"));
	}

	@Test
	void getStatsGivesTheHostsFigures() throws Exception
	{
		List<String> drives = remote(AUTH, "get;stats;drives");
		// The first answer is the drive count, then four lines for each drive: one drive gives
		// five lines.
		assertEquals(1 + 4 * Integer.parseInt(drives.get(0)), drives.size());
		assertEquals("File system root: /", drives.get(1));
		// num answers the number of lines after that count, four for each drive.
		assertEquals(List.of(String.valueOf(drives.size() - 1)), remote(AUTH, "get;stats;drives;num"));
		assertTrue(String.join(",", remote(AUTH, "get;stats;ram")).matches("\\d+ MB,\\d+ MB,\\d+ MB"));
		// Processor info, a load that may be negative, then the core count.
		assertTrue(String.join(",", remote(AUTH, "get;stats;cpu")).matches(".*,-?\\d+," + Runtime.getRuntime().availableProcessors()));
		assertTrue(remote(AUTH, "get;stats;bukkit").get(0).matches("\\d+"));
	}

	@Test
	void aLineThatFailsDoesNotStopTheListener() throws Exception
	{
		// A password is missing, a player is absent, and a number is not a number; each is sent on
		// its own connection, which is closed without reading.
		for (String line : new String[] {encrypt("auth;admin"), "smite;Nobody", "set;max-players;lots"}) {
			try (Socket socket = new Socket("localhost", 8778)) {
				// Auto-flush sends both lines before the socket closes, with AUTH first so the
				// failing line runs authenticated.
				new PrintWriter(socket.getOutputStream(), true).println(AUTH + "\n" + line);
			}
			// After each failure a new connection is still answered.
			assertEquals(List.of("(.Y.)"), remote(AUTH, "get;boobies"));
		}
		// Here the failing line shares the connection with the next, which is still answered.
		assertEquals(List.of("(.Y.)"), remote(AUTH, "arrow;Nobody;x", "get;boobies"));
	}

	@Test
	void pluginDisablesAndEnablesAPlugin() throws Exception
	{
		// MCAdmin is disabled and enabled through its own listener, and this connection keeps
		// answering in between.
		assertEquals(List.of(";MCAdmin", "MCAdmin;"), remote(AUTH, "plugin;disable;MCAdmin", "get;plugins", "plugin;enable;MCAdmin", "get;plugins"));
		assertEquals(List.of(), remote());
	}

	@Test
	void anUnreadableOrBusyPortFallsBackTo8778AndBothBusyDisablesMCAdmin() throws Exception
	{
		// The saved config, restored in finally whatever fails.
		String defaults = Files.readString(config);
		PluginManager plugins = server.getPluginManager();
		// Port 0 lets the system choose a free port; keeping it open makes that port busy.
		try (ServerSocket busy = new ServerSocket(0)) {
			for (String port : new String[] {"none", String.valueOf(busy.getLocalPort())}) {
				// First an unreadable port, then a busy one; each time the listener must fall back
				// to 8778.
				Files.writeString(config, defaults.replace("8778", port));
				plugins.disablePlugin(main.main);
				plugins.enablePlugin(main.main);
				assertEquals(List.of(), remote());
			}
			assertTrue(log.containsAll(List.of("[MCAdmin] Could Not Read Port #, Using Port 8778", "[MCAdmin] Port In Use, Trying Port 8778")));
			plugins.disablePlugin(main.main);
			// With 8778 also taken, the plug-in must disable itself.
			try (ServerSocket taken = new ServerSocket(8778)) {
				plugins.enablePlugin(main.main);
				// It may do so only after enablePlugin returns, so this waits up to five seconds.
				for (int i = 0; main.main.isEnabled() && i < 50; i++) {
					Thread.sleep(100);
				}
				assertFalse(main.main.isEnabled());
			}
		} finally {
			Files.writeString(config, defaults);
			plugins.enablePlugin(main.main);
		}
		assertEquals(List.of(), remote());
	}
}
