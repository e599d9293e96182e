/*
 * Starts DriverConsole.main in a separate JVM, types lines into its standard input and checks the
 * printed text together with the database state that results. setUp must run first: it fills
 * databases on a local MariaDB server and writes one DataSource.properties per work folder. start
 * builds the child's class path without the MariaDB client, so the console has to load the driver
 * from the DriverJar entry. Tests read the merged output through output, and jdbcIn adds a closing
 * CLOSE and EXIT so each session ends. The sql and query helpers use the test JVM's own driver to
 * seed tables and to read what the console left committed.
 */
package com.dravodex.jsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the console as its user does: a new JVM of DriverConsole.main reading typed lines, the JDBC
 * driver loaded from DriverJar (the driver is left off the console's class path).
 */
class DriverConsoleTest {
	/**
	 * Server URL without a database; sql, query and the property files append the database name to
	 * it.
	 */
	static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
	static final String DB = "jsplus_console";
	/**
	 * Path of the jar that holds the MariaDB driver; set in setUp and written as DriverJar into
	 * every properties file.
	 */
	static String driverJar;

	/**
	 * Static, so one folder serves the whole class and the files written in setUp stay visible to
	 * every test.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// Goes through toURI and File so that URL escapes in the jar location, such as %20 for a
		// space, become a plain path.
		driverJar = new File(org.mariadb.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Connects to database test because the three target databases may not exist yet.
		sql("test", "CREATE DATABASE IF NOT EXISTS " + DB, "CREATE DATABASE IF NOT EXISTS jsplus_io",
				"CREATE DATABASE IF NOT EXISTS jsplus_gen");
		// c_t holds ids 1 to 3; c_ins adds (9,'z') and c_p(x) returns rows with id >= x. Tests
		// that call them roll back, so the other tests still see three rows.
		sql(DB, "DROP TABLE IF EXISTS c_t", "CREATE TABLE c_t (id INT PRIMARY KEY, name VARCHAR(20))",
				"INSERT INTO c_t VALUES (1,'a'),(2,'b'),(3,'c')",
				"CREATE OR REPLACE PROCEDURE c_ins() BEGIN INSERT INTO c_t VALUES (9,'z'); END",
				"CREATE OR REPLACE PROCEDURE c_p(IN x INT) BEGIN SELECT id, name FROM c_t WHERE id >= x ORDER BY id; END");
		// io_lob has one full row, with a newline, a comma and a backslash in txt plus a blob and
		// a millisecond datetime, and one all-NULL row; the export and import tests need both.
		sql("jsplus_io", "DROP TABLE IF EXISTS io_t", "DROP TABLE IF EXISTS io_lob",
				"CREATE TABLE io_t (id INT PRIMARY KEY, name VARCHAR(20), ok TINYINT(1))",
				"CREATE TABLE io_lob (id CHAR(16) PRIMARY KEY, n INT, txt TEXT, bin BLOB, dt DATETIME(3))",
				"INSERT INTO io_t VALUES (1,'a',1),(2,NULL,0)",
				"INSERT INTO io_lob VALUES ('AAAAAAAAAAAAAAAA',1,'l1\\nl2, c\\\\d',x'00FF10','2024-01-02 03:04:05.123'),"
						+ "('BBBBBBBBBBBBBBBB',NULL,NULL,NULL,NULL)");
		// The properties for DB go in the temp folder itself; the other databases get subfolders
		// named after them, which is the folder those tests pass to jdbcIn.
		for (String db : List.of(DB, "jsplus_io", "jsplus_gen")) {
			Path workDir = Files.createDirectories(db.equals(DB) ? dir : dir.resolve(db));
			// Backslashes become forward slashes because a properties file reads a backslash as an
			// escape; the password is left empty.
			Files.writeString(workDir.resolve("DataSource.properties"), String.format("DriverJar=%s%nDriver=org.mariadb.jdbc.Driver%n"
					+ "Url=%s%s%nUsername=root%nPassword=%n", driverJar.replace("\\", "/"), SERVER, db));
		}
		// f.js defines add for Console.invocable and Console.fun; g.js evaluates add(1, 1) * 10,
		// which prints as 20.0 in javaModeAndScriptFunctions.
		Files.writeString(dir.resolve("f.js"), "function add(a, b) { return Number(a) + Number(b); }");
		Files.writeString(dir.resolve("g.js"), "add(1, 1) * 10");
	}

	static void sql(String db, String... statements) throws Exception {
		// Plain JDBC connections auto-commit, so each statement is kept as soon as it runs.
		try (Connection conn = DriverManager.getConnection(SERVER + db, "root", ""); Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/**
	 * Joins cells with | and rows with ;, so io_t gives "1|a|1;2|null|0". A SQL NULL prints as
	 * "null", and an empty result gives "".
	 */
	static String query(String db, String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection(SERVER + db, "root", "");
				Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				List<String> cells = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					cells.add(rs.getString(i));
				}
				rows.add(String.join("|", cells));
			}
			return String.join(";", rows);
		}
	}

	static Process start(Path workDir, String lines, String... args) throws Exception {
		// Reuses the test's java binary and class path, dropping any entry containing
		// mariadb-java-client so the console has to load the driver from DriverJar.
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
						.filter(p -> !p.contains("mariadb-java-client")).collect(Collectors.joining(File.pathSeparator)),
				DriverConsole.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// The working folder decides which DataSource.properties lies beside the console; the bare
		// folders have none. stderr is merged so that errors show up in output.
		Process p = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true).start();
		// All input is written up front and the stream stays open, so the console reads until
		// EXIT; only passwordFromPlainInputAndEndOfInput closes it to test end of input.
		p.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().flush();
		return p;
	}

	static String output(Process p) throws Exception {
		// Fails the test if the console has not ended within 90 seconds, then reads everything it
		// printed.
		assertTrue(p.waitFor(90, TimeUnit.SECONDS), "console did not end");
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A JDBC session on the DataSource.properties of workDir, ended with CLOSE and EXIT. */
	static String jdbcIn(Path workDir, List<String> args, String... lines) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList("-Env", "jdbc"));
		all.addAll(args);
		// A 1500 ms pause comes before CLOSE and EXIT, as the tests themselves do after commands
		// whose output they check.
		return output(start(workDir, String.join("\n", lines) + "\nConsole.sleep(1500ms);\nCLOSE;\nEXIT;\n", all.toArray(new String[0])));
	}

	static String jdbc(String... lines) throws Exception {
		return jdbcIn(dir, List.of(), lines);
	}

	/**
	 * Returns the count from each "N rows selected" footer in order; for example "3 rows selected
	 * ... 1 rows selected" gives ["3", "1"].
	 */
	static List<String> footers(String out) {
		List<String> list = new ArrayList<>();
		Matcher m = Pattern.compile("(\\d+) rows selected").matcher(out);
		while (m.find()) {
			list.add(m.group(1));
		}
		return list;
	}

	/**
	 * --help and --version print and end. The first script-mode console, whose commands end with
	 * '/', registers a runnable that prints exit-run 42. A second process started with --exit ends
	 * it, and the runnable's output must appear. Another console is then ended by Console.exit()
	 * run from a jdbc console.
	 */
	@Test
	void flagsAndExitOfEveryConsoleOfTheFolder() throws Exception {
		assertTrue(output(start(dir, "", "--help")).contains("java -jar jsplus-embed.jar [Options]"));
		assertTrue(output(start(dir, "", "--version")).contains("25.1105.15 (Build 2025.11.05)"));

		Process java = start(dir, "var DR = Java.type('com.dravodex.jsplus.DefineRunnable'); var dr = new DR();"
				+ " dr.set({run: function(){ java.lang.System.out.println('exit-run ' + (20 + 22)); }});/\n"
				+ "Java.type('com.dravodex.jsplus.DriverConsoleBase').addExitRunnable(dr.get());/\nprint('added');/\n");
		// Gives the script console time to start and run its three commands before --exit is sent.
		Thread.sleep(4000);
		output(start(dir, "", "--exit"));
		String out = output(java);
		assertTrue(out.contains("added") && out.contains("exit-run 42"), out);

		Process other = start(dir, "");
		Thread.sleep(3000);
		assertTrue(output(start(dir, "Console.exit();\n", "-Env", "jdbc")).contains("Successfully"));
		// The console ended by Console.exit() must then stop by itself within 10 seconds.
		assertTrue(other.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void connectsFromPromptsOrFileThenOpenCloseAbort() throws Exception {
		Path bare = Files.createDirectories(dir.resolve("bare"));
		// The bare folder has no properties, so the first three input lines answer the DriverJar,
		// Driver and Url prompts; the user and the empty password come from the flags.
		String out = output(start(bare, String.format("%s\norg.mariadb.jdbc.Driver\n%s%s\nSELECT 11 AS x;\nConsole.sleep(1s);\nCLOSE;\nEXIT;\n",
				driverJar, SERVER, DB), "-Env", "jdbc", "-Username", "root", "-Password", ""));
		assertTrue(out.contains("DriverJar? Driver? Url? Connected") && out.contains("1 rows selected"), out);

		out = jdbc("OPEN;", "CLOSE;", "CLOSE;", "OPEN;", "ABORT;", "OPEN;");
		// (?s) lets .* cross lines, so the messages must appear in this order: the second CLOSE
		// meets a null connection, and ABORT is followed by a fresh OPEN.
		assertTrue(Pattern.compile("(?s)Connected.*Closed connection.*ERROR: Connection is null.*Connected.*Aborted connection.*Connected")
				.matcher(out).find(), out);
	}

	@Test
	void passwordFromPlainInputAndEndOfInput() throws Exception {
		Path bare = Files.createDirectories(dir.resolve("bare-pw"));
		// With no -Password flag the console asks for one; "wrong-pw" makes the server's
		// access-denied message report "using password: YES".
		String out = output(start(bare, "root\nwrong-pw\nSELECT 1;\n", "-Env", "jdbc", "-DriverJar", driverJar, "-Driver",
				"org.mariadb.jdbc.Driver", "-Url", SERVER + DB));
		assertTrue(out.contains("Password? ") && out.contains("using password: YES"), out);

		Process p = start(dir, "SELECT 12 AS x;\n", "-Env", "jdbc");
		// Closing stdin without EXIT must still end the console cleanly with exit code 0.
		p.getOutputStream().close();
		out = output(p);
		assertTrue(out.contains("1 rows selected") && !out.contains("Exception"), out);
		assertEquals(0, p.exitValue(), out);
	}

	@Test
	void queriesPrintTablesWithCursorAndLimit() throws Exception {
		// The table count is read first because other tests create tables in DB, so the SHOW
		// TABLES footer cannot be a fixed number.
		String tables = query(DB, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='" + DB + "'");
		String out = jdbc("SELECT id, name FROM c_t WHERE id < 4 ORDER BY id;", "Console.sleep(1s);", "SHOW TABLES;", "Console.sleep(1s);",
				"DESC c_t;", "Console.sleep(1s);", "EXPLAIN SELECT * FROM c_t;", "Console.sleep(1s);", "VALUES (5);", "Console.sleep(1s);",
				"Console.QueryCursorStart=1;", "Console.QueryMaxRows=2;", "SELECT id FROM c_t WHERE id < 4 ORDER BY id;");
		// Footers in order: 3 selected rows, the table count, 2 DESC rows (c_t has two columns), 1
		// EXPLAIN row, 1 VALUES row, and 1 row from the last query, where cursor start 1 and max
		// rows 2 leave only id 2 out of ids 1 to 3.
		assertEquals(List.of("3", tables, "2", "1", "1", "1"), footers(out), out);
		assertTrue(out.contains("select_type") && out.contains("tables_in_" + DB), out);
		// Checks only the text after the limit settings; the ids are right-aligned in ten
		// characters.
		String limited = out.substring(out.indexOf("QueryMaxRows=2"));
		assertTrue(limited.contains("         2\n") && !limited.contains("         1\n") && !limited.contains("         3\n"), out);
	}

	@Test
	void changesCommitRollbackAndAutoCommit() throws Exception {
		// Trace: ids 1 and 2 are rolled back; 3 is inserted and updated to 4, the bad insert fails
		// with 1146 and COMMIT keeps 4. With auto-commit, 6 and the delete of 4 stay despite
		// ROLLBACK; 7 is rolled back; after AutoCommit=true and a reopen, 8 stays. The result is
		// 6;8.
		String out = jdbc("DROP TABLE IF EXISTS c_chg;", "CREATE TABLE c_chg (id INT);", "INSERT INTO c_chg VALUES (1),(2);", "ROLLBACK;",
				"INSERT INTO c_chg VALUES (3);", "UPDATE c_chg SET id=4 WHERE id=3;", "INSERT INTO no_such_table VALUES (1);", "COMMIT;",
				"Console.setAutoCommit(true);", "INSERT INTO c_chg VALUES (6);", "DELETE FROM c_chg WHERE id=4;", "ROLLBACK;",
				"Console.setAutoCommit(false);", "INSERT INTO c_chg VALUES (7);", "ROLLBACK;",
				"Console.AutoCommit=true;", "CLOSE;", "OPEN;", "INSERT INTO c_chg VALUES (8);", "ROLLBACK;");
		assertTrue(out.contains("2 row executed") && out.contains("Rollback completed") && out.contains("Commit completed"), out);
		assertTrue(out.contains("ERROR: (1146)"), out);
		assertEquals("6;8", query(DB, "SELECT id FROM c_chg ORDER BY id"));
	}

	@Test
	void callsInTheThreeStyles() throws Exception {
		// The default style prints c_ins's count as "> 1", the boolean style prints "> true", and
		// the list style prints c_p(2)'s rows 2, 3 and the uncommitted 9. The final ROLLBACK
		// removes row 9.
		String out = jdbc("CALL c_ins();", "Console.CallStoredProcedureFun=callAndReturnBoolean;", "CALL c_p(2);",
				"Console.CallStoredProcedureFun=callAndReturnList;", "CALL c_p(2);", "Console.sleep(1500ms);", "ROLLBACK;");
		assertTrue(out.contains("> 1\n") && out.contains("> true\n"), out);
		assertTrue(out.matches("(?s).*2\\s+b\\s+3\\s+c\\s+9\\s+z\\s+3 rows selected.*"), out);
	}

	@Test
	void consoleVariables() throws Exception {
		Files.writeString(dir.resolve("when.sql"), "SELECT 'batch-ran' AS w;\n");
		// X=2 fills {X}, so the query returns 'b', which into stores as N. when runs when.sql
		// because N equals {Y}, which is also b, and reports b != zz for the second check. reset
		// brings QueryMaxRows from 5 back to 1000.
		String out = jdbc("Console.X=2;", "Console.set(Y,b);", "Console.show(X);", "SELECT name FROM c_t WHERE id={X};",
				"Console.sleep(1s);", "Console.into(N);", "Console.show(N);", String.format("Console.when(N,{Y},%s);", dir.resolve("when.sql")),
				"Console.sleep(1s);", "Console.when(N,zz,x.sql);", "Console.QueryMaxRows=5;", "Console.showAll();", "Console.reset();",
				"Console.show(QueryMaxRows);");
		assertTrue(out.contains("Successfully Console.X=2") && out.contains("Set Y=b") && out.contains("Get X=2"), out);
		assertTrue(out.contains("Get N=b") && out.contains("batch-ran") && out.contains("No matched compare (b != zz)"), out);
		assertTrue(out.contains("Get QueryMaxRows=5") && out.contains("Get QueryMaxRows=1000"), out);
	}

	@Test
	void historyOfThisProcess() throws Exception {
		// #; lists the history, and #2 and #-1 each show one entry again, so entries 2 and 3 must
		// each appear exactly twice.
		Process p = start(dir, "SELECT 1 AS h;\nConsole.hostname();\nConsole.show(X);\n#;\n#2;\n#-1;\nCLOSE;\nEXIT;\n", "-Env", "jdbc");
		String out = output(p);
		assertTrue(out.contains("1) SELECT 1 AS h") && out.contains("3) Console.show(X)"), out);
		assertEquals(2, out.split("2\\) Console.hostname\\(\\)").length - 1, out);
		assertEquals(2, out.split("3\\) Console.show\\(X\\)").length - 1, out);
		// The history is logged under the jar path in a file named by the console's process id.
		File log = new File(DriverConsoleBase.getJarPath(), String.format("history/history_%s.log", p.pid()));
		assertTrue(Files.readString(log.toPath()).startsWith("SELECT 1 AS h"));
	}

	@Test
	void schemaAndGeneratedCreateTables() throws Exception {
		// The column metadata is captured, both tables are recreated from gen.sql after being
		// dropped, and the metadata must match the captured copy exactly.
		sql("jsplus_gen", "DROP TABLE IF EXISTS g1", "DROP TABLE IF EXISTS g2",
				"CREATE TABLE g1 (id CHAR(16) PRIMARY KEY, v VARCHAR(40) NOT NULL, t TEXT)", "CREATE TABLE g2 (n BIGINT, d DATETIME(6))");
		String before = query("jsplus_gen", "SELECT table_name, column_name, column_type, is_nullable, column_key FROM "
				+ "information_schema.columns WHERE table_schema='jsplus_gen' ORDER BY 1, 2");
		Path gen = dir.resolve("gen.sql");
		String out = jdbcIn(dir.resolve("jsplus_gen"), List.of(), "Console.desc(g1);", "Console.showTables();", "Console.showColumnTypes(g1);",
				"Console.showColumnClasses(g2);", "Console.genCreateTableForMySql(g1);", String.format("Console.genCreateTablesForMySql(jsplus_gen,%s);", gen),
				"DROP TABLE g1;", "DROP TABLE g2;", String.format("Console.batch(%s);", gen));
		assertTrue(out.contains("PRIMARY_KEY") && out.contains("3 rows selected") && out.contains("2 rows selected"), out);
		assertTrue(out.contains("VARCHAR") && out.contains("java.sql.Timestamp") && out.contains("id CHAR(16) NOT NULL"), out);
		assertEquals(before, query("jsplus_gen", "SELECT table_name, column_name, column_type, is_nullable, column_key FROM "
				+ "information_schema.columns WHERE table_schema='jsplus_gen' ORDER BY 1, 2"));
	}

	@Test
	void exportsAndImportsWithAndWithoutKeys() throws Exception {
		String lobs = "SELECT id, n, txt, HEX(bin), dt FROM io_lob ORDER BY id";
		String original = query("jsplus_io", lobs) + query("jsplus_io", "SELECT * FROM io_t ORDER BY id");
		Path io = dir.resolve("jsplus_io");
		// One string with embedded newlines, so it reaches the console as three input lines.
		String empty = "DELETE FROM io_t;\nDELETE FROM io_lob;\nCOMMIT;";
		// Exports with the default key to def, an own key to own and an empty key to plain, then
		// exports the last query's rows to one. It then empties both tables and imports def back.
		String out = jdbcIn(io, List.of(), "Console.ExportTimer=10;", "Console.exportTables(jsplus_io," + dir.resolve("def") + ");", "Console.sleep(2s);",
				"Console.AES_KEY=own-key-0123456789;", "Console.exportTables(jsplus_io," + dir.resolve("own") + ");", "Console.sleep(2s);",
				"Console.AES_KEY=;", "Console.exportTables(jsplus_io," + dir.resolve("plain") + ");", "Console.sleep(2s);",
				"SELECT * FROM io_lob;", "Console.sleep(1s);", "Console.exportTo(" + dir.resolve("one/io_lob") + ");", "Console.sleep(2s);",
				"Console.reset();", empty, "Console.importTables(jsplus_io," + dir.resolve("def/jsplus_io") + ");", "COMMIT;");
		assertTrue(out.contains("2 tables imported and 0 tables failed"), out);
		// The TINYINT(1) column must come back as 1 and 0.
		assertEquals("1;0", query("jsplus_io", "SELECT ok FROM io_t ORDER BY id"));
		assertEquals(original, query("jsplus_io", lobs) + query("jsplus_io", "SELECT * FROM io_t ORDER BY id"));

		String plain = Files.readString(dir.resolve("plain/jsplus_io/io_lob.000000000.csv"));
		// In the plain CSV a newline is written as \n, the comma as \c and the backslash doubled,
		// and the blob cell starts with object_. Only row A has a blob, so io_lob_objects holds
		// one file.
		assertTrue(plain.contains("AAAAAAAAAAAAAAAA,1,l1\\nl2\\c c\\\\d,object_"), plain);
		assertFalse(Files.readString(dir.resolve("own/jsplus_io/io_lob.000000000.csv")).contains("AAAAAAAAAAAAAAAA"));
		assertTrue(Files.readString(dir.resolve("one/io_lob.000000000.csv")).contains("BBBBBBBBBBBBBBBB,NULL"));
		assertEquals(1, dir.resolve("own/jsplus_io/io_lob_objects").toFile().list().length);

		// Re-imports the own-key export by single files under the same key, then the plain export
		// by folder; each run must restore the captured data.
		jdbcIn(io, List.of(), empty, "Console.AES_KEY=own-key-0123456789;", "Console.importFrom(jsplus_io,io_lob," + dir.resolve("own/jsplus_io/io_lob.000000000.csv") + ");",
				"Console.importFrom(io_t," + dir.resolve("own/jsplus_io/io_t.000000000.csv") + ");", "COMMIT;");
		assertEquals(original, query("jsplus_io", lobs) + query("jsplus_io", "SELECT * FROM io_t ORDER BY id"));
		jdbcIn(io, List.of(), empty, "Console.AES_KEY=;", "Console.importTables(jsplus_io," + dir.resolve("plain/jsplus_io") + ");", "COMMIT;");
		assertEquals(original, query("jsplus_io", lobs) + query("jsplus_io", "SELECT * FROM io_t ORDER BY id"));
	}

	@Test
	void timeValuesShowInTheTimeFormat() throws Exception {
		String out = jdbc("SELECT CAST('13:04:05' AS TIME) AS tm;");
		// A TIME value prints with a fraction part after the seconds.
		assertTrue(out.contains("13:04:05."), out);
	}

	@Test
	void exportAndImportTakeVariablesAndReportUnwrittenRows() throws Exception {
		// A directory at the CSV's path makes io_t's export under bad fail with "2 rows not
		// exported". {S} and {F} check that variables fill both export and import arguments.
		Files.createDirectories(dir.resolve("bad/jsplus_io/io_t.000000000.csv/x"));
		String out = jdbcIn(dir.resolve("jsplus_io"), List.of(), "Console.S=jsplus_io;", "Console.AES_KEY=;", "Console.ExportTimer=10;",
				"Console.exportTables({S}," + dir.resolve("var") + ");", "Console.sleep(2s);", "Console.exportTables(jsplus_io," + dir.resolve("bad") + ");",
				"Console.sleep(2s);", "Console.F=" + dir.resolve("var/jsplus_io/io_t.000000000.csv") + ";", "DELETE FROM io_t;",
				"Console.importFrom({S},io_t,{F});", "ROLLBACK;");
		assertTrue(out.contains("Table io_t 2 rows inserted") && out.contains("ERROR: Table io_t 2 rows not exported"), out);
	}

	@Test
	void commentLinesAndMultiLineQueriesInBatchesAndTasks() throws Exception {
		sql(DB, "CREATE OR REPLACE TABLE c_cm (v INT)");
		// "--" lines are skipped and the two-line SELECT runs as one query.
		Files.writeString(dir.resolve("cm.sql"), "-- one\nINSERT INTO c_cm VALUES (1);\n-- two\nSELECT v AS multi\nFROM c_cm;\n");
		Files.writeString(dir.resolve("cm-task.sql"), "-- task\nINSERT INTO c_cm VALUES (2);\nCOMMIT;\n");
		// The -Task file runs once and commits 2. The batch inserts 1 uncommitted, so the SELECT
		// sees 2 rows and ROLLBACK leaves only 2.
		String out = jdbcIn(dir, List.of("-Task", dir.resolve("cm-task.sql").toString()), "Console.sleep(1s);",
				"Console.batch(" + dir.resolve("cm.sql") + ");", "Console.sleep(1s);", "ROLLBACK;");
		assertTrue(out.contains("2 rows selected"), out);
		assertEquals("2", query(DB, "SELECT v FROM c_cm"));
	}

	@Test
	void batchesTasksSleepAndHostname() throws Exception {
		sql(DB, "CREATE OR REPLACE TABLE c_task (v INT)");
		Files.writeString(dir.resolve("b.sql"), "INSERT INTO c_task VALUES (100);\nSELECT v AS batched FROM c_task;\n");
		Files.writeString(dir.resolve("tick.sql"), "INSERT INTO c_task VALUES (1);\nCOMMIT;\n");
		Files.writeString(dir.resolve("once.sql"), "INSERT INTO c_task VALUES (2);\nCOMMIT;\n");
		// tick.sql runs every second for about 3.5 s before stopTask; 3 to 5 commits allow for
		// timing. once.sql commits 2 once, and the batch's 100 is rolled back.
		String out = jdbcIn(dir, List.of("-Task", dir.resolve("tick.sql").toString(), "-TaskTimer", "1s"), "Console.sleep(3500ms);", "Console.stopTask();",
				"Console.sleep(1500ms);", "Console.startTask(" + dir.resolve("once.sql") + ");", "Console.sleep(1500ms);",
				"Console.batch(" + dir.resolve("b.sql") + ");", "Console.sleep(1s);", "ROLLBACK;", "Console.hostname();");
		assertTrue(out.contains("0) INSERT INTO c_task VALUES (1)") && out.contains("batched"), out);
		assertTrue(out.contains(InetAddress.getLocalHost().getHostName()), out);
		int ticks = Integer.parseInt(query(DB, "SELECT COUNT(*) FROM c_task WHERE v = 1"));
		assertTrue(ticks >= 3 && ticks <= 5, "ticks " + ticks);
		assertEquals("1|0", query(DB, "SELECT SUM(v = 2), SUM(v = 100) FROM c_task"));
	}

	@Test
	void javaModeAndScriptFunctions() throws Exception {
		// Lines ending in '/' are script code; JDBC/ switches the command end to ';' and JAVA;
		// switches it back. add(2,3) prints 5.0, g.js prints 20.0 and fun('add',5,6) gives sum=11.
		// The final empty element ends the input with a newline.
		String out = output(start(dir, String.join("\n", "var x = 40 + 2;/", "print('x=' + x);/", "JDBC/",
				"Console.initScriptEngineManager();", "Console.evalScript(var z = 6 * 7);", "Console.evalScript(print('z=' + z));",
				"Console.invocable(" + dir.resolve("f.js") + ");", "Console.fun(add,2,3);", "Console.eval(" + dir.resolve("g.js") + ");",
				"Console.executeForJava(print('via-java'));", "Console.execute(SELECT 3 AS three);", "Console.sleep(1s);", "JAVA;",
				"print('sum=' + Java.type('com.dravodex.jsplus.DriverConsoleBase').fun('add', 5, 6));/", "JDBC/", "CLOSE;", "EXIT;", "")));
		assertTrue(out.contains("Changed CommandEnd to '/'") && out.contains("x=42") && out.contains("Changed CommandEnd to ';'"), out);
		assertTrue(out.contains("z=42") && out.contains("5.0") && out.contains("20.0") && out.contains("via-java"), out);
		assertTrue(out.contains("three") && out.contains("sum=11"), out);
	}

	@Test
	void queriesStreamThroughDiskCache() throws Exception {
		// Switches query results to the DiskCache store; the query must still report all three
		// rows.
		String out = jdbc("Console.setCacheApi(com.dravodex.cache.DiskCache);", "SELECT id, name FROM c_t WHERE id < 4 ORDER BY id;");
		assertTrue(out.contains("Changed cache api to com.dravodex.cache.DiskCache") && out.contains("3 rows selected"), out);
	}
}
