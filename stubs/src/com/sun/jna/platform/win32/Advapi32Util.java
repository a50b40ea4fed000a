/*
 * Stand-in for Windows here: registry reads from the text file named by the environment variable SA_REGISTRY,
 * whose lines are "[ROOT\key path]" followed by "name=value". A missing file is an empty registry.
 */
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class Advapi32Util {

	public static boolean registryValueExists(WinReg.HKEY root, String key, String value) {
		return read(root, key, value) != null;
	}

	public static String registryGetStringValue(WinReg.HKEY root, String key, String value) {
		String data = read(root, key, value);
		if (data == null)
			throw new RuntimeException("The system cannot find the file specified.");
		return data;
	}

	private static String read(WinReg.HKEY root, String key, String value) {
		String file = System.getenv("SA_REGISTRY"), section = null;
		if (file == null || !Files.exists(Paths.get(file)))
			return null;
		try {
			String path = rootName(root) + "\\" + key;
			for (String line : Files.readAllLines(Paths.get(file))) {
				if (line.startsWith("["))
					section = line.substring(1, line.length() - 1);
				else if (path.equalsIgnoreCase(section) && line.startsWith(value + "="))
					return line.substring(value.length() + 1);
			}
			return null;
		}
		catch (IOException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static String rootName(WinReg.HKEY root) throws IllegalAccessException {
		for (Field f : WinReg.class.getFields())
			if (f.get(null) == root)
				return f.getName();
		return "";
	}
}
