/*
 * Builds each log line by replacing the ":key" placeholders of the configured message format with
 * values from a map, then appends the line to a file named after the current day. When the
 * SystemOut switch is on, the line is also echoed to standard output. The folder, the format and
 * the switch are static state that the package's factory sets when it reads its settings. add is
 * synchronized, so records from concurrent callers are written one at a time, and a failed write
 * is printed to standard error without reaching the caller.
 */
package com.dravodex.log;

import com.dravodex.tool.CommonTools;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes formatted records to a daily file in the log folder (by default "logs" beside the jar),
 * and to standard output only when SystemOut is on.
 */
public final class LogRecord {
	/**
	 * A key is one or more ASCII letters or underscores after a colon, and a digit ends it, so in
	 * ":id2" only "id" is looked up.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile(":([A-Za-z_]+)");
	private static boolean systemOut = false;
	private static String logFolder = null;
	private static String messageFormat = Logger.DEFAULT_MESSAGE_FORMAT;

	public static DateFormat getLogTimeFormat() {
		// SimpleDateFormat is not thread-safe, so each call gets a fresh instance that any thread
		// can use.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * Replaces each ":key" of the pattern that the map holds with its value.
	 */
	public static String format(String pattern, Map<String, Object> map) {
		Matcher matcher = KEY_PATTERN.matcher(pattern);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String key = matcher.group(1);
			// An unknown key keeps its whole ":key" text, and a null value becomes "null"; e.g.
			// the pattern ":a-:b" with the map {a=1} gives "1-:b".
			String value = map.containsKey(key) ? String.valueOf(map.get(key)) : matcher.group();
			// quoteReplacement stops a "$" or "\" inside the value from being read as a group
			// reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public static boolean isSystemOut() {
		return systemOut;
	}

	static void setSystemOut(boolean _systemOut) {
		systemOut = _systemOut;
	}

	static void setLogFolder(String _logFolder) {
		logFolder = CommonTools.isBlank(_logFolder) ? null : _logFolder;
	}

	static void setMessageFormat(String _messageFormat) {
		messageFormat = CommonTools.isBlank(_messageFormat) ? Logger.DEFAULT_MESSAGE_FORMAT : _messageFormat;
	}

	public static synchronized void add(Map<String, Object> map) {
		String msg = format(messageFormat, map);
		// This makes each record end a line; a format that already ends in "\n" gets no extra
		// separator.
		if (!msg.endsWith("\n")) {
			msg += System.lineSeparator();
		}
		if (systemOut) {
			System.out.print(msg);
		}
		// When no folder is configured, the default is worked out again on every call from the
		// location of this class's jar.
		String folder = logFolder == null ? String.format("%s/logs", CommonTools.getJarPath(LogRecord.class)) : logFolder;
		// The name is today's yyyyMMdd, so each calendar day starts a new file.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		try {
			FileTools.write(new File(folder, String.format("%s.log", day)), msg, true);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
}
