package org.bukkit.command.defaults;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** Stand-in for the game server's pardon command: removes the player's line from banned-players.txt. */
public class PardonCommand extends Command {
	public PardonCommand() {
		super("pardon");
	}

	/**
	 * Unlike Bukkit's pardon, this checks neither the sender's permission nor the argument count.
	 */
	@Override
	public boolean execute(CommandSender sender, String label, String[] args) {
		Path file = Paths.get("banned-players.txt");
		try {
			List<String> lines = Files.readAllLines(file);
			boolean removed = lines.removeIf(line -> !line.startsWith("#") && line.split("\\|")[0].equalsIgnoreCase(args[0]));
			Files.write(file, lines);
			sender.sendMessage(removed ? "Pardoned " + args[0] : args[0] + " is not banned");
			return removed;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
