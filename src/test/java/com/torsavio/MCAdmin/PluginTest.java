package com.torsavio.MCAdmin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The plug-in's start and stop on the stand-in server, and /getstats as the server registered it from plugin.yml. */
class PluginTest extends StandIn
{
	@Test
	void startSavesTheConfigAndOpensTheListenerOnItsPort() throws Exception
	{
		// No lines sent gives no answers before dynmap's, which is enough to show the port is
		// open.
		assertEquals(List.of(), remote());
		assertTrue(Files.exists(config));
		// 8778 is the port in the config saved on the first start.
		assertTrue(log.contains("[MCAdmin] Using Port: 8778"));
	}

	@Test
	void stopClosesThePortAndEnablingAgainServes() throws Exception
	{
		server.stop();
		assertFalse(main.main.isEnabled());
		// Refused at once after stop, so onDisable's close has freed the port.
		assertThrows(ConnectException.class, () -> new Socket("localhost", 8778).close());
		server.getPluginManager().enablePlugin(main.main);
		assertEquals(List.of(), remote());
	}

	/**
	 * The quote character is changed because the last row holds single quotes that must stay
	 * literal; each expected value is a regex matched against the logged lines joined by commas,
	 * as in "CPU Info: x,Cores: 4".
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', quoteCharacter = '"', value = {
		"getstats java|Java Version: \\d.*",
		"getstats cpu_load|CPU Load: -?\\d+%",
		"getstats cpu_info|CPU Info: .*,Cores: \\d+",
		"getstats ram|Total System RAM: \\d+ MB,Free System RAM: \\d+ MB,Used System RAM: \\d+ MB \\d+% In Use",
		"getstats dir|Listing Disks:,\tFile system root: /",
		"getstats drive /|Listing Disk Info:, +File system root: /, +Total space : \\d+ MB, +Free space : \\d+ MB, +Used space : \\d+ MB",
		"getstats uptime|Uptime: 00:00:\\d\\d:\\d\\d",
		"getstats help|Commands:(,\t/getstats [a-z_]+( <.*>)?){6}",
		"getstats|Need more details.,Type '/getstats help' for more."})
	void getstats(String line, String expected)
	{
		assertTrue(String.join(",", console(line)).matches(expected));
	}

	@Test
	void cpuLoadIsMeasuredOverAnInterval()
	{
		// One spinning thread per processor keeps the CPU busy, so a reading of exactly 0% would
		// mean the load was not measured over an interval.
		AtomicBoolean busy = new AtomicBoolean(true);
		for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
			new Thread(() -> { while (busy.get()) {} }).start();
		}
		try {
			assertNotEquals(List.of("CPU Load: 0%"), console("getstats cpu_load"));
		} finally {
			// In finally, so the spinning threads stop even when the assertion fails.
			busy.set(false);
		}
	}

	@Test
	void aPlayerNeedsMcadminCompAndDriveNeedsMcadminAdmin()
	{
		// This player is not joined to the server and has no address or location; it only sends
		// commands.
		Player bob = new Player(server, "Bob", null, null);
		int from = log.size();
		server.dispatchCommand(bob, "getstats java");
		// Without any permission nothing at all is logged, not even a refusal.
		assertEquals(List.of(), since(from));
		bob.permissions.add("mcadmin.comp");
		server.dispatchCommand(bob, "getstats drive /");
		server.dispatchCommand(bob, "getstats java");
		// With mcadmin.comp alone, drive logs nothing and java logs its one line.
		assertEquals(1, since(from).size());
		bob.permissions.add("mcadmin.admin");
		server.dispatchCommand(bob, "getstats drive /");
		// Index 1, as index 0 is still the earlier java answer.
		assertEquals("To Bob: Listing Disk Info:", since(from).get(1));
	}

	@Test
	void formatUptimePadsEachFieldAndLetsDaysGrow()
	{
		SystemStats stats = new SystemStats();
		// 90061 seconds is 86400 + 3600 + 60 + 1, one of each field; 100 days shows the day field
		// widening past two digits.
		assertEquals("01:01:01:01", stats.formatUptime(90061));
		assertEquals("100:00:00:59", stats.formatUptime(100 * 86400 + 59));
	}
}
