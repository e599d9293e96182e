/*
 * Runs CacheDriverExecutor against a test database that createTables builds: a table of five
 * items, a procedure that lists items from a given id, and an empty table for batch inserts. Calls
 * that return rows push each row into a CacheArray whose filter, Collector, gathers the rows and
 * waits for the null end marker. Each test opens a new executor on a fresh connection and closes
 * it afterwards, while the data source lasts for the whole class. The tests check the start row
 * and row limit, the lower-cased column labels, named parameters and a batch insert.
 */
package com.dravodex.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;

public class CacheDriverExecutorTest {

	private static DriverDataSource ds;
	private CacheDriverExecutor executor;

	@BeforeAll
	static void createTables() throws Exception {
		ds = new DriverDataSource(TestDb.props(TestDb.URL));
		// Each object is dropped first, so reruns against the same database start from the same
		// rows.
		TestDb.ddl(ds, "DROP TABLE IF EXISTS ds_cde_item",
				"CREATE TABLE ds_cde_item (id INT PRIMARY KEY, name VARCHAR(20))",
				"INSERT INTO ds_cde_item VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')",
				"DROP PROCEDURE IF EXISTS ds_cde_list",
				"CREATE PROCEDURE ds_cde_list(IN min_id INT) SELECT id, name AS Item_Name FROM ds_cde_item"
						+ " WHERE id >= min_id ORDER BY id",
				"DROP TABLE IF EXISTS ds_cde_batch", "CREATE TABLE ds_cde_batch (id INT PRIMARY KEY, name VARCHAR(20))");
	}

	@AfterAll
	static void closeDataSource() {
		ds.close();
	}

	@BeforeEach
	void open() throws Exception {
		// Each test gets its own connection, which the executor closes in close.
		executor = new CacheDriverExecutor(ds.getConnection());
	}

	@AfterEach
	void close() throws Exception {
		executor.close();
	}

	/**
	 * A CacheArray whose filter collects the streamed rows; completed() counts the latch down.
	 */
	private static final class Collector extends CacheArrayFilter {
		final List<Object> rows = Collections.synchronizedList(new ArrayList<>());
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * It stays -1 until completed runs, which tells a missing call apart from a count of 0.
		 */
		volatile int size = -1;
		final CacheArray<Map<String, Object>> array = new CacheArray<>();

		Collector() {
			// array.filter(this) runs in the constructor, so the array is ready for the executor's
			// adds before any test uses it.
			super(5L);
			array.filter(this);
		}

		@Override
		public void execute(Integer index, Object object) {
			// Rows are added in stream order, and the synchronized list allows adds from a thread
			// other than the test's.
			rows.add(object);
		}

		@Override
		public void completed(Integer size) {
			this.size = size;
			done.countDown();
		}

		List<Object> await() throws InterruptedException {
			assertTrue(done.await(10, TimeUnit.SECONDS), "null end marker reached the filter");
			return rows;
		}
	}

	@Test
	void findStreamsRowsFromCursorStartUpToMaxRows() throws Exception {
		Collector c = new Collector();
		// maxRows counts the skipped row too: rows 2..4 within the limit, row 2 skipped.
		executor.find(1, 3, "SELECT id, name AS Item_Name FROM ds_cde_item WHERE id >= :min AND name <> ':min'"
				+ " ORDER BY id", Map.of("min", 2), c.array);
		// The expected keys are the lower-cased labels, so Item_Name arrives as item_name.
		assertEquals(List.of(Map.of("id", 3, "item_name", "c"), Map.of("id", 4, "item_name", "d")), c.await());
		// size counts the rows delivered, not the maxRows limit.
		assertEquals(2, c.size);
	}

	@Test
	void callAndReturnListStreamsProcedureRows() throws Exception {
		Collector c = new Collector();
		// The same start and limit apply to the procedure's rows: ids 2 to 5, capped at three rows
		// with the first skipped, leave ids 3 and 4.
		executor.callAndReturnList(1, 3, "call ds_cde_list(:min)", Map.of("min", 2), c.array);
		assertEquals(List.of(Map.of("id", 3, "item_name", "c"), Map.of("id", 4, "item_name", "d")), c.await());
	}

	@Test
	void executeBatchInsertsEveryRecord() throws Exception {
		// The second map lists its keys in another order, because parameters are matched by name,
		// not by position.
		List<Map<String, Object>> records = List.of(Map.of("id", 1, "name", "x"), Map.of("name", "y", "id", 2),
				Map.of("id", 3, "name", "z"));
		assertEquals(3, executor.executeBatch("INSERT INTO ds_cde_batch (id, name) VALUES (:id, :name)", records));
		// COUNT(*) comes back as a Long, so the expected value is 3L, and GROUP_CONCAT ordered by
		// id checks that each name went to its own id.
		assertEquals(Map.of("n", 3L, "names", "x,y,z"),
				executor.first("SELECT COUNT(*) AS n, GROUP_CONCAT(name ORDER BY id) AS names FROM ds_cde_batch"));
	}
}
