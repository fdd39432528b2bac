/*
 * Holds server.properties in memory: load must run first to fill the one Properties object, the
 * getters read from it, and each setter changes it and then rewrites the whole file from memory.
 */
package com.torsavio.MCAdmin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/** The game server's server.properties, in Java properties form. Each set writes the file back at once. */
public class PropertyHandler
{
	private final File file;
	private final Properties properties = new Properties();

	public PropertyHandler(String fileName)
	{
		file = new File(fileName);
	}

	public void load() throws IOException
	{
		try (FileReader in = new FileReader(file)) {
			properties.load(in);
		}
	}

	/**
	 * A missing key, or any text but "true" in any letter case, gives false.
	 */
	public boolean getBoolean(String key)
	{
		return Boolean.parseBoolean(properties.getProperty(key));
	}

	public int getInt(String key)
	{
		// Throws NumberFormatException where the key is missing or is not a whole number.
		return Integer.parseInt(properties.getProperty(key));
	}

	public String getString(String key)
	{
		return properties.getProperty(key);
	}

	public void setBoolean(String key, boolean value) throws IOException
	{
		setString(key, String.valueOf(value));
	}

	public void setInt(String key, int value) throws IOException
	{
		setString(key, String.valueOf(value));
	}

	public void setString(String key, String value) throws IOException
	{
		properties.setProperty(key, value);
		// store writes every key held in memory, so anything changed on disk since load is
		// overwritten.
		try (FileWriter out = new FileWriter(file)) {
			properties.store(out, "Minecraft server properties");
		}
	}
}
