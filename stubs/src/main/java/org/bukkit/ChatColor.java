package org.bukkit;

/** Stand-in for Bukkit's chat colours: the colour code that the game shows. */
public enum ChatColor {
	RED;

	@Override
	public String toString() {
		return "\u00A7c";
	}
}
