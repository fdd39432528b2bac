/*
 * Runs a line-based remote administration listener for a Bukkit server on its own thread: run
 * picks a TCP port from configuration, opens a ServerSocket and then serves one client connection
 * at a time. Each received line is first passed through MCrypt decryption, falling back to the raw
 * text, then split on ';' with the first field as a case-insensitive command word. An auth command
 * with the configured user and password unlocks the administrative commands for that connection
 * only. Those commands dispatch console commands, edit server properties through a PropertyHandler
 * loaded before the accept loop, act on players and plugins, or answer queries with one or more
 * text lines. Any exception while handling a connection closes that socket, and the loop moves on
 * to the next client.
 */
package com.torsavio.MCAdmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.defaults.PardonCommand;
import org.bukkit.configuration.Configuration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Extends Thread so run() executes the blocking accept loop off the caller's thread; the
 * constructor only stores collaborators and may log an update notice.
 */
public class server extends Thread {

	Server bukkit_server;
	/**
	 * Static, so the listening socket can be reached without an instance; closing it makes the
	 * blocked accept throw, and run returns.
	 */
	public static ServerSocket server;
	Logger logger;
	/**
	 * Checked only between connections: setting it stops the loop after the current client
	 * disconnects, not while one is connected.
	 */
	public static boolean closed = false;
	Configuration config;
	/**
	 * Loaded once in run after the port is bound; the set and get branches read and write server
	 * properties through it.
	 */
	private static PropertyHandler props;
	/**
	 * Hold the last command word and the decrypted line; both are overwritten for every received
	 * line.
	 */
	String cmd, decrypted;
	int port;
	SystemStats stats;
	protected UpdateChecker updateChecker;

	public server(Server bukkit, Configuration config, Logger log) {
		this.bukkit_server = bukkit;
		this.config = config;
		this.logger = log;
		this.stats = new SystemStats();
		this.updateChecker = new UpdateChecker(main.main, "http://dev.bukkit.org/server-mods/mcadmin-minecraft-admin/files.rss");
		// The flag is compared with the exact string "true", so any other value, such as "yes",
		// skips the update check.
		if (config.getString("updater on").equals("true")) {
			if(updateChecker.updateNeeded()) {
				logger.info("A new version is available: " + updateChecker.getVersion());
				logger.info("Get it from: " + updateChecker.getLink());
			}
		} 
	}

