/*
 * Builds structured log records and either queues them or prints them to standard output. Each
 * instance level method checks the shared static LEVEL, packs the message and any exception into a
 * fresh map, and hands it to the instance log. That method adds the caller's file, method and
 * line, the thread, the time, exception details, single-line copies, an id and the hostname, then
 * passes the map to LogRecord.add if the class-name regexes allow it. The static system* methods
 * print a line built from DEFAULT_MESSAGE_FORMAT when console output is on or no configuration is
 * loaded, and forward to the factory's logger once configuration is loaded. Level and both regexes
 * are static, so one setting covers every Logger.
 */
package com.dravodex.log;

import com.dravodex.tool.EscapeTools;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance is tied to one class name, which is used both to find the caller's stack frame and
 * as the fallback class name in a record.
 */
public final class Logger {
    /**
     * Used only by the static console path. Each :name token names a map key that the static log
     * fills before formatting. The stack trace follows on a new line and is empty when there is no
     * exception.
     */
    static final String DEFAULT_MESSAGE_FORMAT = ":level :log_time_format [:log_thread_name-:log_thread_id] :log_class_name.:log_method_name(:log_file_name::log_line_number) **:message** \r\n:stack_trace";
    /**
     * The index of each name equals its numeric level below, which setLevel(String) relies on when
     * it turns a name into a level through indexOf. MARK is not in the list, so it can never be
     * chosen as the configured level by name.
     */
    public static final List<String> LEVEL_LIST = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR");
    /**
     * Levels are ordered, and a call at level L is written only when LEVEL <= L. Example: with
     * LEVEL = 2 (WARN), debug (0) and info (1) are dropped, while warn (2) and error (3) pass.
     */
    public static final Integer LEVEL_DEBUG = 0;
    public static final Integer LEVEL_INFO = 1;
    public static final Integer LEVEL_WARN = 2;
    public static final Integer LEVEL_ERROR = 3;
    /**
     * MARK has no list entry, and the mark methods skip the level check, so mark records pass the
     * level gate at every configured level.
     */
    public static final Integer LEVEL_MARK = 4;
    /**
     * Shared by every instance and by the static system* methods. It starts at DEBUG, so
     * everything is logged until a level is set.
     */
    private static Integer LEVEL = LEVEL_DEBUG;
    /**
     * Matched exactly against StackTraceElement.getClassName() in log, so a caller's frame is
     * found only if this is the binary name. The Class constructor gives that name, including '$'
     * for nested classes.
     */
    private String clazzName;
    /**
     * Looked up once, when this Logger is built, and copied into each record it makes.
     */
    private String hostname;
    
    /**
     * Static filters applied by the instance log to the string class.method. While they are blank,
     * nothing is filtered. The static console log never consults them.
     */
    private static String classNameEnableRegex = null;
    private static String classNameDisableRegex = null;

    public Logger(Class clazz) {
        this.clazzName = clazz.getName();
        this.hostname = CommonTools.getHostname();
    }

    public Logger(String clazzName) {
        this.clazzName = clazzName;
        this.hostname = CommonTools.getHostname();
    }

    /**
     * Read on every instance log call, so a change applies to the next record from any instance.
     */
    protected static void setClassNameEnableRegex(String _classNameEnableRegex) {
        classNameEnableRegex = _classNameEnableRegex;
    }

    protected static void setClassNameDisableRegex(String _classNameDisableRegex) {
        classNameDisableRegex = _classNameDisableRegex;
    }

    /**
     * Case-sensitive membership test, so callers upper-case the name first. A null name gives
     * false.
     */
    protected static boolean checkLevel(String _level) {
        if (_level == null) {
            return false;
        }

        return LEVEL_LIST.contains(_level);
    }

    /**
     * Upper-cases the name, so "warn" sets level 2. A null or unknown name leaves LEVEL unchanged
     * rather than resetting it.
     */
    protected static void setLevel(String _level) {

        if (checkLevel(_level == null ? null : _level.toUpperCase())) {
            // Example: "info" becomes "INFO", whose index 1 equals LEVEL_INFO.
            setLevel(LEVEL_LIST.indexOf(_level.toUpperCase()));
        }
    }

