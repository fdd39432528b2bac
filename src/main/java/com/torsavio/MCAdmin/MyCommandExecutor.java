/*
 * Handles the getstats command by reading the first argument as a subcommand and replying with
 * figures from one SystemStats instance built with this executor. Each accepted branch sends its
 * lines to the sender and returns true. Non-player senders skip the permission check, while
 * players need mcadmin.comp, or mcadmin.admin for the drive subcommand. A call with no arguments,
 * or with an argument that no branch accepts, ends in a false return.
 */
package com.torsavio.MCAdmin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MyCommandExecutor implements CommandExecutor
{
   private main plugin;
   /**
    * Created once per executor, so uptime counts from when this executor was built, and the values
    * cached in its constructor stay as they were at that moment.
    */
   SystemStats stats = new SystemStats();
   public MyCommandExecutor(main plugin) {
      this.plugin = plugin;
   }
   
public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
{
    if(args.length>0)
    {
    	if((!(sender instanceof Player) || sender.hasPermission("mcadmin.comp")) && cmd.getName().equalsIgnoreCase("getstats") && args[0].equalsIgnoreCase("java"))
        {
    		sender.sendMessage("Java Version: "+stats.getJavaVersion());
            return true;
        }
    	else if((!(sender instanceof Player) || sender.hasPermission("mcadmin.comp")) && cmd.getName().equalsIgnoreCase("getstats") && args[0].equalsIgnoreCase("cpu_load"))
        {
    		// The load fraction is scaled and cast, which truncates, so 0.4567 shows as 45%. The
    		// call blocks the calling thread for about half a second.
    		sender.sendMessage("CPU Load: "+(int) (stats.getCPULoad() * 100) + "%");
            return true;
        }
    	else if((!(sender instanceof Player) || sender.hasPermission("mcadmin.comp")) && cmd.getName().equalsIgnoreCase("getstats") && args[0].equalsIgnoreCase("cpu_info"))
        {
    		sender.sendMessage("CPU Info: "+stats.getCPUIdentity());
    		sender.sendMessage("Cores: "+stats.getUsableCores());
            return true;
        }
    	else if((!(sender instanceof Player) || sender.hasPermission("mcadmin.comp")) && cmd.getName().equalsIgnoreCase("getstats") && args[0].equalsIgnoreCase("ram"))
        {
    		sender.sendMessage("Total System RAM: "+stats.getTotalSystemRAM());
    		sender.sendMessage("Free System RAM: "+stats.getTotalFreeSystemRAM());
    		// The percentage strips letters and spaces from the MB strings before dividing: used
    		// "3000 MB" and total "8000 MB" give 3000/8000*100 = 37.5, shown as 37. Used RAM is
    		// measured again here, while total RAM is the value cached when stats was built.
    		sender.sendMessage("Used System RAM: "+stats.getTotalUsedSystemRAM()+" "+Integer.toString((int) ((Double.parseDouble(stats.getTotalUsedSystemRAM().replaceAll("[a-zA-Z ]","")) / Double.parseDouble(stats.getTotalSystemRAM().replaceAll("[a-zA-Z ]","")) * 100)))+"% In Use");
            return true;
        }
    	else if((!(sender instanceof Player) || sender.hasPermission("mcadmin.comp")) && cmd.getName().equalsIgnoreCase("getstats") && args[0].equalsIgnoreCase("dir"))
        {
    		String roots[][] = stats.getFileSystemRoot();
    		sender.sendMessage("Listing Disks:");
    		for(int i=0;i<roots.length;i++)
    		{
    			// Only the first entry of each row, the labelled root path, is listed.
    			sender.sendMessage("	"+roots[i][0]);
    		}
            return true;
        }
    	else if((!(sender instanceof Player) || sender.hasPermission("mcadmin.comp")) && cmd.getName().equalsIgnoreCase("getstats") && args[0].equalsIgnoreCase("uptime"))
        {
    		// getUptime is in milliseconds, so dividing by 1000 gives the whole seconds that
    		// formatUptime expects.
    		sender.sendMessage("Uptime: "+stats.formatUptime(stats.getUptime()/1000));
            return true;
        }
    	else if((!(sender instanceof Player) || sender.hasPermission("mcadmin.admin")) && cmd.getName().equalsIgnoreCase("getstats") && args[0].equalsIgnoreCase("drive") && args.length>1)
        {
    		String roots[][] = stats.getFileSystemRoot();
    		for(int i=0;i<roots.length;i++)
    		{
    			// The text after the first colon of the row's label is the root path. It is
    			// compared, ignoring case, with the second argument, joined by a space to a third
    			// argument when one is given, so for "File system root: C:\" the argument C:\
    			// matches. A name that matches no root sends nothing but still returns true.
    			if(roots[i][0].substring(roots[i][0].indexOf(":")+1,roots[i][0].length()).trim().equalsIgnoreCase(args[1]+(args.length>2 ? " "+args[2] : "")))
    			{
    				sender.sendMessage("Listing Disk Info:");
    				for(int j=0;j<roots[i].length;j++)
    				{
    					sender.sendMessage("        "+roots[i][j]);
    				}
    			}
    		}
            return true;
        }
    	else if((!(sender instanceof Player) || sender.hasPermission("mcadmin.comp")) && cmd.getName().equalsIgnoreCase("getstats") && args[0].equalsIgnoreCase("help"))
        {
    		sender.sendMessage("Commands:");
    		sender.sendMessage("	/getstats java");
    		sender.sendMessage("	/getstats cpu_load");
    		sender.sendMessage("	/getstats cpu_info");
    		sender.sendMessage("	/getstats ram");
    		sender.sendMessage("	/getstats dir");
    		sender.sendMessage("	/getstats drive <drive letter from /getstats dir>");
            return true;
        }
    }
    else if(args.length==0)
    {
    	sender.sendMessage("Need more details.");
    	sender.sendMessage("Type '/getstats help' for more.");
    }
    // Returning false lets Bukkit show the command's usage text.
    return false;
}  
}
