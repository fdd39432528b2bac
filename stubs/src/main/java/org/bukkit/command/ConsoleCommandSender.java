package org.bukkit.command;

import java.util.logging.Logger;

/** Stand-in for the game server's console: its messages go to the server's log, and it holds every permission. */
public class ConsoleCommandSender implements CommandSender {
	public void sendMessage(String message) {
		Logger.getLogger("Minecraft").info(message);
	}

	public boolean hasPermission(String name) {
		return true;
	}
}