    /**
     * Reached only through setLevel(String) with an index from 0 to 3. A null here would select
     * DEBUG.
     */
    private static void setLevel(Integer level) {
        LEVEL = level == null ? LEVEL_DEBUG : level;
    }

    /**
     * Compares against LEVEL_DEBUG directly, so it is true only while the level is DEBUG. The
     * three checks below use <=, so each is true at its own level and at every lower one. Example:
     * with LEVEL = 1, isInfoEnabled and isWarnEnabled are true and isDebugEnabled is false.
     */
    public boolean isDebugEnabled() {
        return (LEVEL == LEVEL_DEBUG);
    }

    public boolean isInfoEnabled() {
        return (LEVEL <= LEVEL_INFO);
    }

    public boolean isWarnEnabled() {
        return (LEVEL <= LEVEL_WARN);
    }

    public boolean isErrorEnabled() {
        return (LEVEL <= LEVEL_ERROR);
    }

    /**
     * Every level method has one shape. It checks LEVEL, puts the text under "message" and any
     * exception under "exception", then calls log with the numeric level. log adds its own keys to
     * this same map before handing it on.
     */
    public void debug(String message) {
        if (LEVEL <= LEVEL_DEBUG) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            log(LEVEL_DEBUG, map);
        }
    }

    public void debug(String message, Exception exception) {
        if (LEVEL <= LEVEL_DEBUG) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            map.put("exception", exception);
            log(LEVEL_DEBUG, map);
        }
    }

    /**
     * The message is taken from the exception and can be null. A null exception throws
     * NullPointerException here, before anything is logged.
     */
    public void debug(Exception exception) {
        if (LEVEL <= LEVEL_DEBUG) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", exception.getMessage());
            map.put("exception", exception);
            log(LEVEL_DEBUG, map);
        }
    }

    public void debug(String message, Object... params) {
        if (LEVEL <= LEVEL_DEBUG) {
            // The text goes through converMessage and then String.format. Fewer params than
            // placeholders throws MissingFormatArgumentException; extra params are ignored.
            // Example: "took {} ms for {}" with (12, "load") gives "took 12 ms for load".
            String msg = converMessage(message);
            String _message = String.format(msg, converParams(params));
            Map<String, Object> map = new HashMap<>();
            map.put("message", _message);
            log(LEVEL_DEBUG, map);
        }
    }

    public void info(String message) {
        if (LEVEL <= LEVEL_INFO) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            log(LEVEL_INFO, map);
        }
    }

    public void info(String message, Exception exception) {
        if (LEVEL <= LEVEL_INFO) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            map.put("exception", exception);
            log(LEVEL_INFO, map);
        }
    }

    public void info(Exception exception) {
        if (LEVEL <= LEVEL_INFO) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", exception.getMessage());
            map.put("exception", exception);
            log(LEVEL_INFO, map);
        }
    }

    /**
     * Formatting runs only after the level check passes, so a dropped call does no message
     * conversion or String.format work.
     */
    public void info(String message, Object... params) {
        if (LEVEL <= LEVEL_INFO) {
            String msg = converMessage(message);
            String _message = String.format(msg, converParams(params));
            Map<String, Object> map = new HashMap<>();
            map.put("message", _message);
            log(LEVEL_INFO, map);
        }
    }

    public void warn(String message) {
        if (LEVEL <= LEVEL_WARN) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            log(LEVEL_WARN, map);
        }
    }

    public void warn(String message, Exception exception) {
        if (LEVEL <= LEVEL_WARN) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            map.put("exception", exception);
            log(LEVEL_WARN, map);
        }
    }

    public void warn(Exception exception) {
        if (LEVEL <= LEVEL_WARN) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", exception.getMessage());
            map.put("exception", exception);
            log(LEVEL_WARN, map);
        }
    }

    public void warn(String message, Object... params) {
        if (LEVEL <= LEVEL_WARN) {
            String msg = converMessage(message);
            String _message = String.format(msg, converParams(params));
            Map<String, Object> map = new HashMap<>();
            map.put("message", _message);
            log(LEVEL_WARN, map);
        }
    }

    public void error(String message) {
        if (LEVEL <= LEVEL_ERROR) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            log(LEVEL_ERROR, map);
        }
    }

    public void error(String message, Exception exception) {
        if (LEVEL <= LEVEL_ERROR) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            map.put("exception", exception);
            log(LEVEL_ERROR, map);
        }
    }

    public void error(Exception exception) {
        if (LEVEL <= LEVEL_ERROR) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", exception.getMessage());
            map.put("exception", exception);
            log(LEVEL_ERROR, map);
        }
    }

    public void error(String message, Object... params) {
        if (LEVEL <= LEVEL_ERROR) {
            String msg = converMessage(message);
            String _message = String.format(msg, converParams(params));
            Map<String, Object> map = new HashMap<>();
            map.put("message", _message);
            log(LEVEL_ERROR, map);
        }
    }

    /**
     * No level check, so a mark record is built at every configured level. It still goes through
     * the class-name regexes in log.
     */
    public void mark(String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("message", message);
        log(LEVEL_MARK, map);
    }

    public void mark(String message, Exception exception) {
        Map<String, Object> map = new HashMap<>();
        map.put("message", message);
        map.put("exception", exception);
        log(LEVEL_MARK, map);
    }

    /**
     * Formats on every call, because no level check stands in front of the conversion.
     */
    public void mark(String message, Object... params) {
        String msg = converMessage(message);
        String _message = String.format(msg, converParams(params));
        Map<String, Object> map = new HashMap<>();
        map.put("message", _message);
        log(LEVEL_MARK, map);
    }

    /**
     * Two routes, and both can run. The console route prints directly through the static log when
     * LogRecord reports system output or no configuration is loaded yet. The factory route, once
     * configuration is loaded, hands the same message to that class's Logger, which applies its
     * own level check and regexes. With configuration loaded and system output on, the message is
     * both printed and recorded.
     */
    public static void systemError(String clazz, String message) {
        if (LEVEL <= LEVEL_ERROR) {
            // Before configuration loads, this is the only route, so messages from startup code
            // still reach the console.
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                log("ERROR", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).error(message);
            }
        }
    }

    /**
     * Same as the String variant. The static log(String, Class, Map) turns the class into its
     * name.
     */
    public static void systemError(Class clazz, String message) {
        if (LEVEL <= LEVEL_ERROR) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                log("ERROR", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).error(message);
            }
        }
    }

    /**
     * The mark variants skip the LEVEL check on both routes, matching the instance mark methods.
     */
    public static void systemMark(String clazz, String message, Exception exception) {
        if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            map.put("exception", exception);
            log("MARK", clazz, map);
        }

        if (LoggerFactory.isLoadedConfig()) {
            LoggerFactory.getLogger(clazz).mark(message, exception);
        }
    }

    public static void systemMark(Class clazz, String message, Exception exception) {
        if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            map.put("exception", exception);
            log("MARK", clazz, map);
        }

        if (LoggerFactory.isLoadedConfig()) {
            LoggerFactory.getLogger(clazz).mark(message, exception);
        }
    }

    /**
     * The console route formats the text here. The factory route passes the raw text and params,
     * and the instance mark converts and formats them again on its own.
     */
    public static void systemMark(String clazz, String message, Object... params) {
        if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
            String msg = converMessage(message);
            String _message = String.format(msg, converParams(params));
            Map<String, Object> map = new HashMap<>();
            map.put("message", _message);
            log("MARK", clazz, map);
        }

        if (LoggerFactory.isLoadedConfig()) {
            LoggerFactory.getLogger(clazz).mark(message, params);
        }
    }

    public static void systemMark(Class clazz, String message, Object... params) {
        if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
            String msg = converMessage(message);
            String _message = String.format(msg, converParams(params));
            Map<String, Object> map = new HashMap<>();
            map.put("message", _message);
            log("MARK", clazz, map);
        }

        if (LoggerFactory.isLoadedConfig()) {
            LoggerFactory.getLogger(clazz).mark(message, params);
        }
    }

    public static void systemError(String clazz, String message, Exception exception) {
        if (LEVEL <= LEVEL_ERROR) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                map.put("exception", exception);
                log("ERROR", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).error(message, exception);
            }
        }
    }

    public static void systemError(Class clazz, String message, Exception exception) {
        if (LEVEL <= LEVEL_ERROR) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                map.put("exception", exception);
                log("ERROR", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).error(message, exception);
            }
        }
    }

    /**
     * On the console route, the message comes from exception.getMessage() and may be null. The
     * factory route's error(Exception) reads it the same way.
     */
    public static void systemError(String clazz, Exception exception) {
        if (LEVEL <= LEVEL_ERROR) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", exception.getMessage());
                map.put("exception", exception);
                log("ERROR", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).error(exception);
            }
        }
    }

    public static void systemError(Class clazz, Exception exception) {
        if (LEVEL <= LEVEL_ERROR) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", exception.getMessage());
                map.put("exception", exception);
                log("ERROR", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).error(exception);
            }
        }
    }

    /**
     * If String.format throws on the console route, the factory route below is not reached.
     */
    public static void systemError(String clazz, String message, Object... params) {
        if (LEVEL <= LEVEL_ERROR) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                String msg = converMessage(message);
                String _message = String.format(msg, converParams(params));
                Map<String, Object> map = new HashMap<>();
                map.put("message", _message);
                log("ERROR", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).error(message, params);
            }
        }
    }

    public static void systemError(Class clazz, String message, Object... params) {
        if (LEVEL <= LEVEL_ERROR) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                String msg = converMessage(message);
                String _message = String.format(msg, converParams(params));
                Map<String, Object> map = new HashMap<>();
                map.put("message", _message);
                log("ERROR", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).error(message, params);
            }
        }
    }

    /**
     * Here the LEVEL test guards only the console route. The forward to the factory logger runs at
     * any level, and warn's own check drops it when LEVEL is above WARN.
     */
    public static void systemWarn(String clazz, String message) {
        if (LEVEL <= LEVEL_WARN && (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig())) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            log("WARN", clazz, map);
        }
        if (LoggerFactory.isLoadedConfig()) {
            LoggerFactory.getLogger(clazz).warn(message);
        }
    }

    public static void systemWarn(Class clazz, String message) {
        if (LEVEL <= LEVEL_WARN && (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig())) {
            Map<String, Object> map = new HashMap<>();
            map.put("message", message);
            log("WARN", clazz, map);
        }
        if (LoggerFactory.isLoadedConfig()) {
            LoggerFactory.getLogger(clazz).warn(message);
        }
    }

    /**
     * From here on, the level check wraps both routes, as it does in systemError.
     */
    public static void systemWarn(String clazz, String message, Exception exception) {
        if (LEVEL <= LEVEL_WARN) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                map.put("exception", exception);
                log("WARN", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).warn(message, exception);
            }
        }
    }

    public static void systemWarn(Class clazz, String message, Exception exception) {
        if (LEVEL <= LEVEL_WARN) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                map.put("exception", exception);
                log("WARN", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).warn(message, exception);
            }
        }
    }

    public static void systemWarn(String clazz, Exception exception) {
        if (LEVEL <= LEVEL_WARN) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", exception.getMessage());
                map.put("exception", exception);
                log("WARN", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).warn(exception);
            }
        }
    }

    public static void systemWarn(Class clazz, Exception exception) {
        if (LEVEL <= LEVEL_WARN) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", exception.getMessage());
                map.put("exception", exception);
                log("WARN", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).warn(exception);
            }
        }
    }

    public static void systemWarn(String clazz, String message, Object... params) {
        if (LEVEL <= LEVEL_WARN) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                String msg = converMessage(message);
                String _message = String.format(msg, converParams(params));
                Map<String, Object> map = new HashMap<>();
                map.put("message", _message);
                log("WARN", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).warn(message, params);
            }
        }
    }

    public static void systemWarn(Class clazz, String message, Object... params) {
        if (LEVEL <= LEVEL_WARN) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                String msg = converMessage(message);
                String _message = String.format(msg, converParams(params));
                Map<String, Object> map = new HashMap<>();
                map.put("message", _message);
                log("WARN", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).warn(message, params);
            }
        }
    }

    /**
     * INFO passes whenever LEVEL is DEBUG or INFO.
     */
    public static void systemInfo(String clazz, String message) {
        if (LEVEL <= LEVEL_INFO) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                log("INFO", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).info(message);
            }
        }
    }

    public static void systemInfo(Class clazz, String message) {
        if (LEVEL <= LEVEL_INFO) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                log("INFO", clazz, map);
            }

            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).info(message);
            }
        }
    }

    public static void systemInfo(String clazz, String message, Exception exception) {
        if (LEVEL <= LEVEL_INFO) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                map.put("exception", exception);
                log("INFO", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).info(message, exception);
            }
        }
    }

    public static void systemInfo(Class clazz, String message, Exception exception) {
        if (LEVEL <= LEVEL_INFO) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                map.put("exception", exception);
                log("INFO", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).info(message, exception);
            }
        }
    }

    public static void systemInfo(String clazz, Exception exception) {
        if (LEVEL <= LEVEL_INFO) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", exception.getMessage());
                map.put("exception", exception);
                log("INFO", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).info(exception);
            }
        }
    }

    public static void systemInfo(Class clazz, Exception exception) {
        if (LEVEL <= LEVEL_INFO) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", exception.getMessage());
                map.put("exception", exception);
                log("INFO", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).info(exception);
            }
        }
    }

    public static void systemInfo(String clazz, String message, Object... params) {
        if (LEVEL <= LEVEL_INFO) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                String msg = converMessage(message);
                String _message = String.format(msg, converParams(params));
                Map<String, Object> map = new HashMap<>();
                map.put("message", _message);
                log("INFO", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).info(message, params);
            }
        }
    }

    public static void systemInfo(Class clazz, String message, Object... params) {
        if (LEVEL <= LEVEL_INFO) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                String msg = converMessage(message);
                String _message = String.format(msg, converParams(params));
                Map<String, Object> map = new HashMap<>();
                map.put("message", _message);
                log("INFO", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).info(message, params);
            }
        }
    }

    /**
     * DEBUG is the lowest level, so this check passes only when LEVEL is DEBUG.
     */
    public static void systemDebug(String clazz, String message) {
        if (LEVEL <= LEVEL_DEBUG) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                log("DEBUG", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).debug(message);
            }
        }
    }

    public static void systemDebug(Class clazz, String message) {
        if (LEVEL <= LEVEL_DEBUG) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                log("DEBUG", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).debug(message);
            }
        }
    }

    public static void systemDebug(String clazz, String message, Exception exception) {
        if (LEVEL <= LEVEL_DEBUG) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                map.put("exception", exception);
                log("DEBUG", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).debug(message, exception);
            }
        }
    }

    public static void systemDebug(Class clazz, String message, Exception exception) {
        if (LEVEL <= LEVEL_DEBUG) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", message);
                map.put("exception", exception);
                log("DEBUG", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).debug(message, exception);
            }
        }
    }

    public static void systemDebug(String clazz, Exception exception) {
        if (LEVEL <= LEVEL_DEBUG) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", exception.getMessage());
                map.put("exception", exception);
                log("DEBUG", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).debug(exception);
            }
        }
    }

    public static void systemDebug(Class clazz, Exception exception) {
        if (LEVEL <= LEVEL_DEBUG) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                Map<String, Object> map = new HashMap<>();
                map.put("message", exception.getMessage());
                map.put("exception", exception);
                log("DEBUG", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).debug(exception);
            }
        }
    }

    public static void systemDebug(String clazz, String message, Object... params) {
        if (LEVEL <= LEVEL_DEBUG) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                String msg = converMessage(message);
                String _message = String.format(msg, converParams(params));
                Map<String, Object> map = new HashMap<>();
                map.put("message", _message);
                log("DEBUG", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).debug(message, params);
            }
        }
    }

    public static void systemDebug(Class clazz, String message, Object... params) {
        if (LEVEL <= LEVEL_DEBUG) {
            if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
                String msg = converMessage(message);
                String _message = String.format(msg, converParams(params));
                Map<String, Object> map = new HashMap<>();
                map.put("message", _message);
                log("DEBUG", clazz, map);
            }
            if (LoggerFactory.isLoadedConfig()) {
                LoggerFactory.getLogger(clazz).debug(message, params);
            }
        }
    }

    /**
     * Console path for the system* methods. It fills the map with the keys DEFAULT_MESSAGE_FORMAT
     * names and prints the result to standard output. Unlike the instance log, it adds no id,
     * hostname or single-line copies and applies no class-name regexes.
     */
    private static void log(String level, String clazzName, Map<String, Object> map) {
        map.put("level", level);
        StackTraceElement[] threadStacks = Thread.currentThread().getStackTrace();
        for (StackTraceElement stack : threadStacks) {
            String className = stack.getClassName();

            if (className.equals(clazzName)) {
                String fileName = stack.getFileName();
                String methodName = stack.getMethodName();
                int lineNumber = stack.getLineNumber();

                map.put("log_file_name", fileName);
                map.put("log_class_name", className);
                map.put("log_method_name", methodName);
                map.put("log_line_number", lineNumber);
                // Stops at the first match, so when the class appears several times, the frame
                // nearest the top wins.
                break;
            }
        }

        Thread currentThread = Thread.currentThread();
        long threadId = currentThread.getId();
        String threadName = currentThread.getName();

        // One Date serves both the raw time and its text form, so the two always agree.
        Date logTime = new Date();
        map.put("log_time", logTime);
        map.put("log_time_format", LogRecord.getLogTimeFormat().format(logTime));

        map.put("log_thread_id", threadId);
        map.put("log_thread_name", threadName);

        // The exception is read back from the map. A value there that is not an Exception would
        // fail the cast.
        Exception exception = (Exception) map.get("exception");
        if (exception != null) {
            StringWriter sw = new StringWriter();
            // Full trace text, as printStackTrace writes it, including causes. It feeds the
            // :stack_trace token.
            exception.printStackTrace(new PrintWriter(sw));

            String exceptionClassName = exception.getClass().getName();
            String exceptionMessage = exception.getMessage();

            StackTraceElement[] stacks = exception.getStackTrace();
            String fileName = null;
            String className = null;
            String methodName = null;
            int lineNumber = 0;
            for (StackTraceElement stack : stacks) {
                fileName = stack.getFileName();
                className = stack.getClassName();
                methodName = stack.getMethodName();
                lineNumber = stack.getLineNumber();

                break;
            }
            map.put("stack_trace", sw.toString());
            map.put("exception_class_name", exceptionClassName);
            map.put("exception_message", exceptionMessage);
            map.put("issued_file_name", fileName);
            map.put("issued_class_name", className);
            map.put("issued_method_name", methodName);
            map.put("issued_line_number", lineNumber);
        }

        // These defaults make every token in DEFAULT_MESSAGE_FORMAT resolvable when there is no
        // exception or no matching frame. An empty stack_trace leaves the output ending in just
        // the line break.
        if (!map.containsKey("stack_trace")) {
            map.put("stack_trace", "");
        }
        if (!map.containsKey("stack_trace_single")) {
            map.put("stack_trace_single", "");
        }
        if (!map.containsKey("log_file_name")) {
            map.put("log_file_name", "Unknown");
        }
        if (!map.containsKey("log_class_name")) {
            map.put("log_class_name", clazzName);
        }
        if (!map.containsKey("log_method_name")) {
            map.put("log_method_name", "Unknown");
        }
        if (!map.containsKey("log_line_number")) {
            map.put("log_line_number", 0);
        }
        // The Exception object is dropped once its details are copied, so the map holds only text,
        // numbers and the Date.
        map.remove("exception");

        // Printed directly and not added to LogRecord.
        String msg = LogRecord.format(DEFAULT_MESSAGE_FORMAT, map);
        System.out.println(msg);
    }

    /**
     * Class.getName() gives the same binary name that stack frames report, so the frame search
     * behaves as it does for a String class name.
     */
    private static void log(String level, Class clazz, Map<String, Object> map) {
        log(level, clazz.getName(), map);
    }

    /**
     * Builds the record for every instance level method. It names the level, adds call-site,
     * thread, time and exception details, fills defaults, and adds an id, creation time and
     * hostname. It then queues the map with LogRecord.add if the class-name regexes allow it.
     */
    protected void log(Integer _level, Map<String, Object> map) {
        String levelStr = null;
        // Unboxes _level, so a null throws NullPointerException. A number outside 0 to 4 leaves
        // the level name null.
        switch (_level) {
            case 0:
                levelStr = "DEBUG";
                break;
            case 1:
                levelStr = "INFO";
                break;
            case 2:
                levelStr = "WARN";
                break;
            case 3:
                levelStr = "ERROR";
                break;
            case 4:
                levelStr = "MARK";
                break;
        }

        map.put("level", levelStr);
        // Frames above the match belong to Thread and this class, so the first frame of clazzName
        // is the method that called the level method.
        StackTraceElement[] threadStacks = Thread.currentThread().getStackTrace();
        for (StackTraceElement stack : threadStacks) {
            String className = stack.getClassName();

            if (className.equals(clazzName)) {
                String fileName = stack.getFileName();
                String methodName = stack.getMethodName();
                int lineNumber = stack.getLineNumber();

                map.put("log_file_name", fileName);
                map.put("log_class_name", className);
                map.put("log_method_name", methodName);
                map.put("log_line_number", lineNumber);
                break;
            }
        }

        Thread currentThread = Thread.currentThread();
        long threadId = currentThread.getId();
        String threadName = currentThread.getName();

        Date logTime = new Date();
        map.put("log_time", logTime);
        map.put("log_time_format", LogRecord.getLogTimeFormat().format(logTime));

        map.put("log_thread_id", threadId);
        map.put("log_thread_name", threadName);

        Exception exception = (Exception) map.get("exception");
        if (exception != null) {
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));

            String exceptionClassName = exception.getClass().getName();
            String exceptionMessage = exception.getMessage();

            StackTraceElement[] stacks = exception.getStackTrace();
            String fileName = null;
            String className = null;
            String methodName = null;
            int lineNumber = 0;
            for (StackTraceElement stack : stacks) {
                fileName = stack.getFileName();
                className = stack.getClassName();
                methodName = stack.getMethodName();
                lineNumber = stack.getLineNumber();

                break;
            }
            map.put("stack_trace", sw.toString());
            // Single-line copies escaped by EscapeTools for CSV output, kept next to the multi-line
            // originals.
            map.put("stack_trace_single", toSingle(sw.toString()));
            map.put("exception_class_name", exceptionClassName);
            map.put("exception_message", exceptionMessage);
            // exceptionMessage may be null when the exception was created without one, and it is
            // passed to toSingle as is.
            map.put("exception_message_single", toSingle(exceptionMessage));
            map.put("issued_file_name", fileName);
            map.put("issued_class_name", className);
            map.put("issued_method_name", methodName);
            map.put("issued_line_number", lineNumber);
        }

        // "message" is present for every level method, but its value is null when it came from an
        // exception without a message. The cast holds because every method stores a String or null
        // there.
        if (map.containsKey("message")) {
            map.put("message_single", toSingle((String) map.get("message")));
        }
        
        // Without an exception, stack_trace and stack_trace_single are set to empty strings rather
        // than left absent.
        if (!map.containsKey("stack_trace")) {
            map.put("stack_trace", "");
        }
        if (!map.containsKey("stack_trace_single")) {
            map.put("stack_trace_single", "");
        }
        if (!map.containsKey("log_file_name")) {
            map.put("log_file_name", "Unknown");
        }
        if (!map.containsKey("log_class_name")) {
            map.put("log_class_name", clazzName);
        }
        if (!map.containsKey("log_method_name")) {
            map.put("log_method_name", "Unknown");
        }
        if (!map.containsKey("log_line_number")) {
            map.put("log_line_number", 0);
        }
        
        // The id is random; created_at is the record's creation time, the same Date as log_time.
        map.put("id", CommonTools.generateId(16));
        map.put("created_at", logTime);
        // The hostname was captured when this Logger was built, not looked up per record.
        map.put("hostname", hostname);

        // Removed last, after every detail is copied out, so the queued map carries no Exception
        // object.
        map.remove("exception");

        // Filtering uses class and method joined with a dot, which reads Unknown as the method
        // when no frame matched. Example: class com.dravodex.app.Job and method run give
        // com.dravodex.app.Job.run. An enable regex com\.dravodex\..* keeps it, and a disable
        // regex .*\.run drops it. When both match, the disable regex wins.
        String logClassName = String.format("%s.%s", map.get("log_class_name"), map.get("log_method_name"));
        boolean passEnableRegex = checkClassNameEnableRegex(logClassName);
        boolean passDisableRegex = !checkClassNameDisableRegex(logClassName);

        if (passEnableRegex && passDisableRegex) {
            // Records that fail either regex are dropped silently, after all the work above.
            LogRecord.add(map);
        }
    }
    
    /**
     * String.matches needs the whole string to match, so a package prefix without a trailing .*
     * matches nothing. When ConfigProperties.isBlank reports the regex blank, every record passes.
     */
    private boolean checkClassNameEnableRegex(String logClassName) {
        boolean passEnableRegex = true;
        if (!ConfigProperties.isBlank(classNameEnableRegex)) {
            passEnableRegex = logClassName.matches(classNameEnableRegex);
        }

        return passEnableRegex;
    }
    
    /**
     * Returns true when the record should be dropped, and the caller negates it. A blank regex
     * disables nothing.
     */
    private boolean checkClassNameDisableRegex(String logClassName) {
        boolean disabled = false;
        if (!ConfigProperties.isBlank(classNameDisableRegex)) {
            disabled = logClassName.matches(classNameDisableRegex);
        }

        return disabled;
    }

    public String getClazzName() {
        return clazzName;
    }

    /**
     * Used for the message, the exception message and the stack trace, so each has a one-line form
     * beside its original.
     */
    private String toSingle(String text) {
        return EscapeTools.escapeToSingleLineForCsv(text);
    }

    /**
     * "{}" placeholders become %s for String.format. Any other '%' is doubled first so it prints
     * as itself; a "%s" written in the message still takes a param.
     */
    private static String converMessage(String message) {
        // Example: "50% of {} done" becomes "50%% of %s done", and String.format with the param
        // "jobs" gives "50% of jobs done". A null message throws NullPointerException here.
        return message.replaceAll("%(?!s)", "%%").replaceAll("\\{\\}", "%s");
    }

    /**
     * Each param becomes text through string concatenation, so a null element prints as "null" and
     * String.format only ever sees Strings for its %s slots. A null array, as from passing
     * (Object[]) null, yields one "null" argument. Example: (12, null) becomes {"12", "null"}.
     */
    private static String[] converParams(Object... params) {
        if (params == null) {
            return new String[]{"null"};
        }

        String[] stringParams = new String[params.length];
        for (int i = 0; i < params.length; ++i) {
            stringParams[i] = "" + params[i];
        }
        return stringParams;
    }
}
