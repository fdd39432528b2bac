package org.bukkit.plugin;

/** Stand-in for Bukkit's Plugin: a loaded plug-in (see org.bukkit.plugin.java.JavaPlugin). */
public interface Plugin {
	String getName();

	boolean isEnabled();
}
