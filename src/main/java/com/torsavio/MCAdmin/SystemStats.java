/*
 * Collects host and runtime figures for the command handler: Java version, core count, processor
 * identity, physical RAM, disk roots and time since creation. The constructor takes a snapshot
 * through update(). The free and used RAM getters, the disk getter and the CPU load getter measure
 * again on every call, while the other getters return the snapshot. Sizes are whole MB from
 * integer division.
 */
package com.torsavio.MCAdmin;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

public class SystemStats
{
	  private String javaVersion,
	   totalSystemRAM,
	   totalUsedSystemRAM,
	   totalFreeSystemRAM,
	   CPUIdentity,
	   bukkitInfo;
	  private String[][] fileSystemRoot;
	  private int usableCores, uptime;
	  private long startTime;
	  /**
	   * The com.sun.management subtype of the bean is needed for the physical memory and system
	   * CPU load readings.
	   */
	  private OperatingSystemMXBean os = (OperatingSystemMXBean)
	   ManagementFactory.getOperatingSystemMXBean();
	  /**
	   * Integer division by 1048576 truncates, so 1572864 bytes becomes 1 MB.
	   */
	  private static final int mb = 1024*1024;
	 public SystemStats()
	  {
	    // The snapshot is taken before startTime is set, so uptime leaves out the time that
	    // update() takes.
	    update();
	    startTime = System.currentTimeMillis();
	  }
	 public void update()
	  {
		bukkitInfo = Bukkit.getBukkitVersion();
	    usableCores = Runtime.getRuntime().availableProcessors();
	    // System.getenv returns null where this variable is not set.
	    CPUIdentity = System.getenv("PROCESSOR_IDENTIFIER");
	    totalFreeSystemRAM = (os.getFreePhysicalMemorySize() / mb)+" MB";
	    totalUsedSystemRAM = ((os.getTotalPhysicalMemorySize()-os.getFreePhysicalMemorySize()) / mb)+" MB";
	    javaVersion = System.getProperty("java.runtime.version");
	    totalSystemRAM = (os.getTotalPhysicalMemorySize() / mb)+" MB";
	    updateFileSystems();
	  }
	  public int getUsableCores()
	  {
	    return usableCores;
	  }
	  public String[][] getFileSystemRoot()
	  {
	    // Rebuilt on each call so the space figures are current.
	    updateFileSystems();
	    return fileSystemRoot;
	  }
	  public String getTotalSystemRAM()
	  {
	    return totalSystemRAM;
	  }
	  public String getTotalFreeSystemRAM()
	  {
	   totalFreeSystemRAM = (os.getFreePhysicalMemorySize() / mb)+" MB";
	    return totalFreeSystemRAM;
	  }
	  public String getTotalUsedSystemRAM()
	  {
	   totalUsedSystemRAM = ((os.getTotalPhysicalMemorySize()-os.getFreePhysicalMemorySize()) / mb)+" MB";
	    return totalUsedSystemRAM;
	  }
	  public String getJavaVersion()
	  {
	    return javaVersion;
	  }
	  public double getCPULoad()
	  {
		// The first reading starts the interval that the second one, half a second later, measures.
		os.getSystemCpuLoad();
		try { Thread.sleep(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	    return os.getSystemCpuLoad();
	  }
	  public String getCPUIdentity()
	  {
	    return CPUIdentity;
	  }
	  private void updateFileSystems()
	  {
	    int j=0;
	    File[] roots = File.listRoots();
	    // One row per root, each holding four labelled strings: path, total, free and used space.
	    fileSystemRoot = new String[roots.length][4];
	    for (File root : roots)
	    {
	    	// Used space is the difference of the already truncated MB totals, so it can differ by
	    	// one from truncating the byte difference.
	    	for(int i=0;i<4;i++)
	    		if(i==0)
	    			fileSystemRoot[j][i] = "File system root: " + root.getAbsolutePath();
	    		else if(i==1)
	    			fileSystemRoot[j][i] = "Total space : " + (root.getTotalSpace()/mb)+" MB";
	    		else if(i==2)
	    			fileSystemRoot[j][i] = "Free space : " + (root.getFreeSpace()/mb)+" MB";
	    		else if(i==3)
	    			fileSystemRoot[j][i] = "Used space : " + ((root.getTotalSpace()/mb)-(root.getFreeSpace()/mb))+" MB";
	    	j++;
	    }
	  }
	 public long getUptime()
	 {
	   return System.currentTimeMillis()-startTime;
	 }
	public String getBukkitInfo()
	{
		return bukkitInfo;
	}
	 public String formatUptime(long seconds)
	 {
	    int day = (int)TimeUnit.SECONDS.toDays(seconds);        
	    // Each unit subtracts what the next larger unit already counts: 90061 seconds gives 1 day,
	    // 25-24 = 1 hour, 1501-1500 = 1 minute and 90061-90060 = 1 second.
	    long hours = TimeUnit.SECONDS.toHours(seconds) - (day *24);
	    long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds)*60);
	    long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) *60);
	    // Values under ten get a leading zero, so 90061 seconds reads 01:01:01:01. Day counts
	    // above 99 simply widen the first field.
	    return (day<10 ? "0"+day : day)+":"+(hours<10 ? "0"+hours : hours)+":"+(minute<10 ? "0"+minute : minute)+":"+(second<10 ? "0"+second : second);
	 }
}
