package org.bukkit.configuration;

import java.util.Map;

/** Stand-in for Bukkit's Configuration: a YAML document as SnakeYAML reads it, looked up by dotted paths. */
public class Configuration {
	private final Object root;

	public Configuration(Object root) {
		this.root = root;
	}

	/** The value at a path such as "connection.port" as text, or null where there is none. */
	public String getString(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value == null ? null : value.toString();
	}
}
