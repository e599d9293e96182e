/*
 * Runs a text console that reads lines from standard input and runs finished commands either
 * through a JDBC executor or through a Java script engine. main merges datasource settings from a
 * properties file and the parsed arguments, then picks the Java or JDBC environment. Outside Java
 * mode it asks for any missing connection settings one line at a time before it accepts commands.
 * Command lines are buffered in the static fields until an end marker completes a command or a
 * cancel marker drops it. The public methods taking a List<String> serve the Console.name(...)
 * commands named in their usage texts: each checks the argument count, runs arguments through
 * formatCommand and calls a matching overload, and most turn exceptions into a logged error(e)
 * result.
 */
package com.dravodex.jsplus;

import com.dravodex.cache.CacheArray;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class DriverConsole extends DriverConsoleBase {

    private static final Logger log = LoggerFactory.getLogger(DriverConsole.class);

    static {
        // Runs once when the class loads, before main: it publishes the jar location as the
        // JS_PLUS_PATH system property, which main later uses to look for a default ScriptJar
        // folder, and then calls initPool.
        String jsPlusPath = CommonTools.getJarPath(DriverConsole.class);
        System.setProperty("JS_PLUS_PATH", jsPlusPath);
        System.out.println("SET JS_PLUS_PATH=" + System.getProperty("JS_PLUS_PATH"));
        initPool();
    }

    /**
     * Filled only by readPassword when a terminal exists, and copied by main into the Password
     * datasource setting. Static initializers run in text order, so this assignment and the ones
     * below happen after the static block above.
     */
    private static char[] password = null;
    /**
     * Holds the last input line while a command is being collected. It is null between commands,
     * which the prompt test in main relies on.
     */
    private static String command = null;
    /**
     * Collects the lines of the current command, each followed by one space, until an end marker.
     * It is created in main before the input loop and replaced after each run or cancel.
     */
    private static StringBuffer commands = null;
    /**
     * Whether the previous line ended a command. The prompt test in main reads it before it is
     * updated for the current line, so a second prompt is not printed.
     */
    private static boolean isEnd = false;
    /**
     * Whether the previous line was a cancel marker. Like isEnd, it is read by the prompt test
     * before the current line resets it.
     */
    private static boolean isCancel = false;

    ////////////////////////////////////////////////////
    ///////////////// INNER_FUNCTIONS //////////////////
    ////////////////////////////////////////////////////
    public static Object version(List<String> params) {
        // Takes no arguments. Any argument yields the usage text and nothing runs; otherwise the
        // overload's result is returned as shown.
        if (params.size() > 0)
            return "ERROR: Invalid params, eg.'Console.version()'";
        try {
            return version();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object help(List<String> params) {
        if (params.size() > 0)
            return "ERROR: Invalid params, eg.'Console.help()'";
        try {
            return help();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    /**
     * The exit overload's return value becomes the command result; main calls the same overload
     * for the exit flag and then ends the JVM itself.
     */
    public static Object exit(List<String> params) {
        if (params.size() > 0)
            return "ERROR: Invalid params, eg.'Console.exit()'";
        try {
            return exit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object initScriptEngineManager(List<String> params) {
        // Takes zero or one argument. With none, the engine manager is set up with no library; one
        // argument, after trim and formatCommand, names the library for the one-argument overload.
        if (params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.initScriptEngineManager(lib) or Console.initScriptEngineManager()'";
        try {
            if (params.size() == 0)
                initScriptEngineManager();
            else {
                String lib = formatCommand(params.get(0).trim());
                initScriptEngineManager(lib);
            }
            return "Successfully";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object invocable(List<String> params) {
        int size = params.size();
        // Takes exactly one argument, the script path, which is trimmed and formatted before
        // invocable runs it.
        if (size == 0 || size > 1) {
            return "ERROR: Invalid params, eg.'Console.invocable(scriptPath)'";
        }
        try {
            String scriptPath = formatCommand(params.get(0).trim());
            invocable(scriptPath);
            return "Successfully";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object fun(List<String> params) {
        int size = params.size();
        if (size == 0)
            return "ERROR: Invalid params, eg.'Console.function(funName,params)'";
        try {
            // The first argument names the function, and the rest are passed on without trim or
            // formatCommand. For params ["add", " 1", "2"] the call is fun(formatCommand("add"),
            // {" 1", "2"}); with only a name, null is passed instead of an empty array.
            List<Object> paramList = new ArrayList<>();
            String funName = formatCommand(params.get(0).trim());
            for (int i = 1; i < size; ++i)
                paramList.add(params.get(i));
            Object[] ps = paramList.toArray();
            if (ps.length == 0)
                return fun(funName, null);
            return fun(funName, ps);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object eval(List<String> params) {
        if (params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.eval(scriptPath)'";
        try {
            // Takes at most one argument, a script path, and returns whatever the evaluation
            // yields.
            String scriptPath = formatCommand(params.get(0).trim());
            return eval(scriptPath);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object evalScript(List<String> params) {
        if (params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.evalScript(script)'";
        try {
            // Takes the script text itself rather than a path, after trim and formatCommand.
            String script = formatCommand(params.get(0).trim());
            return evalScript(script);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object reset(List<String> params) {
        if (params.size() > 0)
            return "ERROR: Invalid params, eg.'Console.reset()'";
        // Runs outside a try block, so an exception from reset reaches the caller instead of
        // becoming error text.
        reset();

        return "Successfully";
    }

    public static Object setAutoCommit(List<String> params) {
        if (params.size() == 0 || params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.setAutoCommit(true/false)'";
        Boolean autoCommit = null;
        try {
            if (params.size() == 1) {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or
                // "1" turn autocommit off.
                autoCommit = Boolean.parseBoolean(formatCommand(params.get(0).trim()));
            }
            Boolean b = setAutoCommit(autoCommit);
            // A false result from the overload is reported as a missing connection.
            return b ? "Successfully" : "Connection is null";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object genCreateTablesForMySql(List<String> params) {
        if (params.size() == 0 || params.size() > 2)
            return "ERROR: Invalid params, eg.'Console.genCreateTablesForMySql(schema,sqlFilePath) or Console.genCreateTablesForMySql(sqlFilePath)'";
        String schema = null;
        String sqlFilePath = null;
        try {
            // One argument is the SQL file path with a null schema; two arguments are the schema,
            // then the path.
            if (params.size() == 1)
                sqlFilePath = formatCommand(params.get(0).trim());
            if (params.size() == 2) {
                schema = formatCommand(params.get(0).trim());
                sqlFilePath = formatCommand(params.get(1).trim());
            }
            return genCreateTablesForMySql(schema, sqlFilePath);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object genCreateTableForMySql(List<String> params) {
        if (params.size() == 0 || params.size() > 2)
            return "ERROR: Invalid params, eg.'Console.genCreateTableForMySql(schema,tableName) or Console.genCreateTableForMySql(tableName)'";
        String schema = null;
        String tableName = null;
        try {
            // Same argument rule as genCreateTablesForMySql, with a table name in place of the
            // file path.
            if (params.size() == 1)
                tableName = formatCommand(params.get(0).trim());
            if (params.size() == 2) {
                schema = formatCommand(params.get(0).trim());
                tableName = formatCommand(params.get(1).trim());
            }
            return genCreateTableForMySql(schema, tableName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object setCacheApi(List<String> params) {
        if (params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.setCacheApi(apiClass)'";
        try {
            String apiClass = formatCommand(params.get(0).trim());
            setCacheApi(apiClass);
            // The reply echoes the formatted class name that was passed to setCacheApi.
            return String.format("Changed cache api to %s", apiClass);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object when(List<String> params) {
        if (params.size() == 0 || params.size() > 3)
            return "ERROR: Invalid params, eg.'Console.when(variableName,compareValue,batchFile)'";
        try {
            String variableName = formatCommand(params.get(0).trim());
            String compareValue = formatCommand(params.get(1).trim());
            String batchFile = formatCommand(params.get(2).trim());
            // Compares the named console variable with compareValue as text. A blank or missing
            // variable compares as "NULL", so Console.when(x, NULL, f) runs batch f when x is
            // unset. On a match the batch result is returned; otherwise the reply shows both
            // values.
            String variableValue = consoleVariables.getString(variableName);
            if (CommonTools.isBlank(variableValue))
                variableValue = "NULL";
            if (variableValue.equals(compareValue)) {
                return executeBatch(batchFile);
            }
            return String.format("No matched compare (%s != %s)", variableValue, compareValue);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object into(List<String> params) {
        if (params.size() == 0 || params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.into(variableName)'";
        String name = formatCommand(params.get(0).trim());
        // Runs outside a try block, so exceptions reach the caller. The result is null rather than
        // a status text.
        into(name);

        return null;
    }

    public static Object executeForJava(List<String> params) {
        if (params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.executeForJava(command)'";
        try {
            String command = formatCommand(params.get(0).trim());
            // The boolean from the overload is reported as "Successfully" or "Failed".
            boolean b = executeForJava(command);
            return b ? "Successfully" : "Failed";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object execute(List<String> params) {
        if (params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.execute(command)'";
        try {
            String command = formatCommand(params.get(0).trim());
            // Runs the command through the JDBC executor, passing true in the same way as the main
            // loop's calls.
            boolean b = execute(true, command);
            return b ? "Successfully" : "Failed";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object importTables(List<String> params) {
        if (params.size() == 0 || params.size() > 2)
            return "ERROR: Invalid params, eg.'Console.importTables(csvFolder) or Console.importTables(schema,csvFolder)'";
        String schema = null;
        String csvFolder = null;
        // One argument is the CSV folder with a null schema; two are the schema, then the folder.
        // There is no try block, so exceptions from importTables propagate.
        if (params.size() == 1) {
            schema = null;
            csvFolder = formatCommand(params.get(0).trim());
        }
        if (params.size() == 2) {
            schema = formatCommand(params.get(0).trim());
            csvFolder = formatCommand(params.get(1).trim());
        }

        return importTables(schema, csvFolder);
    }

    public static Object clearLastSelectCommand(List<String> params) {
        if (params.size() > 0)
            return "ERROR: Invalid params, eg.'Console.clearLastSelectCommand()'";

        // Takes no arguments and returns a fixed confirmation after the overload runs.
        clearLastSelectCommand();
        return "Cleared last select command";
    }

    public static Object exportTables(List<String> params) {
        if (params.size() == 0 || params.size() > 2)
            return "ERROR: Invalid params, eg.'Console.exportTables(schema,toCsvFolder) or Console.exportTables(toCsvFolder)'";
        // The AES_KEY console variable is checked before any argument is read. A set key must be
        // 16 to 256 characters long, so a 10-character key stops the export with an error. A valid
        // key is printed with the note that it is needed for import.
        String _aesKey = consoleVariables.getString("AES_KEY");
        boolean useEncrypt = !CommonTools.isBlank(_aesKey);
        if (useEncrypt) {
            if (_aesKey.length() < 16 || _aesKey.length() > 256) {
                return "ERROR: Invalid Console.AES_KEY (Required 16 - 256 chars)";
            } else {
                System.out.println("*********************************************");
                System.out.println("Please remember the info(For import),");
                System.out.println(String.format("Console.AES_KEY=%s;", _aesKey));
                System.out.println("*********************************************");
            }
        }

        try {
            String schema = null;
            String exportToFolder = null;
            if (params.size() == 1) {
                schema = null;
                exportToFolder = formatCommand(params.get(0).trim());
            }
            if (params.size() == 2) {
                // The schema text "NULL", in any case, means no schema. Any other value is passed
                // as the formatCommand result.
                String schemaText = formatCommand(params.get(0).trim());
                schema = schemaText.toUpperCase().equals("NULL") ? null : schemaText;
                exportToFolder = formatCommand(params.get(1).trim());
            }
            return exportTables(schema, exportToFolder);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object desc(List<String> params) {
        if (params.size() == 0 || params.size() > 2)
            return "ERROR: Invalid params, eg.'Console.desc(tableName) or Console.desc(schema,tableName)'";
        try {
            String schema = null;
            String tableName = null;
            if (params.size() == 1)
                tableName = formatCommand(params.get(0).trim());
            if (params.size() == 2) {
                schema = formatCommand(params.get(0).trim());
                tableName = formatCommand(params.get(1).trim());
            }

            // The rows from desc are formatted by toResultList before they are returned.
            List<Map<String, Object>> list = desc(schema, tableName);
            return toResultList(list);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object showTables(List<String> params) {
        if (params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.showTables() or Console.showTables(schema)'";
        try {
            String schema = null;
            List<Map<String, Object>> tables = new ArrayList<>();
            // With no argument, schema stays null when it is passed to showTables.
            if (params.size() == 1)
                schema = formatCommand(params.get(0).trim());
            tables.addAll(showTables(schema));
            return toResultList(tables);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object showColumnTypes(List<String> params) {
        if (params.size() == 0 || params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.showColumnTypes(tableName)'";
        try {
            String tableName = formatCommand(params.get(0).trim());
            // The single map of column types is wrapped in a one-element list, so the same
            // toResultList formatting as desc and showTables applies.
            Map<String, Object> result = showColumnTypes(tableName);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(result);
            return toResultList(list);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object showColumnClasses(List<String> params) {
        if (params.size() == 0 || params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.showColumnClasses(tableName)'";
        try {
            String tableName = formatCommand(params.get(0).trim());
            // Wrapped in a one-element list the same way as showColumnTypes.
            Map<String, Object> result = showColumnClasses(tableName);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(result);
            return toResultList(list);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object exportTo(List<String> params) {
        if (params.size() == 0 || params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.exportTo(path)'";
        try {
            String file = formatCommand(params.get(0).trim());
            // A path that is blank after formatting is rejected like a wrong argument count.
            if (CommonTools.isBlank(file))
                return "ERROR: Invalid params, eg.'Console.exportTo(path)'";
            exportTo(file);
            return "Successfully";
        } catch (Exception e) {
            // Unlike the other wrappers, the exception is returned as error text without being
            // logged.
            return error(e);
        }
    }

    public static Object importFrom(List<String> params) {
        // Accepts two or three arguments: table and CSV, or schema, table and CSV.
        if (params.size() == 0 || params.size() == 1 || params.size() > 3)
            return "ERROR: Invalid params, eg.'Console.importFrom(schema,tableName,csv) or Console.importFrom(tableName,csv)'";
        try {
            String schema = null;
            String tableName = null;
            consoleVariables.getInteger("BatchSize", DEFAULT_BatchSize);
            String csv = null;
            if (params.size() == 2) {
                tableName = formatCommand(params.get(0).trim());
                csv = formatCommand(params.get(1).trim());
            }
            if (params.size() == 3) {
                // Same "NULL" schema rule as exportTables.
                String schemaText = formatCommand(params.get(0).trim());
                schema = schemaText.toUpperCase().equals("NULL") ? null : schemaText;
                tableName = formatCommand(params.get(1).trim());
                csv = formatCommand(params.get(2).trim());
            }

            return importFrom(schema, tableName, csv);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object batch(List<String> params) {
        if (params.size() == 0 || params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.batch(path)'";
        if (params.size() == 1) {
            // Here the path goes to formatCommand without trim, unlike most wrappers, and a blank
            // result is rejected.
            String batFile = formatCommand(params.get(0));
            if (CommonTools.isBlank(batFile))
                return "ERROR: Invalid params, eg.'Console.batch(path)'";
            return executeBatch(batFile);
        }

        return "Successfully";
    }

    public static Object sleep(List<String> params) {
        if (params.size() == 0 || params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.sleep(10s)'";
        String ms = "0s";
        if (params.size() == 1) {
            // The duration text, for example 10s, is handed to the overload as text.
            ms = formatCommand(params.get(0).trim());
        }
        try {
            sleep(ms);
            return "Successfully";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object hostname(List<String> params) {
        if (params.size() > 0)
            return "ERROR: Invalid params, eg.'Console.hostname()'";
        try {
            return hostname();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return error(e);
        }
    }

    public static Object startTask(List<String> params) {
        if (params.size() == 0 || params.size() > 2)
            return "ERROR: Invalid params, eg.'Console.startTask(10s,path) or startTask(path)'";

        String taskTimer = null;
        String task = null;
        // One argument is the task with a null timer; two are the timer, then the task. There is
        // no try block, so exceptions propagate.
        if (params.size() == 1) {
            task = formatCommand(params.get(0).trim());
        }
        if (params.size() == 2) {
            taskTimer = formatCommand(params.get(0).trim());
            task = formatCommand(params.get(1).trim());
        }

        startTask(taskTimer, task);
        return "Successfully";
    }

    public static Object stopTask(List<String> params) {
        if (params.size() != 0)
            return "ERROR: Invalid params, eg.'Console.stopTask()'";

        stopTask();

        return "Successfully";
    }

    public static Object set(List<String> params) {
        if (params.size() == 0 || params.size() > 2)
            return "ERROR: Invalid params, eg.'Console.set(variableName,value)'";
        if (params.size() == 2) {
            String key = formatCommand(params.get(0).trim());
            // The key is trimmed but the value is not, so leading or trailing spaces in the value
            // reach formatCommand.
            String value = formatCommand(params.get(1));
            return set(key, value);
        }
        return null;
    }

    public static Object show(List<String> params) {
        if (params.size() == 0 || params.size() > 1)
            return "ERROR: Invalid params, eg.'Console.show(variableName)'";

        if (params.size() == 1) {
            String key = formatCommand(params.get(0).trim());
            // Shows the single variable named by the trimmed, formatted key.
            return show(key);
        }

        return null;
    }

    public static Object showAll(List<String> params) {
        if (params.size() > 0)
            return "ERROR: Invalid params, eg.'Console.showAll()'";

        // Takes no arguments and returns the overload's listing unchanged.
        return showAll();
    }

    /**
     * With a terminal the password is read masked into password and "" is returned. Without one
     * (System.console() is null), the next input line is returned instead.
     */
    private static String readPassword(Scanner scanner) {
        if (System.console() != null) {
            password = System.console().readPassword("Password?");
            return "";
        }
        System.out.print("Password? ");
        return scanner.hasNextLine() ? scanner.nextLine() : "";
    }

    public static void main(String[] args) {
        Map<String, Object> params = parseArgs(args);
        // parseArgs may give null. An empty map is used instead, so the key lookups below work.
        if (params == null) {
            params = new HashMap<>();
        }
        // The help, version and exit flags print their text and end the JVM with status 0 before
        // any configuration is read or connection opened.
        if (params.containsKey("help")) {
            System.out.println(help());
            System.exit(0);
        }
        if (params.containsKey("version")) {
            System.out.println(version());
            System.exit(0);
        }
        if (params.containsKey("exit")) {
            System.out.println(exit());
            System.exit(0);
        }
        // The datasource file is located through the APP_DATASOURCE property, trying the name
        // DataSource.properties first and then Datasource.properties.
        File datasourceConfigFile = CommonTools.getSystemProperties(DriverDataSource.class, "APP_DATASOURCE", "DataSource.properties");
        if (datasourceConfigFile == null) {
            datasourceConfigFile = CommonTools.getSystemProperties(DriverDataSource.class, "APP_DATASOURCE", "Datasource.properties");
        }
        if (datasourceConfigFile != null) {
            try {
                // A read or parse failure is logged and reported, and startup goes on with
                // whatever was loaded.
                String datasourceConfigContent = FileTools.text(datasourceConfigFile.getAbsolutePath());
                datasourceVariables.load(new StringReader(datasourceConfigContent));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                error(e);
            }
        }


        if (params != null) {
            // Arguments are applied after the file, so a key given on the command line replaces
            // the file's value. Task is copied into the console variables even when absent, and
            // TaskTimer only when given.
            datasourceVariables.putAllAndReturnSlef(params);
            consoleVariables.putAndReturnSlef("Task", params.get("Task"));
            if (params.get("TaskTimer") != null) {
                consoleVariables.putAndReturnSlef("TaskTimer", params.get("TaskTimer"));
            }
        }

        checkHistory();

        commands = new StringBuffer();

        String line = null;
        Scanner scanner = new Scanner(System.in);
        // Env defaults to java and ScriptEngine to nashorn, and the engine name is stored in the
        // console variables. A blank ScriptJar becomes null, so the default-folder lookup below
        // applies.
        String env = (String) params.get("Env");
        String scriptEngine = (String) params.get("ScriptEngine");
        String scriptJar = (String) params.get("ScriptJar");
        if (CommonTools.isBlank(env)) {
            env = "java";
        }
        if (CommonTools.isBlank(scriptEngine)) {
            scriptEngine = "nashorn";
        }
        consoleVariables.putAndReturnSlef("ScriptEngine", scriptEngine);
        if (CommonTools.isBlank(scriptJar)) {
            scriptJar = null;
        }

        // In the JDBC environment a configured Task connects and runs at once. A failed open ends
        // the JVM with status 1.
        if (env.toUpperCase().equals("JDBC") && datasourceVariables.containsKey("Task")) {
            if (!open()) {
                System.exit(1);
            }
            taskExecute();
        }
        if (env.toUpperCase().equals("JAVA")) {
            // The Java environment switches the end marker to / and the prompt name to java.
            // Without a ScriptJar argument it uses the ScriptJar folder under JS_PLUS_PATH when
            // present, else the no-argument setup. Failures are reported and the console still
            // starts.
            isJavaEnv = true;
            consoleVariables.putAndReturnSlef("CommandEnd", "/");
            consoleVariables.putAndReturnSlef("Name", "java");
            System.out.println("Changed CommandEnd to '/'");
            try {
                if (scriptJar == null) {
                    Path defaultScriptJar = Paths.get(String.format("%s/ScriptJar", System.getProperty("JS_PLUS_PATH")));
                    if (Files.exists(defaultScriptJar))
                        initScriptEngineManager(defaultScriptJar.toString());
                    else
                        initScriptEngineManager();
                } else {
                    initScriptEngineManager(scriptJar);
                }

                if (datasourceVariables.containsKey("Task")) {
                    taskExecute();
                }
            } catch (Exception e) {
                error(e);
                log.error(e.getMessage(), e);
            }
        }
        // Outside Java mode, setup opens by asking for DriverJar unless one is already configured.
        if (!isJavaEnv && !datasourceVariables.containsKey("DriverJar")) {
            System.out.print("DriverJar? ");
        }
        // The loop ends when input runs out; see below.
        while (scanner.hasNextLine() && (line = scanner.nextLine()) != null) {
            boolean answered = false;
            // Each line answers the first missing setting, in the order DriverJar, Driver, Url,
            // Username, Password. The next prompt is then printed and the loop waits for another
            // line.
            if (!isJavaEnv) {
                // env is still JAVA here only after isJavaEnv has been turned off while running.
                // That line just switches env to jdbc and asks for DriverJar, and it is not
                // stored.
                if (env.toUpperCase().equals("JAVA") && !datasourceVariables.containsKey("DriverJar")) {
                    env = "jdbc";
                    System.out.print("DriverJar? ");
                    continue;
                } else if (!datasourceVariables.containsKey("DriverJar")) {
                    // Unlike the later settings, the DriverJar answer is not checked for blank, so
                    // an empty line is stored as it is.
                    String driverJar = line;
                    if (driverJar == null) {
                        System.out.print("DriverJar? ");
                        continue;
                    } else {
                        datasourceVariables.putAndReturnSlef("DriverJar", driverJar);
                        answered = true;
                        if (!datasourceVariables.containsKey("Driver")) {
                            System.out.print("Driver? ");
                            continue;
                        }
                    }
                }
                if (!datasourceVariables.containsKey("Driver")) {
                    String driver = line;
                    if (CommonTools.isBlank(driver)) {
                        System.out.print("Driver? ");
                        continue;
                    } else {
                        datasourceVariables.putAndReturnSlef("Driver", driver);
                        answered = true;
                        if (!datasourceVariables.containsKey("Url")) {
                            System.out.print("Url? ");
                            continue;
                        }
                    }
                }

                if (!datasourceVariables.containsKey("Url")) {
                    String url = line;
                    if (CommonTools.isBlank(url)) {
                        System.out.print("Url? ");
                        continue;
                    } else {
                        datasourceVariables.putAndReturnSlef("Url", url);
                        answered = true;
                        if (!datasourceVariables.containsKey("Username")) {
                            System.out.print("Username? ");
                            continue;
                        }
                    }
                }

                if (!datasourceVariables.containsKey("Username")) {
                    String username = line;
                    if (CommonTools.isBlank(username)) {
                        System.out.print("Username? ");
                        continue;
                    } else {
                        datasourceVariables.putAndReturnSlef("Username", username);
                        answered = true;
                        // Right after the username, the password is read in the same loop turn:
                        // masked from the terminal, or else from the next input line through the
                        // same scanner.
                        if (!datasourceVariables.containsKey("Password")) {
                            // A blank password is not stored.
                            String passwordText = readPassword(scanner);
                            if (passwordText != null) {
                                passwordText = passwordText.trim();
                            }
                            // A masked terminal password takes precedence over the returned text,
                            // and both are trimmed.
                            if (password != null && password.length > 0) {
                                datasourceVariables.putAndReturnSlef("Password", new String(password).trim());
                            } else {
                                if (passwordText.length() > 0) {
                                    datasourceVariables.putAndReturnSlef("Password", passwordText);
                                }
                            }
                            continue;
                        }
                    }
                }
                // Reached while Password is still missing, for example after a blank answer. The
                // current line is dropped and the password is asked for again.
                if (!datasourceVariables.containsKey("Password") && (password == null || password.length == 0)) {
                    String passwordText = readPassword(scanner);
                    if (passwordText != null) {
                        passwordText = passwordText.trim();
                    }
                    if (password != null && password.length > 0) {
                        datasourceVariables.putAndReturnSlef("Password", new String(password).trim());
                    } else {
                        if (passwordText.length() > 0) {
                            datasourceVariables.putAndReturnSlef("Password", passwordText);
                        }
                    }
                    continue;
                } else if (!datasourceVariables.containsKey("Password") && password != null) {
                    datasourceVariables.putAndReturnSlef("Password", new String(password));
                }
                // When firstOpen is set, the connection is opened now that every setting is
                // present. A failed open ends the JVM with status 1.
                if (firstOpen) {
                    if (!open()) {
                        System.exit(1);
                    }
                }
                // The line answered the last prompt, so it is not taken as a command.
                if (answered) {
                    continue;
                }
            }

            // taskExecute is called on each command line while taskExecuted is false.
            if (!taskExecuted) {
                taskExecute();
            }
            // Only the first command line passes this test. Later ends and cancels print their own
            // prompt and leave isEnd or isCancel set for the next line.
            if (command == null && !isEnd && !isCancel) {
                System.out.print(String.format("%s> ", consoleVariables.getString("Name", "jdbc")));
            }
            command = line;
            // A cancel line drops every line collected so far and starts a new command; the cancel
            // line itself is not kept.
            isCancel = isCommandCancel(command);
            if (isCancel) {
                commands = new StringBuffer();
                command = null;
                System.out.println("Canceled");
                System.out.print(String.format("%s> ", consoleVariables.getString("Name", "jdbc")));
                continue;
            }
            // Read before the command runs, so the cancel text can be passed to the other executor
            // below; ! is used when CommandCancel is unset.
            String commandCancel = consoleVariables.getString("CommandCancel", "!");
            isEnd = isCommandEnd(command);
            // Lines are joined with one space each. If line b ends a command begun by line a, the
            // text passed on is "a b ", with the whole of b, end marker included.
            commands.append(command);
            commands.append(" ");
            if (isEnd) {
                // The executor matches the mode when the command ends. If running the command
                // flips isJavaEnv, the CommandCancel text is then passed to the executor of the
                // new mode.
                if (isJavaEnv) {
                    executeForJava(commands.toString());
                    if (!isJavaEnv) {
                        execute(true, commandCancel);
                    }
                } else {
                    execute(true, commands.toString());
                    if (isJavaEnv) {
                        executeForJava(commandCancel);
                    }
                }

                System.out.print(String.format("%s> ", consoleVariables.getString("Name", "jdbc")));
                // Buffer and line are reset so the next line starts a new command. isEnd stays
                // true, which keeps the earlier prompt test from printing twice.
                commands = new StringBuffer();
                command = null;
            }
        }
        // End of input ends the console, as EXIT does, unless a task is set to keep running. Rows
        // still being shown or exported are finished first. No later input can close an open
        // connection, so it is not waited for.
        if (CommonTools.isBlank(consoleVariables.getString("Task"))) {
            try {
                // Polls every 100 ms until CacheArray reports no pool entries in use. An interrupt
                // stops the wait, but the JVM still exits with status 0.
                while (CacheArray.getUsingPoolSize() > 0) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
            }
            System.exit(0);
        }
    }
}
