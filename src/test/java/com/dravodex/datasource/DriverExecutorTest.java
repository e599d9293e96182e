/*
 * Tests DriverExecutor on a local MariaDB. It covers turning :name parameters into JDBC
 * placeholders, first and execute, desc column metadata, table listing and close. One data source
 * is shared by all tests, created together with the tables in BeforeAll. A table in a second
 * database, ds_sync, lets the getAllTables test show that only the current database is listed.
 */
package com.dravodex.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DriverExecutorTest {

	private static DriverDataSource ds;

	@BeforeAll
	static void createTables() throws Exception {
		// Static so the tables made here serve every test instance; it is closed once in AfterAll.
		ds = new DriverDataSource(TestDb.props(TestDb.URL));
		TestDb.ddl(ds, "DROP TABLE IF EXISTS ds_exec_desc",
				"CREATE TABLE ds_exec_desc (code CHAR(16) NOT NULL PRIMARY KEY, note VARCHAR(40) NULL)",
				"CREATE DATABASE IF NOT EXISTS ds_sync",
				"CREATE TABLE IF NOT EXISTS ds_sync.ds_exec_elsewhere (id INT)");
	}

	@AfterAll
	static void closeDataSource() {
		ds.close();
	}

	@Test
	void namedParametersBecomePlaceholdersOutsideQuotes() {
		// converSql and converParams work on the SQL text only, so no connection is needed.
		DriverExecutor executor = new DriverExecutor(null);
		String sql = "SELECT ':a', \":a\", `:a`, b::text FROM t WHERE x = :second AND y=:first OR z = (:second)";
		// Names inside single, double or back quotes, and the :: cast, stay as written; each :name
		// outside them becomes a question mark.
		assertEquals("SELECT ':a', \":a\", `:a`, b::text FROM t WHERE x = ? AND y=? OR z = (?)",
				executor.converSql(sql));
		Map<String, Object> params = new HashMap<>();
		params.put("first", 1);
		params.put("second", "two");
		params.put("a", "unused");
		// Values follow the order names appear in the SQL, so :second binds twice, and a, present
		// only inside quotes, is not bound.
		assertEquals(Arrays.asList("two", 1, "two"), executor.converParams(sql, params));
		// A name missing from the map binds as null.
		assertEquals(Arrays.asList((Object) null), executor.converParams("WHERE x = :gone", params));
	}

	@Test
	void escapedQuoteInLiteralDoesNotEndIt() throws Exception {
		DriverExecutor executor = new DriverExecutor(ds.getConnection());
		try {
			// The backslash-escaped quote must not end the literal, so :x inside it stays text
			// while :y binds to 2.
			Map<String, Object> row = executor.first("SELECT 'it\\'s :x' AS a, :y AS b", Map.of("x", 1, "y", 2));
			assertEquals("{a=it's :x, b=2}", row.toString());
		} finally {
			executor.close();
		}
	}

	@Test
	void firstWriteOnSetterMadeDataSourceReturnsItsCount() throws Exception {
		// Built with no properties file and set up only through setters before its first
		// connection.
		DriverDataSource setterMade = new DriverDataSource((File) null);
		setterMade.setDriverClassName("org.mariadb.jdbc.Driver");
		setterMade.setUrl(TestDb.URL);
		setterMade.setUsername("root");
		setterMade.setPassword("");
		DriverExecutor executor = new DriverExecutor(setterMade.getConnection());
		try {
			// execute returns the update count; one inserted row gives 1.
			assertEquals(1, executor.execute("INSERT INTO ds_exec_desc (code) VALUES ('setter')"));
		} finally {
			executor.close();
			setterMade.close();
		}
	}

	@Test
	void descReportsTypesNullabilityAndPrimaryKey() throws Exception {
		DriverExecutor executor = new DriverExecutor(ds.getConnection());
		try {
			List<Map<String, Object>> columns = executor.desc("ds_exec_desc");
			// desc gives one map per column in table order, with Y/N flags for nullability and
			// primary key.
			assertEquals(2, columns.size());
			Map<String, Object> code = columns.get(0);
			assertEquals("code", code.get("NAME"));
			assertEquals("java.lang.String", code.get("JAVA_TYPE"));
			assertEquals("CHAR", code.get("DATA_TYPE"));
			assertEquals(Integer.valueOf(16), code.get("PRECISION"));
			assertEquals("N", code.get("ALLOW_NULLABLE"));
			assertEquals("Y", code.get("PRIMARY_KEY"));
			Map<String, Object> note = columns.get(1);
			assertEquals("note", note.get("NAME"));
			assertEquals("Y", note.get("ALLOW_NULLABLE"));
			assertEquals("N", note.get("PRIMARY_KEY"));
		} finally {
			executor.close();
		}
	}

	@Test
	void getAllTablesListsOnlyTheCurrentDatabase() throws Exception {
		DriverExecutor executor = new DriverExecutor(ds.getConnection());
		try {
			List<Map<String, Object>> tables = executor.getAllTables();
			// Every row has TABLE_SCHEMA test, so ds_sync.ds_exec_elsewhere from BeforeAll must be
			// absent.
			assertTrue(tables.contains(Map.of("TABLE_SCHEMA", "test", "TABLE_NAME", "ds_exec_desc")), tables.toString());
			for (Map<String, Object> table : tables) {
				assertEquals("test", table.get("TABLE_SCHEMA"), table.toString());
			}
		} finally {
			executor.close();
		}
	}

	@Test
	void closeMarksExecutorAndConnectionClosedWhilePooledConnectionStaysOpen() throws Exception {
		Connection conn = ds.getConnection();
		DriverExecutor executor = new DriverExecutor(conn);
		assertFalse(executor.isClosed());
		executor.close();
		assertTrue(executor.isClosed());
		// Closing the executor closes the handle, yet the physical connection's hash is back on
		// the pool's idle list.
		assertTrue(conn.isClosed());
		assertTrue(ds.getConnectionPool().list().contains(((DriverConnection) conn).getOriginConnectionHashCode()));
	}
}
