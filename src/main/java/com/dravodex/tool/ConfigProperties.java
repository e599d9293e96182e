/*
 * Extends java.util.Properties with typed getters that accept either text or an object that is
 * already typed. It adds a time parser that turns unit-suffixed values into milliseconds, and a
 * file watcher that reloads the entries when the file's modification time changes. loadFile clears
 * and refills the entries while holding the instance lock, and the put helpers take the same lock.
 * The typed getters return the caller's default only for an absent or blank value; text that does
 * not parse throws.
 */
package com.dravodex.tool;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties whose values may also be Integer, Long or Boolean objects. Times are read as "500ms",
 * "5s", "1m", "2h", or a plain number in the unit of the getter.
 */
public class ConfigProperties extends java.util.Properties {
	private static final long serialVersionUID = 1L;
	/**
	 * A whole number, optional whitespace, then an optional unit; the input is trimmed and
	 * lower-cased first, so "5 S" matches but "1.5s" and "-1s" do not.
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("^(\\d+)\\s*(ms|s|m|h)?$");
	/**
	 * The watcher thread's poll interval, in milliseconds.
	 */
	private static final long WATCH_TIMER = 1000L;

	/**
	 * Loads the file, then watches it: when it changes it is loaded again and updatedRun is
	 * called.
	 */
	public synchronized void load(File file, Runnable updatedRun) throws IOException {
		// The modification time is read before the first load, so a change made during that load
		// looks new at the watcher's first check.
		long loadedModified = file.lastModified();
		loadFile(file);
		// Each call starts one daemon thread, which polls until it is interrupted and does not
		// keep the JVM alive.
		Thread watcher = new Thread(new Runnable() {
			@Override
			public void run() {
				long lastModified = loadedModified;
				while (!Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(WATCH_TIMER);
						long modified = file.lastModified();
						// Any difference triggers a reload, including the time of 0 for a deleted
						// file; loadFile then leaves the entries empty, since text returns null
						// for a missing file.
						if (modified != lastModified) {
							lastModified = modified;
							loadFile(file);
							if (updatedRun != null) {
								updatedRun.run();
							}
						}
					} catch (InterruptedException e) {
						// sleep clears the interrupt flag when it throws, so the loop must break
						// here; the while test alone would not see the interrupt.
						break;
					} catch (Exception e) {
						// An error from the reload or the callback is logged and the watch goes
						// on; lastModified has already moved forward, so the same change is not
						// retried.
						com.dravodex.log.Logger.systemError(ConfigProperties.class, e.getMessage(), e);
					}
				}
			}
		}, String.format("ConfigProperties-%s", file.getName()));
		watcher.setDaemon(true);
		watcher.start();
	}

	private synchronized void loadFile(File file) throws IOException {
		String text = FileTools.text(file);
		// Clearing first makes keys removed from the file disappear, not just the changed ones.
		clear();
		if (text != null) {
			load(new StringReader(text));
		}
	}

	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * The stored text as it is; def only when the key is absent.
	 */
	public String getString(String key, String def) {
		Object value = get(key);
		// Unlike the typed getters, this returns a blank value as it is instead of replacing it
		// with def.
		return value == null ? def : value.toString();
	}

	public Boolean getBoolean(String key, Boolean def) {
		Object value = get(key);
		if (isBlank(value)) {
			return def;
		}
		// Any text other than "true", in any case, parses to false; e.g. "yes" gives false.
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
	}

	public Integer getInteger(String key, Integer def) {
		Object value = get(key);
		if (isBlank(value)) {
			return def;
		}
		// A stored Long is narrowed by intValue, and text outside the int range throws
		// NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public Long getLong(String key, Long def) {
		Object value = get(key);
		if (isBlank(value)) {
			return def;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	public Long getSeconds(String key, Long def) {
		// toMs gets a unit of 1000, so a bare number means seconds, and the result is divided back
		// down; e.g. "90s" gives 90000 ms and so 90, while "1500ms" gives 1.
		Long ms = toMs(get(key), 1000L);
		return ms == null ? def : ms / 1000L;
	}

	public Long getMilliSeconds(String key, Long def) {
		Long ms = toMs(get(key), 1L);
		return ms == null ? def : ms;
	}

	/**
	 * The values of key[0], key[1], ... in order; null when key[0] is absent.
	 */
	public List<String> getArray(String key) {
		if (!containsKey(String.format("%s[0]", key))) {
			return null;
		}
		List<String> list = new ArrayList<>();
		// The loop stops at the first missing index, so with key[0], key[1] and key[3] set, key[3]
		// is not returned.
		for (int i = 0; containsKey(String.format("%s[%s]", key, i)); i++) {
			list.add(getString(String.format("%s[%s]", key, i)));
		}
		return list;
	}

	/**
	 * A null value removes the key.
	 */
	public synchronized ConfigProperties putAndReturnSlef(Object key, Object value) {
		if (value == null) {
			remove(key);
		} else {
			put(key, value);
		}
		return this;
	}

	/**
	 * Each entry goes through putAndReturnSlef, so a null value in the map removes its key.
	 */
	public synchronized ConfigProperties putAllAndReturnSlef(Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			putAndReturnSlef(entry.getKey(), entry.getValue());
		}
		return this;
	}

	public static Long parseTimeToMs(String text, Long def) {
		Long ms = toMs(text, 1L);
		return ms == null ? def : ms;
	}

	/**
	 * A Number counts units of unitMs, and text with its own unit ignores unitMs; e.g. "2m" is
	 * 120000 from any getter, while "2" is 2000 from getSeconds and 2 from getMilliSeconds.
	 */
	private static Long toMs(Object value, long unitMs) {
		if (isBlank(value)) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue() * unitMs;
		}
		Matcher matcher = TIME_PATTERN.matcher(value.toString().trim().toLowerCase());
		if (!matcher.matches()) {
			// Text that does not match throws, unlike an absent or blank value, which yields the
			// default.
			throw new IllegalArgumentException(String.format("Invalid time '%s'", value));
		}
		long number = Long.parseLong(matcher.group(1));
		String unit = matcher.group(2);
		if (unit == null) {
			return number * unitMs;
		}
		switch (unit) {
		case "ms":
			return number;
		case "s":
			return number * 1000L;
		case "m":
			return number * 60000L;
		// Only "h" can reach this branch, since the pattern allows no other unit.
		default:
			return number * 3600000L;
		}
	}

	public static boolean isBlank(Object value) {
		return CommonTools.isBlank(value);
	}

	/**
	 * True when both hold the same entries, or both are null.
	 */
	public static boolean compareProperties(java.util.Properties a, java.util.Properties b) {
		// Properties equality compares the entries as maps, and Objects.equals handles the null
		// cases.
		return Objects.equals(a, b);
	}
}