	public void run() {
		try {
			// A missing or non-numeric connection.port value, such as "abc", makes parseInt throw,
			// and the port falls back to 8778.
			try { // Load Port from Config
				port = Integer.parseInt(config.getString("connection.port"));
				logger.info("[MCAdmin] Using Port: " + port);
			} catch (Exception e) { // If Can't Find Property, Assume [default]
				logger.severe("[MCAdmin] Could Not Read Port #, Using Port 8778");
				port = 8778;
			}
			
			// Try to open port (port), if not open a socket with Default port (8778)
			if(isAvailable(port)){
				server = new ServerSocket(port);
			}
			else {
				logger.severe("[MCAdmin] Port In Use, Trying Port 8778");
				// When neither the configured port nor 8778 can be bound, the plugin disables
				// itself and the thread ends without listening.
				if(!isAvailable(8778)){
					PluginManager pm = bukkit_server.getPluginManager();
					Plugin p = pm.getPlugin("MCAdmin");
					pm.disablePlugin(p);
					return;
				} else {
					server = new ServerSocket(8778);
				}
			}
			
			// Loaded only after a socket is open; an IOException here also ends run before any
			// client is accepted.
			props = new PropertyHandler("server.properties");
			props.load();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		while (!closed) {
			Socket sock;
			try {
				// Blocks until a client connects; an IOException here, including one caused by
				// closing the shared socket, ends the thread instead of retrying.
				sock = server.accept();
			} catch (IOException e) {
				return;
			}
			BufferedReader reader;
			PrintWriter writer;
			try {
				reader = new BufferedReader(new InputStreamReader(sock
						.getInputStream()));
				writer = new PrintWriter(new OutputStreamWriter(
						sock.getOutputStream()));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			String line;
			// Per-connection state: each new client starts unauthenticated with a fresh MCrypt, so
			// authentication never carries over between connections.
			boolean auth = false;
			String user = "derp";
			MCrypt mcrypt = new MCrypt();
			// try-with-resources closes the socket when the client disconnects or when any
			// exception escapes a command, such as a missing field that raises
			// ArrayIndexOutOfBoundsException.
			try (sock) {
				while ((line = reader.readLine()) != null) {
					try {
						decrypted = new String(mcrypt.decrypt(line));
					} catch (Exception e) {
						// Undecryptable lines are taken as plain text, except a plain-text auth line
						if (line.trim().split(";")[0].equalsIgnoreCase("auth")) {
							continue;
						}
						decrypted = line;
					}
					// Fields are split on ';', so a field cannot contain ';' itself; for "cmd;say
					// hi;there" only "say hi" reaches the console.
					String[] bits = decrypted.trim().split(";");
					cmd = bits[0].toLowerCase();
					if (cmd.equals("auth")) {
						// The user name is compared ignoring case and the password exactly; a
						// failed auth falls through and is ignored, because "auth" matches none of
						// the later branches.
						if (bits[1].equalsIgnoreCase(config.getString("auth.user"))
								&& bits[2].equals(config.getString("auth.pass"))) 
						{
							// The name as the client typed it is kept and appears in every log
							// line for this connection.
							user = bits[1];
							auth = true;
							continue;
						}
					}
					else if(cmd.equals("dynmap")) {
						// Answered before the auth check, so this query also works on an
						// unauthenticated connection.
						writer.println(config.getString("dynmap.url"));
						writer.flush();
						continue;
					}

					if (auth) {
						if (cmd.equals("cmd")) {
							ConsoleCommandSender ccs = bukkit_server.getConsoleSender();
							logger.info("[MCAdmin] [" + user + "] Command: "+ bits[1]);
							// Dispatched as the console sender, so the command runs with console
							// rights; no reply is written.
							bukkit_server.dispatchCommand(ccs,bits[1]);
							continue;
						}
						
						if (cmd.equals("set")) {
							String prop = bits[1].toLowerCase();
							// The name is matched against the boolean keys first, then the integer
							// keys, then motd; a name in none of these is ignored, and set never
							// writes a reply.
							String[] bools = new String[]{"generate-structures","spawn-monsters","online-mode","allow-flight","allow-nether","pvp","spawn-animals","white-list",};
							for (int i = 0; i < bools.length; i++)
							{
								if (prop.equals(bools[i]))
								{
									// bool maps only "true", in any case, to true, so
									// "set;pvp;yes" stores false.
									props.setBoolean(prop, bool(bits[2]));
									logger.info("[MCAdmin] [" + user + "] Set Property ("+prop+"): "+bits[2]);
									// Pushing the index past the array length ends the loop after
									// the first match.
									i = 9001;
								}
							}
							String[] ints = new String[]{"server-port","view-distance","max-players","gamemode","difficulty","max-build-height"};
							for (int i = 0; i < ints.length; i++)
							{
								if (prop.equals(ints[i]))
								{
									// A non-numeric value throws NumberFormatException, which ends
									// the whole connection.
									props.setInt(prop, Integer.parseInt(bits[2]));
									logger.info("[MCAdmin] [" + user + "] Set Property ("+prop+"): "+bits[2]);
									i = 9001;
								}
							}
							if (prop.equals("motd"))
							{
								props.setString(prop, bits[2]);
								logger.info("[MCAdmin] [" + user + "] Set Property ("+prop+"): "+bits[2]);
							}
							continue;
						}
						
						if (cmd.equals("restart")) {
							bukkit_server.broadcastMessage(ChatColor.RED + "[MCAdmin] The server is restarting!");
							for(Player onlinePlayer : bukkit_server.getOnlinePlayers()) {
								String kickMessage = "The server is restarting! Rejoin in one minute!";
								onlinePlayer.kickPlayer(kickMessage);
							}
							// Every online player is kicked first, and only then is Server.reload
							// called.
							bukkit_server.reload();
							continue;
						}
						if (cmd.equals("ban-ip")) {
							// getPlayer returns null for a name that is not online, so the next
							// call throws and closes the connection.
							Player player = bukkit_server.getPlayer(bits[1]);
							// For an address printed as "/a.b.c.d:port", substring(1) drops the
							// slash and the split keeps the host part before ':'.
							bukkit_server.banIP(player.getAddress().toString().substring(1).split(":")[0]);
							player.kickPlayer("IP Banned by " + user + ".");
							logger.info("[MCAdmin] [" + user + "] IP Banned Player: " + player.getDisplayName());
							continue;
						}
						if (cmd.equals("pardon"))
						{
							String player_name = bits[1];
							String[] pardon = new String[]{player_name}; 
							// The built-in pardon command is run directly with the console sender;
							// the pardon is logged only when it returns true.
							boolean pardoned = new PardonCommand().execute(bukkit_server.getConsoleSender(),"pardon",pardon);
							if (pardoned) {
								logger.info("[MCAdmin] [" + user + "] Pardoned Player: " + player_name);
							}
							continue;
						}
						if (cmd.equals("smite")) 
						{
							Player player = bukkit_server.getPlayer(bits[1]);
							player.getWorld().strikeLightning(player.getLocation());
							logger.info("[MCAdmin] [" + user + "] Smited Player: " + player.getDisplayName());
							continue;
						}
						if (cmd.equals("explode")) 
						{
							Player player = bukkit_server.getPlayer(bits[1]);
							player.getWorld().createExplosion(player.getLocation(),10F);
							logger.info("[MCAdmin] [" + user + "] Exploded Player: " + player.getDisplayName());
							continue;
						}
						if (cmd.equals("kill")) 
						{
							Player player = bukkit_server.getPlayer(bits[1]);
							player.setHealth(0);
							logger.info("[MCAdmin] [" + user + "] Killed Player: " + player.getDisplayName());
							continue;
						}
						
						if (cmd.equals("arrow")) 
						{
							Player player = bukkit_server.getPlayer(bits[1]);
							int times;
							try {
								// A count that is not a number skips the command silently but
								// keeps the connection open, unlike the other parse errors.
								times = Integer.parseInt(bits[2]);
							} catch (Exception e) {
								continue;
							}
							// Each arrow is launched from the player, so a count of 0 or less
							// launches none but is still logged.
							for(int i = 0; i < times; i++) {
								player.launchProjectile(Arrow.class);
							}
							logger.info("[MCAdmin] [" + user + "] Arrowed Player: " + player.getDisplayName());
							continue;
						}
						
						if (cmd.equals("fireball")) 
						{
							Player player = bukkit_server.getPlayer(bits[1]);
							int times;
							try {
								// The count is handled the same way as in the arrow command.
								times = Integer.parseInt(bits[2]);
							} catch (Exception e) {
								continue;
							}
							for(int i = 0; i < times; i++) {
								player.launchProjectile(Fireball.class);
							}
							logger.info("[MCAdmin] [" + user + "] FireBall Player: " + player.getDisplayName());
							continue;
						}
						if (cmd.equals("get")) 
						{
							String prop = bits[1].toLowerCase();
							if (prop.equals("boobies"))
							{
								writer.println("(.Y.)");
								writer.flush();
							}
							else if (prop.equals("version"))
							{
								writer.println(main.main.getDescription().getVersion());
								writer.flush();
							}
							else if (prop.equals("stats") && bits.length > 2)
							{
								// Without a third field the stats branch is not taken, and
								// "get;stats" falls through to the property lookup, which writes
								// nothing.
								if (bits[2].equals("drives"))
								{
									String[][] roots = stats.getFileSystemRoot();
									if (bits.length > 3 && bits[3].equals("num"))
									{
										// Reports the number of rows times the length of the first
										// row, e.g. 3 roots of 4 fields each give 12; an empty
										// root array makes roots[0] throw.
										writer.println(roots.length*roots[0].length);
										writer.flush();
									}
									else
									{
										// Writes the number of roots first, then every field of
										// every root on its own line, so 3 roots of 4 fields give
										// 1 + 12 lines.
										writer.println(roots.length);
										writer.flush();
										for(int i = 0; i < roots.length; i++)
										{
											for (int j = 0; j < roots[i].length; j++)
											{
												writer.println(roots[i][j]);
											}
										}
									}
								}
								else 
								{
									if (bits[2].equals("ram"))
									{
										// Three lines in a fixed order: total, used and free RAM.
										String[] ram = new String[3];
										ram[0] = stats.getTotalSystemRAM();
										ram[1] = stats.getTotalUsedSystemRAM();
										ram[2] = stats.getTotalFreeSystemRAM();
										for(int i = 0; i < ram.length; i++)
										{
											writer.println(ram[i]);
										}
									}
									else
									{
										if (bits[2].equals("cpu"))
										{
											String[] cpu = new String[3];
											cpu[0] = stats.getCPUIdentity();
											// The load is scaled to a whole percent by truncation,
											// e.g. 0.237 becomes 23.
											cpu[1] = String.valueOf((int)(stats.getCPULoad()*100));
											cpu[2] = String.valueOf(stats.getUsableCores());
											for(int i = 0; i < cpu.length; i++)
											{
												writer.println(cpu[i]);
											}
										}
										else
										{
											if (bits[2].equals("bukkit"))
											{
												writer.println(stats.getUptime());
											}
										}
									}
								}
								// One flush covers every stats sub-branch; an unknown sub-key
								// writes nothing.
								writer.flush();
							}
							else if (prop.equals("banlist"))
							{
								FileReader fr = new FileReader("banned-players.txt"); 
								BufferedReader br = new BufferedReader(fr);
								// A second reader counts the lines first: skipping to the end
								// leaves getLineNumber at the number of line terminators, so a
								// last line with no terminator is neither counted nor read.
								LineNumberReader lnr = new LineNumberReader(new FileReader(new File("banned-players.txt")));
								lnr.skip(Long.MAX_VALUE);
								int line_count = lnr.getLineNumber();
								lnr.close();
								String banlist = "";
								for (int i = 0; i < line_count; i++)
								{
									String line_full = br.readLine();
									// Blank lines and lines starting with # are left out; from
									// each remaining line the name before the first '|' is kept,
									// e.g. "name1|..." adds "name1;".
									if ((line_full.equals(null)) || (!line_full.equals("")))
									{
										if (!line_full.startsWith("#"))
										{
											String[] fields = line_full.split("\\|");
											banlist += fields[0]+";";
										}
									}
								}
								br.close();
								// The added "\n" plus println ends the reply with an empty line
								// after the ;-terminated list.
								writer.println(banlist+"\n");
								writer.flush();
							}
							else if (prop.equals("ops"))
							{
								FileReader fr = new FileReader("ops.txt"); 
								BufferedReader br = new BufferedReader(fr);
								LineNumberReader lnr = new LineNumberReader(new FileReader(new File("ops.txt")));
								lnr.skip(Long.MAX_VALUE);
								int line_count = lnr.getLineNumber();
								lnr.close();
								String ops = "";
								for (int i = 0; i < line_count; i++)
								{
									String line_full = br.readLine();
									// Every non-empty line is sent whole with a trailing ';';
									// unlike the ban list, these lines are not split on '|'.
									if ((!line_full.equals(null)) && (!line_full.equals("")))
									{
										ops += line_full+";";
									}
								}
								br.close();
								writer.println(ops+"\n");
								writer.flush();
							}
							else if (prop.equals("players"))
							{
								Player[] players = bukkit_server.getOnlinePlayers();
								String cplayers = "";
								if (players.length > 0)
								{
									// Names are joined with ';' and have no trailing separator;
									// with nobody online, only the blank line terminators are
									// sent.
									cplayers += players[0].getDisplayName();
									for (int i = 1; i < players.length; i++)
									{
										cplayers += ";"+players[i].getDisplayName();
									}
								}
								writer.println(cplayers+"\n");
								writer.flush();
							}
							else if (prop.equals("console"))
							{
								// The whole log is read into memory before the tail is taken.
								Scanner src = new Scanner(new FileReader("server.log"));
								List<String> lines = new ArrayList<String>();
								while (src.hasNextLine()) {
									lines.add(src.nextLine());
								}
								src.close();
								String output = "";
								// Last 50 lines of the log, or fewer if the log is shorter
								for (int r = Math.max(0, lines.size()-50); r < lines.size(); r++)
								{
									output += lines.get(r) + "\n";
								}
								// print rather than println: each line already ends in "\n", and
								// an empty log writes nothing.
								writer.print(output);
								writer.flush();
								
							}
							else if (prop.equals("plugins"))
							{
								PluginManager pm = bukkit_server.getPluginManager();
								Plugin[] plugs = pm.getPlugins();
								String enabled = ""; String disabled = "";
								
								// Enabled and disabled names are collected separately, each joined
								// by "%^%", and sent as "enabled;disabled", e.g. "A%^%B;C".
								for (int i = 0; i < plugs.length; i++) {
									if (plugs[i].isEnabled()) {
										if (enabled == "") {
											enabled += plugs[i].getName();
										} else {
											enabled += "%^%" + plugs[i].getName();
										}
									} else {
										if (disabled == "") {
											disabled += plugs[i].getName();
										} else {
											disabled += "%^%" + plugs[i].getName();
										}
									}
								}
								writer.println(enabled + ";" + disabled);
								writer.flush();
							}
							else 
							{
								// Reads use the same three key groups as set: booleans as "true"
								// or "false", integers as numbers, and motd as text; an unknown
								// key gets no line, only the flush.
								String[] bools = new String[]{"generate-structures","spawn-monsters","online-mode","allow-flight","allow-nether","pvp","spawn-animals","white-list",};
								for (int i = 0; i < bools.length; i++)
								{
									if (prop.equals(bools[i]))
									{
										String msg = "false";
										if (props.getBoolean(prop))
										{
											msg = "true";
										}
										writer.println(msg);
										i = 9001;
									}
								}
								String[] ints = new String[]{"server-port","view-distance","max-players","gamemode","difficulty","max-build-height"};
								for (int i = 0; i < ints.length; i++)
								{
									if (prop.equals(ints[i]))
									{
										writer.println(props.getInt(prop));
										i = 9001;
									}
								}
								if (prop.equals("motd"))
								{
									writer.println(props.getString(prop));
								}
								writer.flush();
							}
							continue;
						}
						
						if (cmd.equals("plugin")) {
							String prop = bits[1].toLowerCase();
							PluginManager pm = bukkit_server.getPluginManager();
							// The plugin is looked up by the exact name in bits[2]; any action
							// other than enable or disable does nothing, and no reply is written.
							Plugin p = pm.getPlugin(bits[2]);
							if (prop.equals("enable")) {
								// Enable
								pm.enablePlugin(p);
							} else if (prop.equals("disable")) {
								// Disable
								pm.disablePlugin(p);
							}
							continue;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failing command ends only this connection; the accept loop goes on with the
				// next client.
				continue;
			}
		}
	}

	/**
	 * Only "true", in any case, yields true; any other text, including "1" or "yes", yields false.
	 */
	private boolean bool(String b){
		if (b.equalsIgnoreCase("true"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Probes a port by binding both a TCP ServerSocket and a UDP DatagramSocket and closing them
	 * again, returning true only if both binds succeed; ports outside 1..65535 throw
	 * IllegalArgumentException instead of returning false.
	 */
	public static boolean isAvailable(int port) {
	    if (port < 1 || port > 65535)
	        throw new IllegalArgumentException("Invalid start port: " + port);

	    ServerSocket ss = null;
	    DatagramSocket ds = null;
	    try {
	        ss = new ServerSocket(port);
	        ss.setReuseAddress(true);
	        ds = new DatagramSocket(port);
	        ds.setReuseAddress(true);
	        return true;
	    } 
	    catch (IOException e) {} 
	    finally {
	        // Both sockets are closed whether or not the probe succeeded, so the port is free
	        // again for the caller to bind.
	        if (ds != null) { ds.close(); }    
	        if (ss != null) {
	            try { ss.close(); } 
	            catch (IOException e) {}
	        }
	    }
	    return false;
	}
}
