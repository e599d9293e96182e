/*
 * Caches one Logger per class name and loads the logger settings once, before the first logger is
 * handed out or the config flag is read, passing them to Logger and LogRecord. Two flags guard
 * that load. inited is set under the lock and makes any later init return at once, while the
 * volatile ready lets later callers skip the lock altogether. loadedConfig turns true only when a
 * settings file was found and every setter ran without throwing.
 */
package com.dravodex.log;

import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one Logger a class name. The first use loads Logger.properties (system property
 * APP_LOGGER, else the working directory, else beside the jar): Level, ClassNameEnableRegex,
 * ClassNameDisableRegex, SystemOut, LogFolder and MessageFormat.
 */
public final class LoggerFactory {
	private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();
	private static boolean inited = false;
	/**
	 * This is set in the finally of init, so it turns true whether a file was found, missing or
	 * failed to load.
	 */
	private static volatile boolean ready = false;
	private static boolean loadedConfig = false;

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String clazzName) {
		if (!ready) {
			init();
		}
		// computeIfAbsent creates the Logger for a name at most once, so repeated calls with the
		// same name return the same instance.
		return LOGGERS.computeIfAbsent(clazzName, Logger::new);
	}

	public static boolean isLoadedConfig() {
		if (!ready) {
			init();
		}
		return loadedConfig;
	}

	private static synchronized void init() {
		if (inited) {
			return;
		}
		inited = true;
		File file = CommonTools.getSystemProperties(LoggerFactory.class, "APP_LOGGER", "Logger.properties");
		try {
			String text = file == null ? null : FileTools.text(file);
			// With no settings file, or a named path that is not a file, the defaults stay and the
			// finally still marks the factory ready.
			if (text == null) {
				return;
			}
			ConfigProperties config = new ConfigProperties();
			config.load(new StringReader(text));
			Logger.setLevel(config.getString("Level"));
			Logger.setClassNameEnableRegex(config.getString("ClassNameEnableRegex"));
			Logger.setClassNameDisableRegex(config.getString("ClassNameDisableRegex"));
			// SystemOut is off when the key is absent or blank.
			LogRecord.setSystemOut(config.getBoolean("SystemOut", false));
			LogRecord.setLogFolder(config.getString("LogFolder"));
			LogRecord.setMessageFormat(config.getString("MessageFormat"));
			loadedConfig = true;
		} catch (Exception e) {
			// A bad file stops at the setter that failed; settings applied before it stay, and
			// loadedConfig stays false.
			e.printStackTrace();
		} finally {
			ready = true;
		}
	}
}
