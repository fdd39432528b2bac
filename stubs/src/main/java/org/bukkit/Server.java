package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the game server, which no registry serves. Run in a server folder, it logs to the console and
 * to server.log, writes the game's files on its first start, loads and enables each plug-in jar in plugins/
 * by its plugin.yml, then reads console lines: a plug-in's command, "join <name>" (a stand-in player comes
 * online, as a game client would join) or "stop".
 */
public class Server {
	private static final Logger LOG = Logger.getLogger("Minecraft");
	public final List<Player> players = new CopyOnWriteArrayList<>();
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Command> commands = new ConcurrentHashMap<>();
	private final ConsoleCommandSender console = new ConsoleCommandSender();
	private final World world = new World("world");
	private int joined;

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.load(jar);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
			if (line.startsWith("join ")) {
				server.join(line.substring(5).trim());
			} else if (!server.dispatchCommand(server.console, line)) {
				LOG.info("Unknown command: " + line);
			}
		}
		server.stop();
		System.exit(0);
	}

	public Server() throws IOException {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT [%4$s] %5$s%6$s%n");
		for (Handler handler : LOG.getHandlers()) {
			LOG.removeHandler(handler);
			handler.close();
		}
		FileHandler file = new FileHandler("server.log", true);
		file.setFormatter(new SimpleFormatter());
		LOG.addHandler(file);
		LOG.addHandler(new ConsoleHandler());
		LOG.setUseParentHandlers(false);
		for (String name : new String[] {"banned-players.txt", "banned-ips.txt", "ops.txt"}) {
			new File(name).createNewFile();
		}
		if (!new File("server.properties").exists()) {
			Files.write(Paths.get("server.properties"), Arrays.asList("generate-structures=true", "spawn-monsters=true",
					"online-mode=true", "allow-flight=false", "allow-nether=true", "pvp=true", "spawn-animals=true",
					"white-list=false", "server-port=25565", "view-distance=10", "max-players=20", "gamemode=0",
					"difficulty=1", "max-build-height=256", "motd=A Minecraft Server"));
		}
		Bukkit.setServer(this);
		LOG.info("Starting the stand-in game server " + getBukkitVersion());
	}

	/** Loads the plug-in in a jar (or a folder of classes) by its plugin.yml, and enables it. */
	public void load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
		Map<String, Object> yml;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		PluginDescriptionFile description = new PluginDescriptionFile(yml);
		plugin.init(this, description, new File("plugins", description.getName()));
		for (Object name : ((Map<?, ?>) yml.getOrDefault("commands", Map.of())).keySet()) {
			commands.put((String) name, new Command((String) name));
		}
		pluginManager.plugins.add(plugin);
		pluginManager.enablePlugin(plugin);
	}

	public Player join(String name) {
		int n = joined++;
		Player player = new Player(this, name, new InetSocketAddress("127.0.0.1", 50000 + n), new Location(world, 16 * n, 64, 0));
		players.add(player);
		LOG.info(name + "[" + player.getAddress() + "] logged in at " + player.getLocation());
		return player;
	}

	public void stop() {
		LOG.info("Stopping the server");
		for (Plugin plugin : pluginManager.getPlugins()) {
			pluginManager.disablePlugin(plugin);
		}
	}

	/**
	 * A fixed version text, unlike Bukkit, which reports the running server's build.
	 */
	public String getBukkitVersion() {
		return "1.0-stand-in";
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Command getPluginCommand(String name) {
		return commands.get(name);
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	/**
	 * Only commands from plug-ins' plugin.yml are known here, and no permission is tested;
	 * Bukkit's dispatch also runs built-in commands and aliases and checks a plug-in command's
	 * permission.
	 */
	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split(" ");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			return false;
		}
		command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		return true;
	}

	/**
	 * Returns nothing, unlike Bukkit, which returns how many received the message.
	 */
	public void broadcastMessage(String message) {
		LOG.info(message);
		for (Player player : players) {
			player.sendMessage(message);
		}
	}

	/**
	 * Disables and enables the same plug-in instances, unlike Bukkit's reload, which unloads
	 * plug-ins and loads them again from their jars.
	 */
	public void reload() {
		LOG.info("Reloading");
		for (Plugin plugin : pluginManager.getPlugins()) {
			pluginManager.disablePlugin(plugin);
		}
		for (Plugin plugin : pluginManager.getPlugins()) {
			pluginManager.enablePlugin(plugin);
		}
	}

	public Player[] getOnlinePlayers() {
		return players.toArray(new Player[0]);
	}

	public Player getPlayer(String name) {
		for (Player player : players) {
			if (player.getDisplayName().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	public void banIP(String address) {
		try {
			Files.write(Paths.get("banned-ips.txt"), List.of(address), StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		LOG.info("Banned IP address " + address);
	}
}
