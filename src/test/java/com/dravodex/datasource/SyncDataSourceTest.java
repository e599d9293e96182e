/*
 * Checks that a statement executed through a data source whose properties list SyncDataSource[0]
 * also takes effect in the sync database. Both databases first get an empty ds_sync_item table.
 * Then one insert with named parameters is counted in each database by qualified name.
 */
package com.dravodex.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SyncDataSourceTest {

	private static final String SYNC_URL = "jdbc:mariadb://127.0.0.1:3306/ds_sync";

	@Test
	void executeOnMainIsRepeatedOnSyncDataSource(@TempDir File dir) throws Exception {
		DriverDataSource setup = new DriverDataSource(TestDb.props(TestDb.URL));
		TestDb.ddl(setup, "CREATE DATABASE IF NOT EXISTS ds_sync", "DROP TABLE IF EXISTS ds_sync_item",
				"CREATE TABLE ds_sync_item (id INT PRIMARY KEY, name VARCHAR(20))",
				"DROP TABLE IF EXISTS ds_sync.ds_sync_item",
				"CREATE TABLE ds_sync.ds_sync_item (id INT PRIMARY KEY, name VARCHAR(20))");
		setup.close();

		// The sync side points at the ds_sync database, and the main file refers to it by absolute
		// path.
		File sync = TestDb.propsFile(dir, "SyncDataSource.properties", TestDb.props(SYNC_URL));
		File main = TestDb.propsFile(dir, "DataSource.properties",
				TestDb.props(TestDb.URL, "SyncDataSource[0]=" + sync.getAbsolutePath()));
		DriverDataSource ds = new DriverDataSource(main);
		DriverExecutor executor = new DriverExecutor(ds.getConnection());
		try {
			assertEquals(1, executor.execute("INSERT INTO ds_sync_item (id, name) VALUES (:id, :name)",
					Map.of("id", 7, "name", "seven")));
			String count = "SELECT COUNT(*) AS n FROM %s WHERE id = :id AND name = :name";
			Map<String, Object> row = Map.of("id", 7, "name", "seven");
			assertEquals(Map.of("n", 1L), executor.first(String.format(count, "test.ds_sync_item"), row));
			assertEquals(Map.of("n", 1L), executor.first(String.format(count, "ds_sync.ds_sync_item"), row));
		} finally {
			executor.close();
			ds.close();
		}
	}
}
