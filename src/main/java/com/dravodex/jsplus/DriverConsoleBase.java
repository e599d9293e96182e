/*
 * Runs a text console that sends SQL-style commands to one JDBC connection, held in a
 * CacheDriverExecutor, and sends script-style commands to a JSR-223 script engine. All state is
 * static and shared by every caller. Commands come in through execute or executeForJava, either
 * directly, from executeBatch or from the task loop. Each is matched against built-in keywords,
 * Console.* variable assignments and method calls, then queries, CALL statements and updates.
 * Query rows stream through CacheArrayFilter callbacks that print them or write split CSV files,
 * and importFrom reads those files back through conver and batch inserts. initPool starts a
 * watcher thread that ends the process once exit() writes a newer exit.tmp marker.
 */
package com.dravodex.jsplus;

import com.dravodex.cache.AbsCacheApi;
import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.cache.DataObject;
import com.dravodex.cache.StoredCache;
import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.file.BaseFile;
import com.dravodex.file.DiskFile;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.Base64Tools;
import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.EscapeTools;
import com.dravodex.tool.FileTools;
import com.dravodex.tool.ResultMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

/**
 * Every member is static, so the whole process shares one connection, one script engine and one
 * variable map. The DEFAULT_ constants used throughout are inherited from DriverConsoleImpl.
 */
public class DriverConsoleBase implements DriverConsoleImpl {

	private static final Logger log = LoggerFactory.getLogger(DriverConsoleBase.class);
	/**
	 * The single data source. open() reconfigures it from datasourceVariables each time it makes a
	 * new connection.
	 */
	private static final DriverDataSource datasource = new DriverDataSource();
	/**
	 * Handed to datasource.setConfig on every reconnect; this class only reads it.
	 */
	protected static final ConfigProperties datasourceVariables = new ConfigProperties();
	/**
	 * The variable map read by almost every method. reset() seeds the defaults; set(), into(),
	 * startTask and "Console.Key=value" commands overwrite entries; formatCommand substitutes
	 * entries into commands.
	 */
	protected static final ConfigProperties consoleVariables = new ConfigProperties();
	protected static boolean taskExecuted = false;
	protected static boolean firstOpen = true;
	/**
	 * Chooses how task() splits out comments and which executor it calls. The "JAVA" command sets
	 * it and the "JDBC" command clears it.
	 */
	protected static boolean isJavaEnv = false;

	/**
	 * Epoch milliseconds of the last task run. Zero makes the elapsed time in task() equal to the
	 * current time, so the next call runs the task at once.
	 */
	private static long preExecuteTime = 0;
	/**
	 * Null until the first successful open(), and again after close() or abort(). Most query
	 * helpers dereference it without a check, so a connection must be opened first.
	 */
	private static CacheDriverExecutor cacheDriverExecutor = null;
	/**
	 * The last command execute sent to the database, including updates and CALLs; exportTo runs it
	 * again to produce CSV output.
	 */
	private static String lastSelectCommand = null;
	/**
	 * Text form of the most recent result, filled by setIntoValue and copied into a console
	 * variable by into().
	 */
	private static String intoValue = null;
	private static boolean exportedCompleted = false;
	/**
	 * Script engine state, created lazily by initScriptEngineManager. The one SimpleScriptContext
	 * is reused by every eval, so functions defined by one script stay callable later through
	 * fun().
	 */
	private static ScriptEngineManager scriptEngineManager = null;
	private static Invocable invocable = null;
	private static ScriptEngine scriptEngine = null;
	private static ScriptContext context = null;
	/**
	 * Hooks run in insertion order by the exit watcher just before System.exit.
	 */
	private static final List<Runnable> exitRuns = new ArrayList<Runnable>();
	/**
	 * An exit marker only counts if it was modified after this class loaded, so a stale exit.tmp
	 * left by an earlier run does not stop a new process.
	 */
	private static final long startedTimeMs = System.currentTimeMillis();
	/**
	 * Set by initPool; detectSystemExit and exit() build the marker path from it, so initPool has
	 * to run before either.
	 */
	private static Path tmpPath = null;
	/**
	 * Single-thread pool running the exit watcher. Its being non-null is also what keeps initPool
	 * from running twice.
	 */
	private static ExecutorService exitExecute = null;

	static {
		// Runs at class load so every default variable exists before any command reads it.
		reset();
	}

