package com.torsavio.MCAdmin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The listener's commands on players who joined the stand-in server, checked by what the server reports. */
class PlayersTest extends StandIn
{
	/**
	 * The server outlives each test, so players left online would show up in the next test's
	 * "get;players".
	 */
	@AfterEach
	void everyoneLeaves()
	{
		for (Player player : server.getOnlinePlayers()) {
			player.kickPlayer("test over");
		}
	}

	@Test
	void getPlayersListsWhoIsOnlineAndBanIpBansAndKicks() throws Exception
	{
		server.join("Alice");
		server.join("Bob");
		// The answer is one line of names joined by ";", then an empty line.
		assertEquals(List.of("Alice;Bob", ""), remote(AUTH, "get;players"));
		int from = log.size();
		assertEquals(List.of("Alice", ""), remote(AUTH, "ban-ip;Bob", "get;players"));
		// Starting from the log size taken before the command keeps earlier tests' lines out of
		// the check.
		assertTrue(since(from).containsAll(List.of("Banned IP address 127.0.0.1", "Bob was kicked: IP Banned by admin.")));
		assertTrue(Files.readAllLines(Path.of("banned-ips.txt")).contains("127.0.0.1"));
	}

	/**
	 * Each row is the line sent and the effects it must log, joined by commas; %s takes Bob's
	 * location.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"smite;Bob|Lightning struck at %s",
		"explode;Bob|Explosion of power 10.0 at %s",
		"kill;Bob|Bob's health set to 0.0",
		"arrow;Bob;3|Bob launched Arrow,Bob launched Arrow,Bob launched Arrow",
		"fireball;Bob;2|Bob launched Fireball,Bob launched Fireball"})
	void effectsReachTheNamedPlayer(String line, String effects) throws Exception
	{
		server.join("Alice");
		// Location depends on how many have joined the shared server before, so it is read from
		// Bob instead of fixed in the rows.
		Player bob = server.join("Bob");
		int from = log.size();
		remote(AUTH, line);
		List<String> logged = since(from);
		// The final logged line is left out, and only the effects before it are compared.
		assertEquals(String.format(effects, bob.getLocation()), String.join(",", logged.subList(0, logged.size() - 1)));
	}

	@Test
	void restartBroadcastsKicksEveryoneReloadsAndServesAgain() throws Exception
	{
		server.join("Alice");
		int from = log.size();
		remote(AUTH, "restart");
		// In the stub, ChatColor.RED prints as its colour code, so the broadcast text starts with
		// that code.
		String broadcast = ChatColor.RED + "[MCAdmin] The server is restarting!";
		assertTrue(since(from).containsAll(List.of(broadcast, "To Alice: " + broadcast,
				"Alice was kicked: The server is restarting! Rejoin in one minute!", "Disabling MCAdmin v1.0", "Enabling MCAdmin v1.0")));
		// After the restart Alice is gone, and an answer at all shows the listener serves again
		// after the reload.
		assertEquals(List.of("", ""), remote(AUTH, "get;players"));
	}
}
