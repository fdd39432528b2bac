package com.torsavio.MCAdmin;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Reads the plug-in's files feed (RSS). Its first item is the newest file: the title ends with its version, as
 * in "MCAdmin v1.2", and the link is where to get it.
 */
public class UpdateChecker
{
	private final main plugin;
	private final String url;
	private String version, link;

	public UpdateChecker(main plugin, String url)
	{
		this.plugin = plugin;
		this.url = url;
	}

	/** True when the newest file's version differs from the plug-in's own; false where the feed can't be read. */
	public boolean updateNeeded()
	{
		try (InputStream in = new URL(url).openStream()) {
			Element item = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item").item(0);
			String title = item.getElementsByTagName("title").item(0).getTextContent().trim();
			version = title.substring(title.lastIndexOf(' ') + 1).replaceFirst("^v", "");
			link = item.getElementsByTagName("link").item(0).getTextContent().trim();
			return !version.equals(plugin.getDescription().getVersion());
		} catch (Exception e) {
			plugin.getLogger().warning("[MCAdmin] Could not check for updates: " + e);
			return false;
		}
	}

	public String getVersion()
	{
		return version;
	}

	public String getLink()
	{
		return link;
	}
}