	/**
	 * Returns true once exit.tmp under tmpPath is newer than this process's start. Example: the
	 * class loads at 1000 ms, another process calls exit() at 5000 ms, 5000 > 1000, so the hooks
	 * run and the watcher stops. Every process using the same JS_PLUS_PATH watches the same file.
	 * If a hook throws, the exception reaches the watcher's catch and the next poll starts again
	 * from the first hook.
	 */
	private static boolean detectSystemExit() throws IOException {
		String exitTmpPathStr = String.format("%s/exit.tmp", tmpPath.toString());
		DiskFile exitTmpDf = new DiskFile(exitTmpPathStr);
		if (exitTmpDf.exists()) {
			long exitMs = exitTmpDf.getModifyTime().getTime();
			if (exitMs > startedTimeMs) {
				// The size is read once, so hooks added while the loop runs are not called in this
				// pass.
				int size = exitRuns.size();
				for (int i = 0; i < size; i++) {
					Runnable exitRun = exitRuns.get(i);
					if (exitRun != null) {
						exitRun.run();
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized together with the null check, so concurrent callers create one folder and one
	 * watcher. If JS_PLUS_PATH is not set, String.format yields the path "null/.tmp/".
	 */
	public static synchronized void initPool() {
		if (exitExecute == null) {
			String jsPlusPath = System.getProperty("JS_PLUS_PATH");
			String tmpPathStr = String.format("%s/.tmp/", jsPlusPath);
			tmpPath = Paths.get(tmpPathStr);
			try {
				if (!Files.exists(tmpPath)) {
					Files.createDirectory(tmpPath);
					// The "dos:hidden" view exists only on DOS-style file systems. Elsewhere this
					// throws after the folder was already created; the error is logged and the
					// watcher is still started.
					Files.setAttribute(tmpPath, "dos:hidden", true);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			exitExecute = Executors.newFixedThreadPool(1);
			exitExecute.execute(new Runnable() {
				@Override
				public void run() {
					// Polls once a second. The thread is renamed on each pass so that log lines
					// show which process's watcher wrote them.
					while (true) {
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						try {
							Thread.sleep(1000);
							Thread.currentThread()
									.setName(String.format("DetectSystemExit-PID-%s", ProcessHandle.current().pid()));
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							continue;
						}
						try {
							if (detectSystemExit()) {
								break;
							}
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							continue;
						}
					}
					log.mark("System exit - PID {}.", ProcessHandle.current().pid());
					Logger.systemMark(DriverConsoleBase.class, "System exit - PID {}.", ProcessHandle.current().pid());
					// Reached after detectSystemExit has returned true and the hooks have run, or
					// when the interrupt flag was seen at the top of the loop.
					System.exit(0);
				}
			});
		}
	}

	public static DriverDataSource getDataSource() {
		return datasource;
	}

	public static Invocable getInvocable() {
		return invocable;
	}

	public static String getIntoValue() {
		return intoValue;
	}

	public static String getLastSelectCommand() {
		return lastSelectCommand;
	}

	public static ScriptEngineManager getScriptEngineManager() {
		return scriptEngineManager;
	}

	public static CacheDriverExecutor getCacheDriverExecutor() {
		return cacheDriverExecutor;
	}

	/**
	 * Passing true goes through open(true), which connects only when there is no executor or it is
	 * closed, and prints "Connected" when it does.
	 */
	public static CacheDriverExecutor getCacheDriverExecutor(boolean refreshConnection) {
		if (refreshConnection) {
			open(true);
		}
		return getCacheDriverExecutor();
	}

	public static ConfigProperties getConsoleVariables() {
		return consoleVariables;
	}

	public static void clearLastSelectCommand() {
		lastSelectCommand = null;
	}

	/**
	 * Example: after "SELECT COUNT(*) FROM t" prints 42, into("n") stores "42" under n, and a
	 * later command can use it as {n} through formatCommand.
	 */
	public static void into(String name) {
		consoleVariables.putAndReturnSlef(name, intoValue);
	}

	/**
	 * The text is converted by ConfigProperties.parseTimeToMs, with 0 passed as the default.
	 */
	public static void sleep(String sleepTime) throws Exception {
		Long ms = ConfigProperties.parseTimeToMs(sleepTime, 0L);
		Thread.sleep(ms);
	}

	public static String hostname() throws Exception {
		return CommonTools.getHostname();
	}

	/**
	 * Both branches zero preExecuteTime so the task loop runs the new file on its next pass; a
	 * null timer falls back to the default.
	 */
	public static void startTask(String taskTimer, String taskFile) {
		if (taskTimer == null) {
			preExecuteTime = 0;
			consoleVariables.putAndReturnSlef("TaskTimer", DriverConsoleImpl.DEFAULT_TaskTimer);
			consoleVariables.putAndReturnSlef("Task", taskFile);
		} else {
			preExecuteTime = 0;
			consoleVariables.putAndReturnSlef("TaskTimer", taskTimer);
			consoleVariables.putAndReturnSlef("Task", taskFile);
		}
	}

	/**
	 * Clearing Task makes the task loop idle until startTask sets it again.
	 */
	public static void stopTask() {
		preExecuteTime = 0;
		consoleVariables.putAndReturnSlef("TaskTimer", DriverConsoleImpl.DEFAULT_TaskTimer);
		consoleVariables.putAndReturnSlef("Task", null);
	}

	/* 获取一个java目录下的所有jar包的URLClassLoader */
	public static void initScriptEngineManager(String lib) throws Exception {
		// Lists every engine factory found in the jars on stdout, then picks the engine named by
		// the ScriptEngine variable. The fresh context's engine bindings expose the jar class
		// loader to scripts as ScriptClassLoader. The three put calls store their flags in the
		// engine's own bindings, not in the fresh context.
		URLClassLoader classLoader = CommonTools.loadJars(lib);
		scriptEngineManager = new ScriptEngineManager(classLoader);
		List<ScriptEngineFactory> factories = scriptEngineManager.getEngineFactories();
		for (ScriptEngineFactory factory : factories) {
			System.out.println(
					String.format("%s %s %s", factory.getEngineName(), factory.getEngineVersion(), factory.getNames()));
		}
		if (factories.isEmpty()) {
			System.out.println("No script engines found");
		} else {
			String engineName = consoleVariables.getString("ScriptEngine", "nashorn");
			scriptEngine = scriptEngineManager.getEngineByName(engineName);
			scriptEngine.put("polyglot.js.allowHostAccess", true);
			scriptEngine.put("polyglot.js.allowHostClassLookup", true);
			scriptEngine.put("polyglot.js.allowAllAccess", true);
			context = new SimpleScriptContext();
			context.setBindings(scriptEngine.createBindings(), ScriptContext.ENGINE_SCOPE);
			Bindings bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
			bindings.put("ScriptClassLoader", classLoader);
			invocable = (Invocable) scriptEngine;
		}
	}

	/**
	 * Same setup as the jar-folder overload, but it searches the application class path and
	 * exposes the system class loader as ScriptClassLoader.
	 */
	public static void initScriptEngineManager() throws Exception {
		scriptEngineManager = new ScriptEngineManager();
		List<ScriptEngineFactory> factories = scriptEngineManager.getEngineFactories();
		for (ScriptEngineFactory factory : factories) {
			System.out.println(
					String.format("%s %s %s", factory.getEngineName(), factory.getEngineVersion(), factory.getNames()));
		}
		if (factories.isEmpty()) {
			System.out.println("No script engines found");
		} else {
			String engineName = consoleVariables.getString("ScriptEngine", "nashorn");
			scriptEngine = scriptEngineManager.getEngineByName(engineName);
			scriptEngine.put("polyglot.js.allowHostAccess", true);
			scriptEngine.put("polyglot.js.allowHostClassLookup", true);
			scriptEngine.put("polyglot.js.allowAllAccess", true);
			context = new SimpleScriptContext();
			context.setBindings(scriptEngine.createBindings(), ScriptContext.ENGINE_SCOPE);
			Bindings bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
			bindings.put("ScriptClassLoader", ClassLoader.getSystemClassLoader());
			invocable = (Invocable) scriptEngine;
		}
	}

	/**
	 * Calls a function defined by an earlier eval, invocable or evalScript. An explicit null array
	 * calls it with no arguments; a varargs call with no arguments passes an empty array and takes
	 * the second branch.
	 */
	public static Object fun(String function, Object... params) throws Exception {
		if (params == null) {
			return invocable.invokeFunction(function);
		} else {
			return invocable.invokeFunction(function, params);
		}
	}

	/**
	 * Evaluates the file in the shared context so its functions become callable through fun().
	 * setContext makes that context the engine's default, which invokeFunction then uses.
	 */
	public static void invocable(String scriptPath) throws Exception {
		String script = FileTools.text(scriptPath);
		scriptEngine.eval(script, context);
		scriptEngine.setContext(context);
		invocable = (Invocable) scriptEngine;
	}

	public static void invocable(File scriptPath) throws Exception {
		String script = FileTools.text(scriptPath);
		scriptEngine.eval(script, context);
		scriptEngine.setContext(context);
		invocable = (Invocable) scriptEngine;
	}

	public static void invocableScript(String script) throws Exception {
		scriptEngine.eval(script, context);
		scriptEngine.setContext(context);
		invocable = (Invocable) scriptEngine;
	}

	/**
	 * Like invocable(String), but returns the value of the script's last expression.
	 */
	public static Object eval(String scriptPath) throws Exception {
		String script = FileTools.text(scriptPath);
		Object result = scriptEngine.eval(script, context);
		scriptEngine.setContext(context);
		invocable = (Invocable) scriptEngine;
		return result;
	}

	public static Object eval(File scriptPath) throws Exception {
		String script = FileTools.text(scriptPath);
		Object result = scriptEngine.eval(script, context);
		scriptEngine.setContext(context);
		invocable = (Invocable) scriptEngine;
		return result;
	}

	/**
	 * A blank schema sends the bare table name; schema "app" with table "users" sends "app.users".
	 */
	public static List<Map<String, Object>> desc(String schema, String tableName) throws Exception {
		String schemaTableName = null;
		if (CommonTools.isBlank(schema)) {
			schemaTableName = tableName;
		} else {
			schemaTableName = String.format("%s.%s", schema, tableName);
		}
		return cacheDriverExecutor.desc(schemaTableName);
	}

	public static List<Map<String, Object>> showTables() throws Exception {
		return showTables(null);
	}

	/**
	 * A null schema lists every table; any other value is passed on as a filter.
	 */
	public static List<Map<String, Object>> showTables(String schema) throws Exception {
		if (schema == null) {
			return cacheDriverExecutor.getAllTables();
		} else {
			return cacheDriverExecutor.getAllTables(schema);
		}
	}

	public static Map<String, Object> showColumnTypes(String tableName) throws Exception {
		return cacheDriverExecutor.getColumnTypes(tableName);
	}

	public static Map<String, Object> showColumnClasses(String tableName) throws Exception {
		return cacheDriverExecutor.getColumnClasses(tableName);
	}

	/**
	 * Stores the value as given, not as text, and returns a confirmation such as "Set
	 * ColumnWidth=20".
	 */
	public static String set(String key, Object value) {
		consoleVariables.putAndReturnSlef(key, value);
		return String.format("Set %s=%s", key, value);
	}

	public static String show(String key) {
		Object value = consoleVariables.getString(key);
		return String.format("Get %s=%s", key, value);
	}

	/**
	 * Keys are sorted so the listing order stays the same between calls.
	 */
	public static String showAll() {
		StringBuffer sbf = new StringBuffer();
		Object[] keys = consoleVariables.keySet().toArray();
		Arrays.sort(keys);
		for (Object keyObject : keys) {
			String key = keyObject.toString();
			Object value = consoleVariables.get(key);
			sbf.append(String.format("Get %s=%s%s", key, value, System.lineSeparator()));
		}
		return sbf.toString();
	}

	/**
	 * Returns false when no connection exists. Only the current connection changes; the next
	 * open() takes its setting from the AutoCommit variable.
	 */
	public static Boolean setAutoCommit(Boolean autoCommit) throws Exception {
		if (cacheDriverExecutor == null) {
			return false;
		} else {
			cacheDriverExecutor.getConnection().setAutoCommit(autoCommit);
			return true;
		}
	}

	/**
	 * An existing output file is deleted only when at least one table is listed. The first table
	 * written creates the file, because append is false while it is absent, and later tables
	 * append. A table is included when the schema and its TABLE_SCHEMA are both blank, or both set
	 * and equal ignoring case. A failing table is logged and its message collected, and the loop
	 * goes on; the return is "Successfully" or the collected messages.
	 */
	public static String genCreateTablesForMySql(String schema, String sqlFilePath) {
		try {
			StringBuffer errMsg = null;
			StringBuffer ts = new StringBuffer();
			List<Map<String, Object>> tables = cacheDriverExecutor.getAllTables();
			File sqlFile = new File(sqlFilePath);
			if (tables.size() > 0) {
				if (sqlFile.exists()) {
					sqlFile.delete();
				}
			}
			for (Map<String, Object> table : tables) {
				try {
					String tableSchema = (String) table.get("TABLE_SCHEMA");
					String tableName = (String) table.get("TABLE_NAME");
					if (CommonTools.isBlank(schema) && CommonTools.isBlank(tableSchema)) {
						boolean append = sqlFile.exists();
						ts = new StringBuffer(genCreateTableForMySql(null, tableName));
						ts.append(System.lineSeparator());
						ts.append(System.lineSeparator());
						FileTools.write(sqlFile, ts.toString(), append);
					}
					if (!CommonTools.isBlank(schema) && !CommonTools.isBlank(tableSchema)
							&& schema.equalsIgnoreCase(tableSchema)) {
						boolean append = sqlFile.exists();
						ts = new StringBuffer(genCreateTableForMySql(tableSchema, tableName));
						ts.append(System.lineSeparator());
						ts.append(System.lineSeparator());
						FileTools.write(sqlFile, ts.toString(), append);
					}
				} catch (Exception ee) {
					log.error(ee);
					if (errMsg == null) {
						errMsg = new StringBuffer();
					}
					errMsg.append(ee.getMessage());
					errMsg.append(System.lineSeparator());
				}
			}
			if (errMsg == null) {
				return "Successfully";
			} else {
				return errMsg.toString();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return String.format("ERROR: %s", e.getMessage());
		}
	}

	/**
	 * For MySql
	 * 
	 * @param schema
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public static String genCreateTableForMySql(String schema, String tableName) throws Exception {
		// The CREATE TABLE line uses the table name only, without the schema. Example with Quote
		// "%s" and case "Original": columns user_id (CHAR, precision 16, primary key, not
		// nullable) and name (String, precision 50, nullable) give "CREATE TABLE t", "(", "user_id
		// CHAR(16) NOT NULL,", "name VARCHAR(50),", "PRIMARY KEY (user_id)", ")" followed by
		// CommandEnd, on separate lines.
		String schemaTableName = null;
		if (CommonTools.isBlank(schema)) {
			schemaTableName = tableName;
		} else {
			schemaTableName = String.format("%s.%s", schema, tableName);
		}
		String commandEnd = consoleVariables.getString("CommandEnd", ";");
		StringBuffer sql = new StringBuffer(String.format("CREATE TABLE %s", quote(exportUpperOrLowerCase(tableName))));
		sql.append(System.lineSeparator());
		sql.append("(");
		sql.append(System.lineSeparator());
		List<Map<String, Object>> list = cacheDriverExecutor.desc(schemaTableName);
		int columnSize = list.size();
		List<String> pkeys = new ArrayList<String>();
		// The first pass only collects primary key names, so the constraint can be appended after
		// the last column definition.
		for (int i = 0; i < columnSize; i++) {
			Map<String, Object> tableInfo = list.get(i);
			Boolean isPrimaryKey = tableInfo.get("PRIMARY_KEY").equals("Y");
			if (isPrimaryKey) {
				String name = (String) tableInfo.get("NAME");
				pkeys.add(quote(exportUpperOrLowerCase(name)));
			}
		}
		String pkeysStr = null;
		if (pkeys.size() > 0) {
			pkeysStr = String.format(",%sPRIMARY KEY (%s)", System.lineSeparator(), String.join(",", pkeys));
		}
		for (int i = 0; i < columnSize; i++) {
			Map<String, Object> tableInfo = list.get(i);
			String name = exportUpperOrLowerCase((String) tableInfo.get("NAME"));
			String javaType = (String) tableInfo.get("JAVA_TYPE");
			String dataType = (String) tableInfo.get("DATA_TYPE");
			Integer precision = (Integer) tableInfo.get("PRECISION");
			Boolean isAllowNullable = tableInfo.get("ALLOW_NULLABLE").equals("Y");
			String allowNullableStr = isAllowNullable ? "" : "NOT NULL";
			// The regex accepts any name ending in lower-case "id", with or without an underscore,
			// and it is tested after the case conversion, so "ID" matches only under
			// ExportUpperOrLowerCase=Lower. Only a CHAR column of precision 16 is then mapped to
			// CHAR(16).
			boolean isId = name.matches("^.*[\\_]{0,1}id$") && dataType.equals("CHAR") && precision == 16;
			String tableDataType = getDataType(isId, javaType, precision);
			// The trim removes the trailing space left when the column is nullable and the NOT
			// NULL text is empty.
			sql.append(String.format("%s %s %s", quote(name), tableDataType, allowNullableStr).trim());
			if (i < columnSize - 1) {
				sql.append(",");
				sql.append(System.lineSeparator());
			}
		}
		if (pkeysStr != null) {
			sql.append(pkeysStr);
		}
		sql.append(System.lineSeparator());
		sql.append(")");
		sql.append(commandEnd);
		return sql.toString();
	}

	/**
	 * Maps a Java class name to a column type. Byte and Short widen to INT, BigDecimal becomes
	 * DOUBLE, and both date-time classes get six fractional digits. Strings up to 500 keep their
	 * precision: 500 gives VARCHAR(500), 501 gives TEXT. Any unlisted class, byte arrays included,
	 * becomes TEXT.
	 */
	public static String getDataType(boolean isId, String javaType, int precision) {
		if (isId) {
			return "CHAR(16)";
		} else if (javaType.equals(Timestamp.class.getName())) {
			return String.format("DATETIME(%s)", 6);
		} else if (javaType.equals(java.util.Date.class.getName())) {
			return String.format("DATETIME(%s)", 6);
		} else if (javaType.equals(java.sql.Date.class.getName())) {
			return "DATE";
		} else if (javaType.equals(java.sql.Time.class.getName())) {
			return "TIME";
		} else if (javaType.equals(Boolean.class.getName())) {
			return String.format("TINYINT(%s)", 1);
		} else if (javaType.equals(Byte.class.getName())) {
			return "INT";
		} else if (javaType.equals(Short.class.getName())) {
			return "INT";
		} else if (javaType.equals(Integer.class.getName())) {
			return "INT";
		} else if (javaType.equals(Long.class.getName())) {
			return "BIGINT";
		} else if (javaType.equals(Float.class.getName())) {
			return "FLOAT";
		} else if (javaType.equals(Double.class.getName())) {
			return "DOUBLE";
		} else if (javaType.equals(BigDecimal.class.getName())) {
			return "DOUBLE";
		} else if (javaType.equals(BigInteger.class.getName())) {
			return "BIGINT";
		} else if (javaType.equals(String.class.getName())) {
			if (precision <= 500) {
				return String.format("VARCHAR(%s)", precision);
			} else {
				return "TEXT";
			}
		} else {
			return "TEXT";
		}
	}

	/**
	 * Shuts down the current store before installing the new one. The named class must be an
	 * AbsCacheApi with a public constructor taking a Boolean, which is called with true.
	 */
	public static void setCacheApi(String apiClass) throws Exception {
		StoredCache.shutdown();
		Class clazz = Class.forName(apiClass.trim());
		Constructor con = clazz.getConstructor(Boolean.class);
		AbsCacheApi api = (AbsCacheApi) con.newInstance(true);
		StoredCache.setApi(api);
	}

	/**
	 * Restores only the keys listed here; variables added under other names stay. In
	 * DateTimeFormat, SimpleDateFormat reads S as milliseconds, so six S letters zero-pad the
	 * milliseconds, e.g. 123 ms prints as "000123". Quote "%s" leaves names unchanged.
	 */
	public static synchronized void reset() {
		consoleVariables.putAndReturnSlef("QueryCursorStart", DEFAULT_QueryCursorStart);
		consoleVariables.putAndReturnSlef("QueryMaxRows", DEFAULT_QueryMaxRows);
		consoleVariables.putAndReturnSlef("AutoCommit", DEFAULT_AutoCommit);
		consoleVariables.putAndReturnSlef("CommandEnd", ";");
		consoleVariables.putAndReturnSlef("CommandCancel", "!");
		consoleVariables.putAndReturnSlef("ColumnWidth", DEFAULT_ColumnWidth);
		consoleVariables.putAndReturnSlef("ColumnCut", DEFAULT_ColumnCut);
		consoleVariables.putAndReturnSlef("ShowResultHeader", DEFAULT_ShowResultHeader);
		consoleVariables.putAndReturnSlef("ShowResultBody", DEFAULT_ShowResultBody);
		consoleVariables.putAndReturnSlef("ShowResultFooter", DEFAULT_ShowResultFooter);
		consoleVariables.putAndReturnSlef("DateTimeFormat", "yyyy.MM.dd HH:mm:ss.SSSSSS");
		consoleVariables.putAndReturnSlef("DateFormat", "yyyy.MM.dd");
		consoleVariables.putAndReturnSlef("TimeFormat", DEFAULT_TimeFormat);
		consoleVariables.putAndReturnSlef("Name", "jdbc");
		consoleVariables.putAndReturnSlef("WriteHistory", DEFAULT_WriteHistory);
		consoleVariables.putAndReturnSlef("CommandHistory", "#");
		consoleVariables.putAndReturnSlef("ShowTaskLog", DEFAULT_ShowTaskLog);
		consoleVariables.putAndReturnSlef("ExportMaxFileSize", DEFAULT_ExportMaxFileSize);
		consoleVariables.putAndReturnSlef("ExportCursorStart", DEFAULT_ExportCursorStart);
		consoleVariables.putAndReturnSlef("ExportMaxRows", DEFAULT_ExportMaxRows);
		consoleVariables.putAndReturnSlef("ExportTimer", DEFAULT_ExportTimer);
		consoleVariables.putAndReturnSlef("ExportOrderBy", "");
		consoleVariables.putAndReturnSlef("ExportUpperOrLowerCase", "Original");
		consoleVariables.putAndReturnSlef("ExportSplit", ",");
		consoleVariables.putAndReturnSlef("ImportSplit", ",");
		consoleVariables.putAndReturnSlef("BatchSize", DEFAULT_BatchSize);
		consoleVariables.putAndReturnSlef("Quote", "%s");
		consoleVariables.putAndReturnSlef("CallStoredProcedureFun", "callAndReturnRows");
		consoleVariables.putAndReturnSlef("ScriptEngine", "nashorn");
		consoleVariables.putAndReturnSlef("AES_KEY", DEFAULT_AesKey);
	}

	/**
	 * Batch insert statement with named parameters
	 * 
	 * @param schema
	 * @param tableName
	 * @param columns
	 * @return
	 */
	public static String converToSqlFromMap(String schema, String tableName, List<String> columns) {
		// Example: schema null, table "t", columns [a, b] give "INSERT INTO t (a,b) VALUES
		// (:a,:b)". The :name placeholders match the keys importFrom puts into each record.
		int columnSize = columns.size();
		StringBuffer sql = new StringBuffer();
		String fullTableName = (schema == null) ? tableName : String.format("%s.%s", schema, tableName);
		sql.append(String.format("INSERT INTO %s ", quote(fullTableName)));
		sql.append("(");
		for (int i = 0; i < columnSize; i++) {
			String column = columns.get(i);
			sql.append(quote(column));
			if (i < columnSize - 1) {
				sql.append(",");
			}
		}
		sql.append(") VALUES (");
		for (int i = 0; i < columnSize; i++) {
			String column = columns.get(i);
			sql.append(":" + column);
			if (i < columnSize - 1) {
				sql.append(",");
			}
		}
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Reverses formatForExport for one CSV cell. A blank cell returns "" before any decryption.
	 * With a non-blank AES_KEY the cell is Base64-decoded and AES-decrypted first. The literal
	 * NULL in any case gives null, and the rest is parsed by class name. Export and import must
	 * therefore use the same AES_KEY and the same three date patterns.
	 */
	public static Object conver(String tableObjectFolder, String javaType, String encryptCell) throws Exception {
		String aesKey = consoleVariables.getString("AES_KEY");
		Object objectValue = null;
		if (CommonTools.isBlank(encryptCell)) {
			return "";
		}
		boolean useEncrypt = !CommonTools.isBlank(aesKey);
		String cell = null;
		if (useEncrypt) {
			byte[] bytes = Base64Tools.decode(encryptCell);
			cell = new String(CipherTools.AESDecrypt(aesKey, bytes), BaseFile.CHARSET);
		} else {
			cell = encryptCell;
		}
		// Because this test runs before the type switch, a String column whose text is "null" also
		// comes back as null.
		if (cell.toUpperCase().equals("NULL")) {
			return null;
		}
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(consoleVariables.getString("DateTimeFormat"));
		SimpleDateFormat dateFormat = new SimpleDateFormat(consoleVariables.getString("DateFormat"));
		SimpleDateFormat timeFormat = new SimpleDateFormat(consoleVariables.getString("TimeFormat"));
		if (javaType.equals(String.class.getName())) {
			objectValue = EscapeTools.unescape(cell);
		} else if (javaType.equals(java.util.Date.class.getName())) {
			objectValue = new java.util.Date(dateTimeFormat.parse(cell).getTime());
		} else if (javaType.equals(java.sql.Date.class.getName())) {
			objectValue = new java.sql.Date(dateFormat.parse(cell).getTime());
		} else if (javaType.equals(Timestamp.class.getName())) {
			objectValue = new Timestamp(dateTimeFormat.parse(cell).getTime());
		} else if (javaType.equals(Time.class.getName())) {
			objectValue = new Time(timeFormat.parse(cell).getTime());
		} else if (javaType.equals(BigDecimal.class.getName())) {
			objectValue = new BigDecimal(cell);
		} else if (javaType.equals(BigInteger.class.getName())) {
			objectValue = new BigInteger(cell);
		} else if (javaType.equals(Short.class.getName())) {
			objectValue = Short.parseShort(cell);
		} else if (javaType.equals(Integer.class.getName())) {
			objectValue = Integer.parseInt(cell);
		} else if (javaType.equals(Long.class.getName())) {
			objectValue = Long.parseLong(cell);
		} else if (javaType.equals(Float.class.getName())) {
			objectValue = Float.parseFloat(cell);
		} else if (javaType.equals(Double.class.getName())) {
			objectValue = Double.parseDouble(cell);
		} else if (javaType.equals(Boolean.class.getName())) {
			// Only "1" gives true, matching the "1"/"0" written on export.
			objectValue = cell.equals("1");
		} else if (javaType.equals(Clob.class.getName())) {
			// For Clob, Blob and byte[] ("[B" is the JVM name of byte[]), the cell holds the name
			// of an object file in tableObjectFolder, and the stored bytes are read back from it.
			String objPath = String.format("%s/%s", tableObjectFolder, cell);
			DataObject dob = new DataObject(aesKey, objPath);
			objectValue = (byte[]) dob.getData();
		} else if (javaType.equals(Blob.class.getName())) {
			String objPath = String.format("%s/%s", tableObjectFolder, cell);
			DataObject dob = new DataObject(aesKey, objPath);
			objectValue = (byte[]) dob.getData();
		} else if (javaType.equals("[B")) {
			String objPath = String.format("%s/%s", tableObjectFolder, cell);
			DataObject dob = new DataObject(aesKey, objPath);
			objectValue = (byte[]) dob.getData();
		} else {
			objectValue = null;
		}
		return objectValue;
	}

	/**
	 * The directory of the jar that holds DriverConsole; the history files and the default object
	 * folder live under it.
	 */
	public static String getJarPath() {
		return CommonTools.getJarPath(DriverConsole.class);
	}

	/**
	 * Runs lastSelectCommand again with the Export* cursor settings and streams the rows into the
	 * CSV filter. Synchronized, so two exports never share the static state at the same time.
	 */
	public synchronized static void exportTo(String file) throws Exception {
		Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
		if (CommonTools.isBlank(lastSelectCommand)) {
			throw new Exception("ERROR: Invalid blank select command");
		}
		Integer exportCursorStart = consoleVariables.getInteger("ExportCursorStart", DEFAULT_ExportCursorStart);
		Integer exportMaxRows = consoleVariables.getInteger("ExportMaxRows", DEFAULT_ExportMaxRows);
		CacheArray cacheArray = new CacheArray();
		cacheArray.filter(getCacheArrayFilterForExport(showTaskLog, file));
		try {
			cacheDriverExecutor.find(exportCursorStart, exportMaxRows, lastSelectCommand, cacheArray);
		} catch (Exception e) {
			// A failed query gets no end marker, so its filter is stopped here.
			cacheArray.forceTerminate();
			throw e;
		}
	}

	public static CacheArrayFilter getCacheArrayFilterForExport(boolean showTaskLog, String file) {
		// These settings are read once, when the filter is built, so changing them during an
		// export has no effect on it.
		Integer exportMaxFileSize = consoleVariables.getInteger("ExportMaxFileSize", DEFAULT_ExportMaxFileSize);
		Long exportTimer = consoleVariables.getLong("ExportTimer", DEFAULT_ExportTimer);
		String exportSplit = consoleVariables.getString("ExportSplit", ",");
		Date beginTime = new Date();
		// Example for "/out/users.csv": the data files are "/out/users.000000000.csv",
		// "/out/users.000000001.csv" and so on, and binary values go to "/out/users_objects". The
		// base name keeps only the text before the first dot and then applies the case option.
		return new CacheArrayFilter(exportTimer) {
			int outIndex = 0;
			int exportedIndex = 0;
			File csvFile = null;
			File outFile = new File(file);
			String outFolder = outFile.getParent();
			String outFileName = exportUpperOrLowerCase(outFile.getName().replaceFirst("\\..*", ""));
			// The column order comes from the first row's keys. The header text is kept so that it
			// can be repeated at the top of each new split file.
			final List<String> columns = new ArrayList();
			final StringBuffer header = new StringBuffer();
			// Counts rows whose write threw; completed() subtracts it from the row total in its
			// summary.
			int failedRows = 0;

			@Override
			public void execute(Integer index, Object o) {
				try {
					String tableObjectFolder = String.format("%s/%s_objects", outFolder, outFileName);
					Map<String, Object> cacheRow = (Map<String, Object>) o;
					// The first file is chosen on the first row, and a stale file from an earlier
					// run is deleted so the new rows do not append to it.
					if (csvFile == null) {
						String outIndexFormat = String.format("%09d", outIndex);
						csvFile = new File(String.format("%s/%s.%s.csv", outFolder, outFileName, outIndexFormat));
						// delete csv file before export
						if (csvFile.exists()) {
							csvFile.delete();
						}
					}
					// Row 0 writes the header, overwriting the file, and then falls into the next
					// branch to write its own values. A negative index skips both branches.
					if (index == 0) {
						if (showTaskLog) {
							System.out.println(String.format("Exporting table %s", outFileName));
						}
						columns.addAll(cacheRow.keySet());
						int columnSize = columns.size();
						for (int i = 0; i < columnSize; i++) {
							header.append(exportUpperOrLowerCase(columns.get(i)));
							if (i < columnSize - 1) {
								header.append(exportSplit);
							}
						}
						header.append(System.lineSeparator());
						FileTools.write(csvFile, header.toString(), false);
					}
					if (index >= 0) {
						StringBuffer cells = new StringBuffer();
						int columnSize = columns.size();
						for (int j = 0; j < columnSize; j++) {
							String column = columns.get(j);
							Object objValue = cacheRow.get(column);
							String value = formatForExport(tableObjectFolder, objValue);
							cells.append(value);
							if (j < columnSize - 1) {
								cells.append(exportSplit);
							}
						}
						cells.append(System.lineSeparator());
						Path path = Paths.get(csvFile.toURI());
						long sizeInBytes = Files.size(path);
						// Integer division gives whole megabytes, e.g. 1,572,864 bytes is 1 MB.
						// The size is checked before the row is appended, so a file can pass the
						// limit by one row. With ExportMaxFileSize 0, every row after the first
						// starts a new file.
						long sizeInMb = sizeInBytes / (1024 * 1024);
						if (sizeInMb >= exportMaxFileSize) {
							outIndex++;
							String outIndexFormat = String.format("%09d", outIndex);
							csvFile = new File(String.format("%s/%s.%s.csv", outFolder, outFileName, outIndexFormat));
							// delete csv file for new out index
							if (csvFile.exists()) {
								csvFile.delete();
							}
							FileTools.write(csvFile, header.toString(), false);
						}
						// After the header write the file exists, so rows append to it.
						boolean append = csvFile.exists();
						FileTools.write(csvFile, cells.toString(), append);
					}
				} catch (Exception e) {
					failedRows++;
					log.error(e.getMessage(), e);
				}
			}

			@Override
			public void completed(Integer size) {
				// When no row arrived, execute never ran, so file index 0 is created empty,
				// without a header, and an empty result still leaves a file to import. The method
				// ends by printing the prompt again using the Name variable.
				try {
					// create a blank csv file if empty result
					String outIndexFormat = String.format("%09d", 0);
					File csvFile = new File(String.format("%s/%s.%s.csv", outFolder, outFileName, outIndexFormat));
					if (!csvFile.exists()) {
						FileTools.write(csvFile, "", false);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				if (showTaskLog) {
					long timeCostMs = new Date().getTime() - beginTime.getTime();
					System.out.println(String.format("Table %s %s rows exported (%sms)", outFileName, size - failedRows, timeCostMs));
				}
				if (failedRows > 0) {
					System.out.println(String.format("ERROR: Table %s %s rows not exported", outFileName, failedRows));
				}
				String name = consoleVariables.getString("Name", "jdbc");
				System.out.print(String.format("%s> ", name));
			}

		};
	}

	/**
	 * A console cell. The cut is applied before padding, and "%Ns" right-aligns the text within
	 * the width: width 10 turns "abc" into seven spaces followed by abc. A negative ColumnWidth
	 * left-aligns instead. Binary values are saved under <jar>/tmp.
	 */
	public static String format(Object objValue) {
		String format = "%" + consoleVariables.getInteger("ColumnWidth", DEFAULT_ColumnWidth) + "s";
		String value = formatObjectValue(false, false, objValue, String.format("%s/tmp", getJarPath()));
		return String.format(format, columnCut(value));
	}

	/**
	 * Unencrypted and reduced to one line; setIntoValue uses it, and binary values go to
	 * <jar>/tmp.
	 */
	public static String formatForExport(Object objValue) {
		return formatObjectValue(false, true, objValue, String.format("%s/tmp", getJarPath()));
	}

	/**
	 * Encrypts each cell whenever AES_KEY is non-blank; conver reverses this on import.
	 */
	public static String formatForExport(String tableObjectFolder, Object objValue) {
		String aesKey = consoleVariables.getString("AES_KEY");
		boolean useEncrypt = !CommonTools.isBlank(aesKey);
		return formatObjectValue(useEncrypt, true, objValue, tableObjectFolder);
	}

	/**
	 * The subclasses Timestamp, java.sql.Date and Time are tested before java.util.Date; otherwise
	 * all of them would take DateTimeFormat. Binary values are written to a file named object_
	 * plus a 32-character generated id, and the cell holds that name. Booleans become "1" or "0",
	 * and other values use their toString. With encryption on, even the "NULL" marker is
	 * encrypted; conver decrypts before it tests for NULL.
	 */
	public static String formatObjectValue(boolean useEncrypt, boolean single, Object objValue,
			String tableObjectFolder) {
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(consoleVariables.getString("DateTimeFormat"));
		SimpleDateFormat dateFormat = new SimpleDateFormat(consoleVariables.getString("DateFormat"));
		SimpleDateFormat timeFormat = new SimpleDateFormat(consoleVariables.getString("TimeFormat"));
		String aesKey = consoleVariables.getString("AES_KEY");
		String value = null;
		if (objValue == null) {
			value = "NULL";
		} else if (objValue instanceof byte[]) {
			try {
				String mappingName = String.format("object_%s", CommonTools.generateId(32));
				byte[] bytes = (byte[]) objValue;
				String objPath = String.format("%s/%s", tableObjectFolder, mappingName);
				DataObject dob = new DataObject(aesKey, objPath);
				dob.setObject(bytes);
				value = mappingName;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// A failed object write returns null for this cell; the caller writes the text
				// "null" for it.
				return null;
			}
		} else if (objValue instanceof Clob) {
			try {
				String mappingName = String.format("object_%s", CommonTools.generateId(32));
				byte[] bytes = toByteArray((Clob) objValue);
				String objPath = String.format("%s/%s", tableObjectFolder, mappingName);
				DataObject dob = new DataObject(aesKey, objPath);
				dob.setObject(bytes);
				value = mappingName;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
		} else if (objValue instanceof Blob) {
			try {
				String mappingName = String.format("object_%s", CommonTools.generateId(32));
				byte[] bytes = toByteArray((Blob) objValue);
				String objPath = String.format("%s/%s", tableObjectFolder, mappingName);
				DataObject dob = new DataObject(aesKey, objPath);
				dob.setObject(bytes);
				value = mappingName;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
		} else if (objValue instanceof Timestamp) {
			value = dateTimeFormat.format((java.util.Date) objValue);
		} else if (objValue instanceof java.sql.Date) {
			value = dateFormat.format((java.sql.Date) objValue);
		} else if (objValue instanceof java.sql.Time) {
			value = timeFormat.format((java.sql.Time) objValue);
		} else if (objValue instanceof java.util.Date) {
			value = dateTimeFormat.format((java.util.Date) objValue);
		} else if (objValue instanceof Boolean) {
			value = objValue.equals(true) ? "1" : "0";
		} else if (objValue instanceof String) {
			if (single) {
				value = toSingle((String) objValue);
			} else {
				value = (String) objValue;
			}
		} else {
			value = "" + objValue;
		}
		if (!useEncrypt) {
			return value;
		}
		try {
			byte[] encData = CipherTools.AESEncrypt(aesKey, value.getBytes(BaseFile.CHARSET));
			return new String(Base64Tools.encode(encData));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Reads the whole value into memory. Errors are logged and give null.
	 */
	public static byte[] toByteArray(Blob blobValue) {
		try (InputStream binaryStream = blobValue.getBinaryStream()) {
			return binaryStream.readAllBytes();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The array size comes from length(), cast to int. The loop handles short reads; an early end
	 * of stream stops it and leaves the remaining bytes zero.
	 */
	public static byte[] toByteArray(Clob clobValue) {
		try (InputStream asciiStream = clobValue.getAsciiStream()) {
			int readCount = 0;
			int offset = 0;
			int length = (int) clobValue.length();
			byte[] array = new byte[length];
			while (offset < length) {
				readCount = asciiStream.read(array, offset, length - offset);
				if (readCount == -1) {
					break;
				}
				offset += readCount;
			}
			return array;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * A null value is shown as "NULL". A ColumnCut of zero or less disables cutting; ColumnCut 5
	 * turns "abcdefgh" into "abcde".
	 */
	public static String columnCut(String strValue) {
		if (strValue == null) {
			strValue = "NULL";
		}
		Integer columnCut = consoleVariables.getInteger("ColumnCut", DEFAULT_ColumnCut);
		if (columnCut > 0) {
			if (strValue.length() > columnCut) {
				strValue = strValue.substring(0, columnCut);
			}
		}
		return strValue;
	}

	public static String toSingle(String text) {
		if (text == null) {
			return null;
		}
		return EscapeTools.escapeToSingleLineForCsv(text);
	}

	public static void clear() {
		clear(true);
	}

	/**
	 * The standard ANSI sequence moves the cursor home and clears the terminal. Nothing is printed
	 * when output is off.
	 */
	private static void clear(Boolean enableSystemOut) {
		if (enableSystemOut) {
			System.out.print("\033[H\033[2J");
		}
		if (enableSystemOut) {
			System.out.flush();
		}
	}

	public static boolean open() {
		return open(true);
	}

	/**
	 * These public wrappers print the error text instead of throwing, for use from scripts and
	 * Console.* calls.
	 */
	public static void close() {
		try {
			close(true);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			System.out.println(error(e));
		}
	}

	public static void commit() {
		try {
			commit(true);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			System.out.println(error(e));
		}
	}

	public static void rollback() {
		try {
			rollback(true);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			System.out.println(error(e));
		}
	}

	public static void abort() {
		try {
			abort(true);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			System.out.println(error(e));
		}
	}

	/**
	 * The reference is dropped after abort, so the next open() builds a fresh connection instead
	 * of reusing it.
	 */
	private static void abort(Boolean enableSystemOut) throws SQLException {
		if (cacheDriverExecutor == null) {
			if (enableSystemOut) {
				System.out.println("ERROR: Connection is null");
			}
		} else {
			cacheDriverExecutor.abort();
			cacheDriverExecutor = null;
			if (enableSystemOut) {
				System.out.println("Aborted connection");
			}
		}
	}

	private static void rollback(Boolean enableSystemOut) throws SQLException {
		if (cacheDriverExecutor == null) {
			if (enableSystemOut) {
				System.out.println("ERROR: Failed rollback, connection is null.");
			}
		} else {
			cacheDriverExecutor.rollback();
			if (enableSystemOut) {
				System.out.println("Rollback completed");
			}
		}
	}

	private static void commit(Boolean enableSystemOut) throws SQLException {
		if (cacheDriverExecutor == null) {
			if (enableSystemOut) {
				System.out.println("ERROR: Failed commit, connection is null.");
			}
		} else {
			cacheDriverExecutor.commit();
			if (enableSystemOut) {
				System.out.println("Commit completed");
			}
		}
	}

	/**
	 * As with abort, the executor is set to null after closing; execute's EXIT then treats the
	 * console as free to quit.
	 */
	private static void close(Boolean enableSystemOut) throws SQLException {
		if (cacheDriverExecutor == null) {
			if (enableSystemOut) {
				System.out.println("ERROR: Connection is null");
			}
		} else {
			cacheDriverExecutor.close();
			cacheDriverExecutor = null;
			if (enableSystemOut) {
				System.out.println("Closed connection");
			}
		}
	}

	/**
	 * Connects only when there is no executor or it is closed; otherwise returns true without
	 * printing. datasourceVariables are applied on each reconnect, so changed settings take effect
	 * from the next connection. On failure the message is always printed, the old executor is kept
	 * and false is returned.
	 */
	private static boolean open(Boolean enableSystemOut) {
		if (cacheDriverExecutor == null || cacheDriverExecutor.isClosed()) {
			firstOpen = false;
			try {
				datasource.setConfig(datasourceVariables);
				Connection connection = datasource.getConnection();
				connection.setAutoCommit(consoleVariables.getBoolean("AutoCommit", DEFAULT_AutoCommit));
				cacheDriverExecutor = new CacheDriverExecutor(connection);
				if (enableSystemOut) {
					System.out.println("Connected");
				}
				return true;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				System.out.println(e.getMessage());
				if (enableSystemOut) {
					System.out.println("Disconnected");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * CommandEnd is used as a split pattern. Lines at the start of a chunk that begin with "-" are
	 * comments and dropped; a chunk of comments only is skipped. Returns null on success, or the
	 * error message.
	 */
	public static String executeBatch(String batchFile) {
		// Each command runs with output and history on. A failing command does not stop the batch,
		// because execute reports the error and returns false. Any CommandEnd text ends a command,
		// even inside quotes. Example: the chunk "\n-- load\nINSERT INTO t VALUES (1)" becomes
		// "INSERT INTO t VALUES (1)".
		try {
			File file = new File(batchFile);
			if (!file.exists()) {
				return String.format("ERROR: Batch file not found '%s'", batchFile);
			}
			String commandLines = FileTools.text(batchFile);
			if (!CommonTools.isBlank(commandLines)) {
				String commandEnd = consoleVariables.getString("CommandEnd", ";");
				List<String> commandList = Arrays.asList(commandLines.split(commandEnd));
				for (String cl : commandList) {
					if (CommonTools.isBlank(cl)) {
						continue;
					}
					String command = cl.replaceFirst("^(\\s*-.*\\R)+", "").trim();
					if (command.isEmpty() || command.indexOf("-") == 0) {
						continue;
					}
					System.out.println(
							String.format("%s> %s", consoleVariables.getString("Name", "jdbc"), command));
					execute(true, command);
				}
			}
			return null;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return e.getMessage();
		}
	}

	/**
	 * Evaluates text in the shared context, so whatever it defines stays callable through fun().
	 */
	public static Object evalScript(String script) throws Exception {
		Object result = scriptEngine.eval(script, context);
		scriptEngine.setContext(context);
		invocable = (Invocable) scriptEngine;
		return result;
	}

	/**
	 * Execute command (Java style)
	 * 
	 * @param commands
	 */
	public static boolean executeForJava(String commands) {
		// Trailing CommandEnd repeats and spaces are removed: with "/" as CommandEnd, "print(1)//
		// " becomes "print(1)". CommandEnd is inserted into the regex unescaped. A command ending
		// in CommandCancel is dropped before it is run or recorded.
		String commandEnd = consoleVariables.getString("CommandEnd", ";");
		String executeCommand = commands.replaceFirst("(" + commandEnd + "){1,}[ ]*$", "").trim();
		if (executeCommand.trim().equals("")) {
			System.out.println("ERROR: Invalid blank command");
			return false;
		}
		Boolean writeHistory = consoleVariables.getBoolean("WriteHistory", DEFAULT_WriteHistory);
		String commandHistory = consoleVariables.getString("CommandHistory", "#");
		boolean isCancel = isCommandCancel(executeCommand);
		if (isCancel) {
			return true;
		}
		try {
			log.info(executeCommand);
			// The history gets the command text, then " <INVALID" if it fails, then the line
			// separator in finally, so each history line holds one command and its outcome.
			// Commands starting with the history prefix are not recorded.
			if (writeHistory) {
				if (executeCommand.indexOf(commandHistory) != 0) {
					if (!CommonTools.isBlank(executeCommand)) {
						addHistory(executeCommand.trim());
					}
				}
			}
			// EXIT ends the process only when no connection is open; otherwise it reports the open
			// connection and the console stays.
			if (executeCommand.toUpperCase().equals("EXIT")) {
				if (cacheDriverExecutor == null) {
					System.exit(0);
					return true;
				} else if (cacheDriverExecutor.isClosed()) {
					System.exit(0);
					return true;
				} else {
					System.out.println("ERROR: The connection is in use, please close the connection first.");
				}
				if (cacheDriverExecutor == null) {
					System.exit(0);
				}
				return true;
			}
			if (executeCommand.indexOf(commandHistory) == 0) {
				String hiscmd = executeCommand.replaceFirst("^" + commandHistory, "");
				showHistory(hiscmd);
			} else if (executeCommand.toUpperCase().equals("CLEAR")) {
				clear(true);
			} else if (executeCommand.toUpperCase().equals("JDBC")) {
				// Returns to SQL mode, with ";" as CommandEnd and "jdbc" as the prompt name.
				isJavaEnv = false;
				consoleVariables.putAndReturnSlef("CommandEnd", ";");
				consoleVariables.putAndReturnSlef("Name", "jdbc");
				System.out.println("Changed CommandEnd to ';'");
			} else {
				// The engine is built on the first script command. Jars in JS_PLUS_PATH/ScriptJar
				// are used when that folder exists; otherwise the class path is searched.
				if (scriptEngine == null) {
					Path defaultScriptJar = Paths.get(String.format("%s/ScriptJar", System.getProperty("JS_PLUS_PATH")));
					if (Files.exists(defaultScriptJar)) {
						initScriptEngineManager(defaultScriptJar.toString());
					} else {
						initScriptEngineManager();
					}
				}
				evalScript(executeCommand);
			}
		} catch (Exception e) {
			System.out.println(error(e));
			log.error(executeCommand);
			log.error(e.getMessage(), e);
			if (writeHistory) {
				if (executeCommand.indexOf(commandHistory) != 0) {
					addHistory(" <INVALID");
				}
			}
			return false;
		} finally {
			if (writeHistory) {
				if (executeCommand.indexOf(commandHistory) != 0) {
					addHistory(System.lineSeparator());
				}
			}
		}
		return true;
	}

	public static boolean execute(String commands) {
		return execute(true, commands);
	}

	/**
	 * Execute command (SQL style)
	 * 
	 * @param enableSystemOut
	 * @param commands
	 */
	public static boolean execute(Boolean enableSystemOut, String commands) {
		// Order of matching: EXIT, JAVA, history prefix, the connection keywords,
		// Console.Key=value, Console.fn(args), then database commands. Keywords match ignoring
		// case. With enableSystemOut false, status output and history are skipped, but errors are
		// still printed.
		String commandEnd = consoleVariables.getString("CommandEnd", ";");
		String executeCommand = commands.replaceFirst("(" + commandEnd + "){1,}[ ]*$", "").trim();
		if (executeCommand.trim().equals("")) {
			System.out.println("ERROR: Invalid blank command");
			return false;
		}
		boolean isCancel = isCommandCancel(executeCommand);
		if (isCancel) {
			return true;
		}
		Boolean writeHistory = consoleVariables.getBoolean("WriteHistory", DEFAULT_WriteHistory);
		String commandHistory = consoleVariables.getString("CommandHistory", "#");
		try {
			log.info(executeCommand);
			if (writeHistory && enableSystemOut) {
				if (executeCommand.indexOf(commandHistory) != 0) {
					if (!CommonTools.isBlank(executeCommand)) {
						addHistory(executeCommand.trim());
					}
				}
			}
			if (executeCommand.toUpperCase().equals("EXIT")) {
				if (cacheDriverExecutor != null && !cacheDriverExecutor.isClosed()) {
					System.out.println("ERROR: The connection is in use, please close the connection first.");
				}
				if (cacheDriverExecutor == null || cacheDriverExecutor.isClosed()) {
					System.exit(0);
				}
				return true;
			}
			// Switches to script mode: later input ends with "/" and goes to executeForJava or the
			// task loop's script branch.
			if (executeCommand.toUpperCase().equals("JAVA")) {
				isJavaEnv = true;
				consoleVariables.putAndReturnSlef("CommandEnd", "/");
				consoleVariables.putAndReturnSlef("Name", "java");
				if (enableSystemOut) {
					System.out.println("Changed CommandEnd to '/'");
				}
			} else if (executeCommand.indexOf(commandHistory) == 0) {
				String hiscmd = executeCommand.replaceFirst("^" + commandHistory, "");
				showHistory(hiscmd);
			} else if (executeCommand.toUpperCase().equals("CLEAR")) {
				clear(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("COMMIT")) {
				commit(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("ROLLBACK")) {
				rollback(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("CLOSE")) {
				close(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("ABORT")) {
				abort(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("OPEN")) {
				open(enableSystemOut);
			} else if (executeCommand.matches("^(Console\\.)[A-Za-z0-9_]+[ ]*\\=.*$")) {
				String[] keyValue = executeCommand.split("=", 2);
				if (keyValue.length == 2) {
					String key = keyValue[0].trim().replaceFirst("^Console\\.", "");
					String value = keyValue[1].trim();
					consoleVariables.putAndReturnSlef(key, value);
					if (enableSystemOut) {
						System.out.println(String.format("Successfully Console.%s=%s", key, value));
					}
				} else {
					if (enableSystemOut) {
						System.out.println("ERROR: Invalid console variable");
					}
				}
			} else if (executeCommand.matches("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$")) {
				open(enableSystemOut);
				Pattern pattern = Pattern.compile("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$");
				Matcher matcher = pattern.matcher(executeCommand);
				if (matcher.find()) {
					String fun = matcher.group(2);
					String paramsStr = matcher.group(3).trim();
					List<String> params = new ArrayList();
					if (!CommonTools.isBlank(paramsStr)) {
						params = Arrays.asList(paramsStr.split(","));
					}
					try {
						Method method = DriverConsole.class.getMethod(fun, List.class);
						Object msg = method.invoke(null, params);
						if (enableSystemOut) {
							if (msg != null) {
								System.out.println(msg.toString());
							}
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						if (enableSystemOut) {
							System.out.println(String.format("ERROR: Invalid method '%s'", fun));
							System.out.println(error(e));
						}
					}
				}
			} else {
				try {
					// {name} placeholders are replaced before the command is classified, so a
					// substituted value can change which branch handles it.
					executeCommand = formatCommand(executeCommand);
					Integer queryCursorStart = consoleVariables.getInteger("QueryCursorStart", DEFAULT_QueryCursorStart);
					Integer queryMaxRows = consoleVariables.getInteger("QueryMaxRows", DEFAULT_QueryMaxRows);
					// The keyword must be followed by white space (a space, tab or line break); the
					// query may span several lines.
					if (executeCommand.toUpperCase().matches("(?s)^(SELECT|SHOW|DESC|EXPLAIN|VALUES)\\s+.*$")) {
						open(enableSystemOut);
						lastSelectCommand = executeCommand;
						// Rows go to the console filter, and lastSelectCommand keeps the final
						// text so exportTo can run the query again.
						CacheArray cacheArray = new CacheArray();
						cacheArray.filter(getCacheArrayFilter(enableSystemOut));
						try {
							cacheDriverExecutor.find(queryCursorStart, queryMaxRows, executeCommand, cacheArray);
						} catch (Exception e) {
							// A failed query gets no end marker, so its filter is stopped here.
							cacheArray.forceTerminate();
							throw e;
						}
					} else if (executeCommand.toUpperCase().matches("(?s)^(CALL)\\s+.*$")) {
						open(enableSystemOut);
						lastSelectCommand = executeCommand;
						String callStoredProcedureFun = consoleVariables.getString("CallStoredProcedureFun", "callAndReturnRows");
						if(callStoredProcedureFun.equals("callAndReturnList")) {
							CacheArray cacheArray = new CacheArray();
							cacheArray.filter(getCacheArrayFilter(enableSystemOut));
							try {
								cacheDriverExecutor.callAndReturnList(queryCursorStart, queryMaxRows, executeCommand, cacheArray);
							} catch (Exception e) {
								cacheArray.forceTerminate();
								throw e;
							}
						}
						if(callStoredProcedureFun.equals("callAndReturnRows")) {
							int callRows = cacheDriverExecutor.callAndReturnRows(executeCommand);
							setIntoValue(callRows);
							if (enableSystemOut) {
								System.out.println(callRows);
							}
						}
						if(callStoredProcedureFun.equals("callAndReturnBoolean")) {
							Boolean callBoolean = cacheDriverExecutor.callAndReturnBoolean(executeCommand);
							setIntoValue(callBoolean);
							if (enableSystemOut) {
								System.out.println(callBoolean);
							}
						}
					} else {
						// Any other statement runs as an update, and its row count becomes the
						// into value; output looks like "3 row executed (12ms)".
						open(enableSystemOut);
						lastSelectCommand = executeCommand;
						Date beginTime = new Date();
						int rows = cacheDriverExecutor.execute(executeCommand);
						long timeCostMs = new Date().getTime() - beginTime.getTime();
						setIntoValue(rows);
						if (enableSystemOut) {
							System.out.println(String.format("%s row executed (%sms)", rows, timeCostMs));
						}
					}
				} catch (Exception ee) {
					// Replaces the previous result, so an into() after a failed command stores
					// "NULL" instead of an older value.
					setIntoValue(null);
					throw ee;
				}
			}
		} catch (Exception e) {
			System.out.println(error(e));
			log.error(executeCommand);
			log.error(e.getMessage(), e);
			if (writeHistory && enableSystemOut) {
				if (executeCommand.indexOf(commandHistory) != 0) {
					addHistory(" <INVALID");
				}
			}
			return false;
		} finally {
			if (writeHistory && enableSystemOut) {
				if (executeCommand.indexOf(commandHistory) != 0) {
					addHistory(System.lineSeparator());
				}
			}
		}
		return true;
	}

	/**
	 * Column order and width are fixed from the first row and from the settings at creation time.
	 * The first cell of the first row becomes the into value even when output is off. completed()
	 * prints the prompt again in every case.
	 */
	public static CacheArrayFilter getCacheArrayFilter(Boolean enableSystemOut) {
		return new CacheArrayFilter(100L) {
			final Date beginTime = new Date();
			final List<String> columns = new ArrayList();
			String format = "%" + consoleVariables.getInteger("ColumnWidth", DEFAULT_ColumnWidth) + "s";

			@Override
			public void execute(Integer index, Object o) {
				if (index == 0) {
					StringBuffer header = new StringBuffer();
					boolean showResultHeader = consoleVariables.getBoolean("ShowResultHeader",
							DEFAULT_ShowResultHeader);
					Map<String, Object> firstRow = (Map<String, Object>) o;
					columns.addAll(firstRow.keySet());
					int columnSize = columns.size();
					for (int i = 0; i < columnSize; i++) {
						header.append(String.format(format, columns.get(i)));
						if (i < columnSize - 1) {
							header.append("\t");
						}
					}
					if (enableSystemOut && showResultHeader) {
						System.out.println(header);
					}
				}
				if (index >= 0) {
					int columnSize = columns.size();
					StringBuffer body = new StringBuffer();
					boolean showResultBody = consoleVariables.getBoolean("ShowResultBody", DEFAULT_ShowResultBody);
					final Map<String, Object> row = (Map<String, Object>) o;
					for (int i = 0; i < columnSize; i++) {
						String column = columns.get(i);
						Object objValue = row.get(column);
						String value = format(objValue);
						if (index == 0) {
							if (i == 0) {
								setIntoValue(objValue);
							}
						}
						body.append(value);
						if (i < columnSize - 1) {
							body.append("\t");
						}
					}
					if (enableSystemOut && showResultBody) {
						System.out.println(body);
					}
				}
			}

			@Override
			public void completed(Integer size) {
				boolean showResultFooter = consoleVariables.getBoolean("ShowResultFooter", DEFAULT_ShowResultFooter);
				if (enableSystemOut && showResultFooter) {
					long timeCostMs = new Date().getTime() - beginTime.getTime();
					String footer = String.format("%s rows selected (%sms)", size, timeCostMs);
					System.out.println(System.lineSeparator());
					System.out.println(footer);
				}
				System.out.print(String.format("%s> ", consoleVariables.getString("Name", "jdbc")));
			}

		};
	}

	/**
	 * History files are kept per PID. A file left by an earlier process with the same PID is
	 * renamed with a timestamp suffix, so this session starts a new file.
	 */
	public static void checkHistory() {
		try {
			long pid = ProcessHandle.current().pid();
			String jarPath = getJarPath();
			String historyLog = String.format("%s/history/history_%s.log", jarPath, pid);
			File hisFile = new File(historyLog);
			if (hisFile.exists()) {
				SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss.SSS");
				File backupFile = new File(historyLog + ".BAK_" + sf.format(new Date()));
				hisFile.renameTo(backupFile);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Appends the raw text with no separator; callers append the line separator themselves.
	 */
	public static void addHistory(String command) {
		try {
			long pid = ProcessHandle.current().pid();
			String jarPath = getJarPath();
			String historyLog = String.format("%s/history/history_%s.log", jarPath, pid);
			FileTools.write(new File(historyLog), command, true);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static void showHistory(String hiscmd) {
		try {
			long pid = ProcessHandle.current().pid();
			int showLineNum = 0;
			if (!CommonTools.isBlank(hiscmd)) {
				showLineNum = Integer.parseInt(hiscmd.trim());
			}
			String commandHistory = consoleVariables.getString("CommandHistory", "#");
			String jarPath = getJarPath();
			String historyLog = String.format("%s/history/history_%s.log", jarPath, pid);
			if (!new File(historyLog).exists()) {
				System.out.println("No history log");
				return;
			}
			String hiscmdLines = FileTools.text(historyLog);
			List<String> lines = Arrays.asList(hiscmdLines.split(System.lineSeparator()));
			int size = lines.size();
			for (int i = 0; i < size; i++) {
				if (showLineNum == 0) {
					String line = lines.get(i);
					System.out.println(String.format("%s) %s", i + 1, line));
				}
				if (showLineNum > 0) {
					if (i == showLineNum - 1) {
						String line = lines.get(showLineNum - 1);
						System.out.println(String.format("%s) %s", i + 1, line));
						break;
					}
				}
				if (showLineNum < 0) {
					int beginIndex = size + showLineNum;
					beginIndex = beginIndex < 0 ? 0 : beginIndex;
					if (i >= beginIndex) {
						String line = lines.get(i);
						System.out.println(String.format("%s) %s", i + 1, line));
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.out.println("ERROR: Invalid history command");
		}
	}

	/**
	 * Builds the same table layout as the streaming console filter, but as one string. An empty
	 * list gives an empty header and body and the footer "0 rows selected". Rows are joined by
	 * line separators, with none after the last.
	 */
	public static String toResultList(List<Map<String, Object>> list) {
		String format = "%" + consoleVariables.getInteger("ColumnWidth", DEFAULT_ColumnWidth) + "s";
		List<String> columns = null;
		StringBuffer body = new StringBuffer();
		StringBuffer header = new StringBuffer();
		int listSize = list.size();
		int columnSize = 0;
		if (listSize > 0) {
			Map<String, Object> firstRow = list.get(0);
			columns = new ArrayList(firstRow.keySet());
			columnSize = columns.size();
			for (int i = 0; i < columnSize; i++) {
				header.append(String.format(format, columns.get(i)));
				if (i < columnSize - 1) {
					header.append("\t");
				}
			}
		}
		for (int i = 0; i < listSize; i++) {
			Map<String, Object> row = list.get(i);
			for (int j = 0; j < columnSize; j++) {
				String column = columns.get(j);
				Object objValue = row.get(column);
				String value = format(objValue);
				body.append(value);
				if (j < columnSize - 1) {
					body.append("\t");
				}
			}
			if (i < listSize - 1) {
				body.append(System.lineSeparator());
			}
		}
		String footer = String.format("%s rows selected", listSize);
		boolean showResultHeader = consoleVariables.getBoolean("ShowResultHeader", DEFAULT_ShowResultHeader);
		boolean showResultBody = consoleVariables.getBoolean("ShowResultBody", DEFAULT_ShowResultBody);
		boolean showResultFooter = consoleVariables.getBoolean("ShowResultFooter", DEFAULT_ShowResultFooter);
		StringBuffer result = new StringBuffer();
		if (showResultHeader) {
			result.append(header);
			result.append(System.lineSeparator());
		}
		if (showResultBody) {
			result.append(body);
			result.append(System.lineSeparator());
		}
		if (showResultFooter) {
			result.append(footer);
		}
		return result.toString();
	}

	/**
	 * True when the text ends in one or more CommandEnd copies followed by spaces: "SELECT 1;; "
	 * is true. The value is used as a regex fragment, so ";" and "/" are literal but "." or "|"
	 * would act as regex syntax.
	 */
	public static boolean isCommandEnd(String command) {
		String commandEnd = consoleVariables.getString("CommandEnd", ";");
		return command.matches(".*(" + commandEnd + "){1,}[ ]*$");
	}

	/**
	 * Same test for CommandCancel: with "!", "DELETE FROM t!" is cancelled instead of run.
	 */
	public static boolean isCommandCancel(String command) {
		String commandCancel = consoleVariables.getString("CommandCancel", "!");
		return command.matches(".*(" + commandCancel + "){1,}[ ]*$");
	}

	/**
	 * "-Url x --exit" gives {Url=x, exit=true}: a single-dash key takes the next token as its
	 * value, and a double-dash key becomes "true". Keys containing a further hyphen match neither
	 * pattern and are skipped. An empty array returns null, because the map is created only inside
	 * the loop.
	 */
	public static Map<String, Object> parseArgs(String[] args) {
		if (args == null) {
			return null;
		}
		Map<String, Object> params = null;
		List<String> argsArray = Arrays.asList(args);
		Iterator<String> iterator = argsArray.iterator();
		while (iterator.hasNext()) {
			if (params == null) {
				params = new HashMap();
			}
			String arg = iterator.next();
			boolean isKeyValueArg = arg.matches("^-[^-]+$");
			boolean isKeyArg = arg.matches("^--[^-]+$");
			if (isKeyValueArg) {
				String key = arg.replaceFirst("^-", "").trim();
				String value = iterator.next().trim();
				params.put(key, value);
			}
			if (isKeyArg) {
				String key = arg.replaceFirst("^--", "").trim();
				params.put(key, "true");
			}
		}
		return params;
	}

	/**
	 * Runs the task file once TaskTimer has elapsed since the last run: with 60000 ms and a run at
	 * T, a call at T+30000 does nothing and one at T+60000 runs it. Unlike executeBatch, a
	 * statement ends only at a CommandEnd followed by a line break, so a CommandEnd in the middle
	 * of a line does not split it. A timer of zero or less runs the file once and then stops the
	 * task.
	 */
	public static void task() throws Exception {
		String task = consoleVariables.getString("Task", DEFAULT_Task);
		Long taskTimer = consoleVariables.getMilliSeconds("TaskTimer", DEFAULT_TaskTimer);
		if (!CommonTools.isBlank(task)) {
			long timeout = new Date().getTime() - preExecuteTime;
			if (timeout >= taskTimer) {
				preExecuteTime = new Date().getTime();
				String commandLines = FileTools.text(task);
				String commandEnd = consoleVariables.getString("CommandEnd", ";");
				if (!CommonTools.isBlank(commandLines)) {
					Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
					// The leading backslash escapes CommandEnd, so ";" and "/" split literally
					// here.
					String[] lines = commandLines.split("\\" + commandEnd + "[^\\S]*[\r]*\n{1,}");
					int lineSize = lines.length;
					for (int i = 0; i < lineSize; i++) {
						// Comment lines at the start of a statement are dropped, not the statement.
						String command = lines[i].replaceFirst(isJavaEnv ? "^(\\s*//.*\\R)+" : "^(\\s*-.*\\R)+", "").trim();
						if (showTaskLog) {
							System.out.println(String.format("%s> %s) %s",
									consoleVariables.getString("Name", "jdbc"), i, command));
						}
						// In java mode, a statement left empty or starting with "//" is skipped.
						// Otherwise, one left empty or starting with "-" is skipped.
						if (isJavaEnv) {
							if (command.isEmpty() || command.indexOf("//") == 0) {
								continue;
							}
							executeForJava(command);
						} else {
							if (command.isEmpty() || command.indexOf("-") == 0) {
								continue;
							}
							// In SQL mode ShowTaskLog also decides whether these commands print
							// output and write history.
							execute(showTaskLog, command);
						}
					}
				}
			}
			if (taskTimer <= 0) {
				stopTask();
			}
		}
	}

	/**
	 * Each call starts another thread that checks every 100 ms; task() itself enforces TaskTimer.
	 * Errors are logged and the loop keeps going. No reference to the pool is kept.
	 */
	public static void taskExecute() {
		taskExecuted = true;
		ExecutorService executor = Executors.newFixedThreadPool(1);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					try {
						String task = consoleVariables.getString("Task", DEFAULT_Task);
						if (!CommonTools.isBlank(task)) {
							task();
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		});
	}

	/**
	 * The first line is the header: blank names are skipped, the rest trimmed, and the INSERT is
	 * built from them. Each data line is split with ImportSplit as a regex, and String.split drops
	 * trailing empty cells. Column classes are looked up as written, then lower case, then upper
	 * case; an unknown column aborts the file. Objects are read from "<csv
	 * folder>/<table>_objects", the folder export writes. The file is read as UTF-8.
	 */
	public static String importFrom(String schema, String tableName, String csv) throws Exception {
		InputStream inputStream = null;
		Scanner sc = null;
		int updatedRows = 0;
		try {
			String tableObjectFolder = String.format("%s/%s_objects", new File(csv).getParent(), tableName);
			Integer batchSize = consoleVariables.getInteger("BatchSize", DEFAULT_BatchSize);
			String importSplit = consoleVariables.getString("ImportSplit", ",");
			// Batches hold at least 10 lines.
			batchSize = batchSize < 10 ? 10 : batchSize;
			Map<String, Object> classes = cacheDriverExecutor.getColumnClasses(tableName);
			inputStream = new FileInputStream(csv);
			sc = new Scanner(inputStream, "UTF-8");
			int r = 0;
			String sql = null;
			Date beginTime = new Date();
			List<Map<String, Object>> records = new ArrayList();
			List<String> header = new ArrayList();
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				if (r == 0) {
					String[] hs = line.split(importSplit);
					for (String h : hs) {
						if (CommonTools.isBlank(h)) {
							continue;
						}
						header.add(h.trim());
					}
					sql = converToSqlFromMap(schema, tableName, header);
				}
				if (r > 0) {
					if (!CommonTools.isBlank(line)) {
						Map<String, Object> record = new ResultMap();
						String[] cells = line.split(importSplit);
						int cellSize = cells.length;
						for (int c = 0; c < cellSize; c++) {
							String cell = cells[c];
							String column = header.get(c);
							String javaType = (String) classes.get(column);
							if (javaType == null) {
								javaType = (String) classes.get(column.toLowerCase());
							}
							if (javaType == null) {
								javaType = (String) classes.get(column.toUpperCase());
							}
							if (javaType == null) {
								throw new Exception(String.format("Cloumn %s not matched the table %s", column, tableName));
							}
							record.put(column, conver(tableObjectFolder, javaType, cell));
						}
						records.add(record);
					}
				}
				int mod = r % batchSize;
				if (r > 0) {
					if (mod == 0) {
						updatedRows = updatedRows + cacheDriverExecutor.executeBatch(sql, records);
						records.clear();
					}
				}
				r++;
			}
			if (records.size() > 0) {
				updatedRows = updatedRows + cacheDriverExecutor.executeBatch(sql, records);
				records.clear();
			}
			long timeCostMs = new Date().getTime() - beginTime.getTime();
			return String.format("Table %s %s rows inserted (%sms)", tableName, updatedRows, timeCostMs);
		} finally {
			if (sc != null) {
				sc.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Imports every CSV file of the folder into the table named after the file.
	 * 
	 * @return
	 */
	public static String importTables(String schema, String folder) {
		// Files are sorted by name, so split parts such as users.000000000.csv and
		// users.000000001.csv import in order into table "users", the name up to the first dot.
		// The .csv test ignores case. A failing file is counted and logged, and the rest continue.
		Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
		int imported = 0;
		int failed = 0;
		Date beginTime = new Date();
		if (showTaskLog) {
			String beginTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSSSSS").format(beginTime);
			System.out.println(String.format("Importing tables at %s", beginTimeFormat));
		}
		StringBuffer errMsg = new StringBuffer();
		File folderFile = new File(folder);
		File[] list = folderFile.listFiles();
		if (list == null) {
			return String.format("ERROR: Folder not found '%s'", folder);
		}
		Arrays.sort(list);
		for (File file : list) {
			if (!file.exists()) {
				continue;
			}
			if (!file.isFile()) {
				continue;
			}
			String fileName = file.getName();
			if (!fileName.toUpperCase().endsWith(".CSV")) {
				continue;
			}
			String tableName = fileName.replaceFirst("\\..*$", "");
			try {
				if (showTaskLog) {
					System.out.println(String.format("Table %s from %s", tableName, file.getAbsolutePath()));
				}
				String msg = importFrom(schema, tableName, file.getAbsolutePath());
				imported++;
				if (showTaskLog) {					
					System.out.println(msg);
				}
			} catch (Exception e) {
				failed++;
				log.error(e.getMessage(), e);
				if (showTaskLog) {					
					System.out.println(e.getMessage());
				}
			}
		}
		Date completedTime = new Date();
		if (showTaskLog) {
			String completedTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSSSSS").format(completedTime);
			System.out.println(String.format("Imported tables at %s", completedTimeFormat));
		}
		long timeCostMs = completedTime.getTime() - beginTime.getTime();
		return String.format("%s tables imported and %s tables failed (%sms)", imported, failed, timeCostMs);
	}

	/**
	 * Exports every table, or those of the given schema, to CSV files under the folder.
	 * 
	 * @return
	 */
	public static String exportTables(String schema, String exportToFolder) {
		// Tables are collected without duplicates. A blank schema takes every table, with the
		// schema prefix where one is known; otherwise only tables of that schema, ignoring case.
		// Each table is queried silently and exported: "app.users" becomes "<folder>/app/users",
		// giving files such as "<folder>/app/users.000000000.csv". ExportOrderBy is appended as
		// is, e.g. "ORDER BY 1".
		Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
		int exported = 0;
		int failed = 0;
		Date beginTime = new Date();
		if (showTaskLog) {
			String beginTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSSSSS").format(beginTime);
			System.out.println(String.format("Exporting tables at %s", beginTimeFormat));
		}
		try {
			List<String> tables = new ArrayList();
			if (CommonTools.isBlank(schema)) {
				List<Map<String, Object>> list = cacheDriverExecutor.getAllTables();
				for (Map<String, Object> map : list) {
					String tableSchema = (String) map.get("TABLE_SCHEMA");
					String tableName = (String) map.get("TABLE_NAME");
					String schemaTableName = tableName;
					if (!CommonTools.isBlank(tableSchema)) {
						schemaTableName = String.format("%s.%s", tableSchema, tableName);
					}
					if (!tables.contains(schemaTableName)) {
						tables.add(schemaTableName);
					}
				}
			} else {
				List<Map<String, Object>> list = cacheDriverExecutor.getAllTables();
				for (Map<String, Object> map : list) {
					String tableSchema = (String) map.get("TABLE_SCHEMA");
					String tableName = (String) map.get("TABLE_NAME");
					if (CommonTools.isBlank(tableSchema)) {
						continue;
					}
					if (!schema.equalsIgnoreCase(tableSchema)) {
						continue;
					}
					String schemaTableName = String.format("%s.%s", tableSchema, tableName);
					if (!tables.contains(schemaTableName)) {
						tables.add(schemaTableName);
					}
				}
			}
			String exportOrderBy = consoleVariables.getString("ExportOrderBy", "");
			for (String table : tables) {
				String command = String.format("SELECT * FROM %s %s", quote(table), exportOrderBy);
				String fileName = String.format("%s/%s", exportToFolder, exportUpperOrLowerCase(table.replaceFirst("\\.", "/")));
				File file = new File(fileName);
				try {
					execute(false, command);
					exportTo(file.getAbsolutePath());
					exported++;
				} catch (Exception ee) {
					log.error(ee);
					failed++;
				}
			}
			Date completedTime = new Date();
			if (showTaskLog) {
				String completedTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSSSSS").format(completedTime);
				System.out.println(String.format("Exported tables at %s", completedTimeFormat));
			}
			long timeCostMs = completedTime.getTime() - beginTime.getTime();
			return String.format("*********%s tables exported and %s tables failed (%sms)*********", exported, failed, timeCostMs);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return e.getMessage();
		}
	}

	/**
	 * Quote is a format applied to each part: with "\"%s\"", "app.users" becomes "app" and "users"
	 * each wrapped in double quotes, joined by a dot. Names with more than one dot are returned
	 * unquoted.
	 */
	public static String quote(String tableOrColumn) {
		String quote = consoleVariables.getString("Quote", "%s");
		String[] schemaTableOrColumn = tableOrColumn.split("\\.");
		if (schemaTableOrColumn.length == 1) {
			return String.format(quote, tableOrColumn);
		} else if (schemaTableOrColumn.length == 2) {
			String quoteSchema = String.format(quote, schemaTableOrColumn[0]);
			String quoteTable = String.format(quote, schemaTableOrColumn[1]);
			return String.format("%s.%s", quoteSchema, quoteTable);
		}
		return tableOrColumn;
	}

	/**
	 * A list takes the first column of its first map, in keySet order; an empty list keeps the
	 * previous value. Other values use the export form: a Boolean becomes "1" or "0", and a
	 * Timestamp uses DateTimeFormat.
	 */
	public static void setIntoValue(Object value) {
		if (CommonTools.isBlank(value)) {
			intoValue = "NULL";
		} else if (value instanceof List<?>) {
			List<?> list = (List<?>) value;
			if(list.size() > 0) {
				Map<String, Object> map = (Map<String, Object>) list.get(0);
				List<String> keys = new ArrayList<String>(map.keySet());
				String key = keys.get(0);
				intoValue = formatForExport(map.get(key));
			}
		} else {
			intoValue = formatForExport(value);
		}
	}

	/**
	 * Example: with variable id set to "42", "SELECT * FROM t WHERE id={id}" becomes "... id=42".
	 * Names are letters, digits and underscores only. The value is used as a replaceAll
	 * replacement, so "$" and "\" in it are treated as group references and escapes.
	 */
	public static String formatCommand(String command) {
		if (command == null) {
			return null;
		}
		// {key}
		Pattern pattern = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
		Matcher matcher = pattern.matcher(command);
		List<String> intoNames = new ArrayList();
		while (matcher.find()) {
			intoNames.add(matcher.group(1));
		}
		for (String intoName : intoNames) {
			command = command.replaceAll(String.format("\\{%s\\}", intoName), consoleVariables.getString(intoName));
		}
		return command;
	}

	/**
	 * "Upper" and "Lower" are matched ignoring case; any other setting leaves the text as it is.
	 */
	public static String exportUpperOrLowerCase(String s) {
		String exportUpperOrLowerCase = consoleVariables.getString("ExportUpperOrLowerCase", "Original");
		if (exportUpperOrLowerCase.equalsIgnoreCase("Upper")) {
			return s.toUpperCase();
		}
		if (exportUpperOrLowerCase.equalsIgnoreCase("Lower")) {
			return s.toLowerCase();
		}
		return s;
	}

	/**
	 * SQL exceptions also show the driver's error code, as "ERROR: (<code>) <message>".
	 */
	public static String error(Exception e) {
		if (e instanceof SQLException) {
			SQLException se = (SQLException) e;
			return String.format("ERROR: (%s) %s", se.getErrorCode(), se.getMessage());
		} else {
			return String.format("ERROR: %s", e.getMessage());
		}
	}

	/**
	 * Writes the current time into exit.tmp. Every watcher sharing that folder whose process
	 * started earlier sees the newer modification time and exits, this process included. Needs
	 * initPool to have set tmpPath.
	 */
	public static synchronized String exit() {
		try {
			String exitTmpPathStr = String.format("%s/exit.tmp", tmpPath.toString());
			DiskFile exitTmpDf = new DiskFile(exitTmpPathStr);
			exitTmpDf.write("" + System.currentTimeMillis());
			return "Successfully";
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return String.format("ERROR: %s", e.getMessage());
		}
	}

	/**
	 * Used heap in whole megabytes: 256 MB total with 100 MB free gives 156.
	 */
	public static long memoryUsing() {
		int mb = 1024 * 1024;
		Runtime instance = Runtime.getRuntime();
		return (instance.totalMemory() - instance.freeMemory()) / mb;
	}

	/**
	 * The fraction of the maximum heap in use: 156 MB of 1024 MB gives about 0.152.
	 */
	public static double memoryUsage(long using) {
		int mb = 1024 * 1024;
		Runtime instance = Runtime.getRuntime();
		long maxMemory = instance.maxMemory() / mb;
		return (using * 1.0) / maxMemory * 1.0;
	}

	public static double memoryUsage() {
		return memoryUsage(memoryUsing());
	}

	/**
	 * Hooks run on the watcher thread, in the order added, just before System.exit(0).
	 */
	public static void addExitRunnable(Runnable exitRun) {
		exitRuns.add(exitRun);
	}

	public static String version() {
		return "25.1105.15 (Build 2025.11.05)";
	}

	/**
	 * The option forms match parseArgs: single-dash options take a value and double-dash ones are
	 * flags.
	 */
	public static String help() {
		StringBuffer content = new StringBuffer();
		content.append("---------------------------------------------------------");
		content.append(System.lineSeparator());
		content.append("Usage,");
		content.append(System.lineSeparator());
		content.append("> java -jar jsplus-embed.jar [Options]");
		content.append(System.lineSeparator());
		content.append(System.lineSeparator());
		content.append("DataSource Options,");
		content.append(System.lineSeparator());
		content.append("*The following parameters will override the 'DataSource.properties' settings*");
		content.append(System.lineSeparator());
		content.append("-ThreadName               - ThreadName, default is 'DriverDataSource',eg. Console_DS");
		content.append(System.lineSeparator());
		content.append("-DriverJar                - DriverJar, eg. /jdbc/db_driver.jar");
		content.append(System.lineSeparator());
		content.append("-Driver                   - Driver, JDBC driver class name");
		content.append(System.lineSeparator());
		content.append("-Url                      - Url, Connection string");
		content.append(System.lineSeparator());
		content.append("-Username                 - Username, Database account");
		content.append(System.lineSeparator());
		content.append("-Password                 - Password, Database password");
		content.append(System.lineSeparator());
		content.append("-TestValidTimeout         - TestValidTimeout, default is 5s");
		content.append(System.lineSeparator());
		content.append("-RefreshPoolTimer         - RefreshPoolTimer, default is 1s");
		content.append(System.lineSeparator());
		content.append("-IdleTimeout              - IdleTimeout, default is 60s");
		content.append(System.lineSeparator());
		content.append("-Timeout                  - Query or execute timeout, 0s is disabled, default is 0s");
		content.append(System.lineSeparator());
		content.append("-TransactionTimeout       - Query or execute timeout if auto commit is false, 0s is disabled, default is 0s");
		content.append(System.lineSeparator());
		content.append("-LifeCycle                - LifeCycle, default is Long.MAX_VALUE");
		content.append(System.lineSeparator());
		content.append("-MinPoolSize              - MinPoolSize, default is 0");
		content.append(System.lineSeparator());
		content.append("-MaxPoolSize              - MaxPoolSize, default is Integer.MAX_VALUE");
		content.append(System.lineSeparator());
		content.append("-ConnProps                - ConnProps, Defaul is empty");
		content.append(System.lineSeparator());
		content.append("-EnableStatusLog          - EnableStatusLog, default is false");
		content.append(System.lineSeparator());
		content.append("-StatusLogFolder          - StatusLogFolder, Write to jar location if value is empty, default is empty");
		content.append(System.lineSeparator());
		content.append(System.lineSeparator());
		content.append("Task Options,");
		content.append(System.lineSeparator());
		content.append("-TaskTimer                - Task timer, 0s is run once only, Default 0s");
		content.append(System.lineSeparator());
		content.append("-Task                     - Task batch file path, Default is empty");
		content.append(System.lineSeparator());
		content.append("-Env                      - 'java' or 'jdbc', Default is 'jdbc'");
		content.append(System.lineSeparator());
		content.append("-ScriptEngine             - Default is 'nashorn'");
		content.append(System.lineSeparator());
		content.append("-ScriptJar                - ScriptEngine jar folder location, Default is use './ScriptJar'");
		content.append(System.lineSeparator());
		content.append(System.lineSeparator());
		content.append("Others,");
		content.append(System.lineSeparator());
		content.append("--exit                    - Exit all.");
		content.append(System.lineSeparator());
		content.append("--help                    - Display help info.");
		content.append(System.lineSeparator());
		content.append("--version                 - Display version.");
		return content.toString();
	}

}
