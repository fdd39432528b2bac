package com.torsavio.MCAdmin;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in class that the server loads: registers getstats and starts the remote admin listener. main.main is
 * the enabled instance.
 */
public class main extends JavaPlugin
{
	public static main main;

	public void onEnable()
	{
		main = this;
		saveDefaultConfig();
		getCommand("getstats").setExecutor(new MyCommandExecutor(this));
		new server(getServer(), getConfig(), getLogger()).start();
	}

	public void onDisable()
	{
		// Closing the listener's socket ends its accept loop. A thread blocked in accept holds the port
		// a moment longer, so this waits (a second at most) for the port to be free for the next enable.
		try {
			if (server.server != null) {
				server.server.close();
				for (int i = 0; i < 100 && !server.isAvailable(server.server.getLocalPort()); i++) {
					Thread.sleep(10);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
