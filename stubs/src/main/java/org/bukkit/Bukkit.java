package org.bukkit;

/** Stand-in for Bukkit's static access to the running game server (see Server). */
public final class Bukkit {
	private static Server server;

	public static void setServer(Server server) {
		Bukkit.server = server;
	}

	public static String getBukkitVersion() {
		return server.getBukkitVersion();
	}
}
