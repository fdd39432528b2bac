package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for a player online on the game server (see Server.join): what the game would do to the player is
 * logged. A stand-in player holds no permission unless one is added to its permissions.
 */
public class Player implements CommandSender {
	private static final Logger LOG = Logger.getLogger("Minecraft");
	public final Set<String> permissions = new HashSet<>();
	private final Server server;
	private final String name;
	private final InetSocketAddress address;
	private final Location location;

	public Player(Server server, String name, InetSocketAddress address, Location location) {
		this.server = server;
		this.name = name;
		this.address = address;
		this.location = location;
	}

	public String getDisplayName() {
		return name;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	public void sendMessage(String message) {
		LOG.info("To " + name + ": " + message);
	}

	public void kickPlayer(String message) {
		server.players.remove(this);
		LOG.info(name + " was kicked: " + message);
	}

	public void setHealth(double health) {
		LOG.info(name + "'s health set to " + health);
	}

	public void launchProjectile(Class<?> kind) {
		LOG.info(name + " launched " + kind.getSimpleName());
	}
}
