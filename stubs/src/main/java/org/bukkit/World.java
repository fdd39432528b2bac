package org.bukkit;

import java.util.logging.Logger;

/** Stand-in for a game world: what the game would do in it is logged. */
public class World {
	private static final Logger LOG = Logger.getLogger("Minecraft");
	private final String name;

	public World(String name) {
		this.name = name;
	}

	public void strikeLightning(Location location) {
		LOG.info("Lightning struck at " + location);
	}

	public void createExplosion(Location location, float power) {
		LOG.info("Explosion of power " + power + " at " + location);
	}

	@Override
	public String toString() {
		return name;
	}
}
