package com.dravodex.tool;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class CommonTools {
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static String hostname = null;

	/**
	 * Random letters and digits, length characters long.
	 */
	public static String generateId(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Null, or a value whose text is empty or only whitespace.
	 */
	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	public static synchronized String getHostname() {
		if (hostname == null) {
			try {
				hostname = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				hostname = isBlank(System.getenv("HOSTNAME")) ? "localhost" : System.getenv("HOSTNAME");
			}
		}
		return hostname;
	}

	/**
	 * The folder holding the jar of the class, or its classes folder when it is not in a jar.
	 */
	public static String getJarPath(Class<?> clazz) {
		try {
			File location = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
			return (location.isFile() ? location.getParentFile() : location).getAbsolutePath();
		} catch (Exception e) {
			return new File("").getAbsolutePath();
		}
	}

	/**
	 * A class loader over one jar, or over every jar of a folder.
	 */
	public static URLClassLoader loadJars(String path) throws Exception {
		File file = new File(path);
		List<URL> urls = new ArrayList<>();
		if (file.isDirectory()) {
			File[] jars = file.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
			if (jars != null) {
				for (File jar : jars) {
					urls.add(jar.toURI().toURL());
				}
			}
		} else {
			urls.add(file.toURI().toURL());
		}
		return new URLClassLoader(urls.toArray(new URL[0]), CommonTools.class.getClassLoader());
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The settings file: the path in the system property key when it is set, else fileName in the
	 * working directory, else fileName beside the jar of clazz; null when there is none.
	 */
	public static File getSystemProperties(Class<?> clazz, String key, String fileName) {
		String path = System.getProperty(key);
		if (!isBlank(path)) {
			return new File(path);
		}
		File file = new File(fileName);
		if (file.isFile()) {
			return file.getAbsoluteFile();
		}
		file = new File(getJarPath(clazz), fileName);
		return file.isFile() ? file : null;
	}
}
