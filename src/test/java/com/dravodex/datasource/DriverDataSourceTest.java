/*
 * Exercises DriverDataSource against a local MariaDB. It covers reuse of closed connections, the
 * MaxPoolSize limit, trimming idle connections to MinPoolSize, failover across indexed Url
 * entries, reload of a properties file, the status log and loading the driver from a jar.
 * Connections are told apart by getOriginConnectionHashCode, which is the same for two handles
 * over one physical connection. Tests keep their data source in the field so the AfterEach hook
 * closes it; the closeAll test is the exception.
 */
package com.dravodex.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DriverDataSourceTest {

	/**
	 * JUnit builds a new instance per test, so this starts null in each and stays null when a test
	 * uses its own local data source.
	 */
	private DriverDataSource ds;

	@AfterEach
	void closeDataSource() {
		if (ds != null) {
			ds.close();
		}
	}

	/**
	 * Polls every 100 ms until ms elapses, then checks once more, so a condition that turns true
	 * at the deadline still counts.
	 */
	private static boolean waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	private static int origin(Connection conn) {
		// Identity of the physical connection behind a pooled handle; equal values mean the same
		// connection was handed out again.
		return ((DriverConnection) conn).getOriginConnectionHashCode();
	}

	@Test
	void closedConnectionIsReusedAndPoolStopsAtMaxPoolSize() throws Exception {
		ds = new DriverDataSource(TestDb.props(TestDb.URL, "MaxPoolSize=1"));
		Connection first = ds.getConnection();
		int hash = origin(first);
		// With MaxPoolSize=1 and the only connection lent out, a second request fails with error
		// code 99904.
		SQLException full = assertThrows(SQLException.class, ds::getConnection);
		assertEquals(99904, full.getErrorCode());

		first.close();
		// Closing puts the physical connection back on the idle list, which then holds exactly its
		// hash.
		assertEquals(List.of(hash), ds.getConnectionPool().list());
		Connection again = ds.getConnection();
		assertEquals(hash, origin(again));
		assertTrue(again.isValid(2));
		again.close();
	}

	@Test
	void closingTwiceOrAbortingAfterCloseLeavesTheNextUserAlone() throws Exception {
		ds = new DriverDataSource(TestDb.props(TestDb.URL));
		Connection first = ds.getConnection();
		first.close();
		Connection second = ds.getConnection();
		assertEquals(origin(first), origin(second));
		// second now holds the physical connection first used to have. Closing first again and
		// aborting it must leave second valid, and third must get a different connection.
		first.close();
		first.abort(Runnable::run);
		Connection third = ds.getConnection();
		assertNotEquals(origin(second), origin(third));
		assertTrue(second.isValid(2));
		second.close();
		third.close();
	}

	@Test
	void closeAllReturnsOnceAConnectionInUseIsClosed() throws Exception {
		// Not the field: a closeAll that hangs would hold the lock that closeDataSource needs.
		DriverDataSource closing = new DriverDataSource(TestDb.props(TestDb.URL));
		Connection inUse = closing.getConnection();
		Thread user = new Thread(() -> {
			try {
				Thread.sleep(500);
				inUse.close();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		user.setDaemon(true);
		user.start();
		// closeAll should block until the other thread closes inUse after 500 ms; the preemptive
		// timeout fails the test instead of letting it hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), closing::closeAll);
		user.join(5000);
		assertFalse(user.isAlive());
		assertEquals(0, closing.getConnectionPool().getOpenConnectionSize());
	}

	@Test
	void idleConnectionAboveMinPoolSizeIsAborted() throws Exception {
		ds = new DriverDataSource(TestDb.props(TestDb.URL, "MinPoolSize=1", "MaxPoolSize=3", "IdleTimeout=1s",
				"RefreshPoolTimer=200ms"));
		Connection a = ds.getConnection();
		Connection b = ds.getConnection();
		a.close();
		b.close();
		// The upkeep may have opened one more for MinPoolSize while both were in use.
		Thread.sleep(400);
		ConnectionPool pool = ds.getConnectionPool();
		List<Integer> idle = pool.list();
		assertTrue(idle.size() >= 2);
		assertEquals(idle.size(), pool.getOpenConnectionSize());

		// IdleTimeout=1s with a 200 ms upkeep should abort idle connections down to MinPoolSize=1.
		assertTrue(waitFor(5000, () -> pool.getOpenConnectionSize() == 1), "idle connections aborted");
		// The one kept for MinPoolSize is one of the idle ones, not a new one made after all went.
		assertEquals(1, pool.size());
		assertTrue(idle.contains(pool.list().get(0)));
	}

	@Test
	void refusedUrlFailsOverToTheNextUrl() throws Exception {
		ds = new DriverDataSource(
				TestDb.props("Url[0]=jdbc:mariadb://127.0.0.1:1/test?connectTimeout=2000\nUrl[1]=" + TestDb.URL));
		try (Connection conn = ds.getConnection()) {
			assertTrue(conn.isValid(2));
		}
		// After failover the data source reports the second url as its current one.
		assertEquals(TestDb.URL, ds.getUrl());
	}

	@Test
	void waitingOutAFailedUrlLeavesTheDataSourceFree() throws Exception {
		ds = new DriverDataSource(
				TestDb.props("Url=jdbc:mariadb://127.0.0.1:1/test?connectTimeout=2000", "TryGetConnectionCheckTime=3000"));
		assertThrows(SQLException.class, ds::getConnection);
		// Within the check time the retry waits for the failed url before trying it again.
		Thread retry = new Thread(() -> assertThrows(SQLException.class, ds::getConnection));
		retry.setDaemon(true);
		retry.start();
		Thread.sleep(500);
		// getUsage must return within a second while the retry thread waits out the failed url,
		// showing the wait does not block other calls.
		assertTimeoutPreemptively(Duration.ofSeconds(1), ds::getUsage);
		retry.join(5000);
	}

	@Test
	void reloadedFileReplacesTheUrl(@TempDir File folder) throws Exception {
		File file = TestDb.propsFile(folder, "DataSource.properties", TestDb.props(TestDb.URL, "RefreshPoolTimer=200ms"));
		String changed = TestDb.URL + "?connectTimeout=2000";
		// RELOAD_TIMER is static and shared across the JVM. It is set to zero so the rewritten
		// file can be picked up inside the five-second wait, and finally sets it back to one
		// minute.
		DriverDataSource.RELOAD_TIMER = 0L;
		try {
			ds = new DriverDataSource(file);
			ds.getConnection().close();
			// The new url differs only by its query string, so getUrl shows whether the reload
			// took effect.
			TestDb.propsFile(folder, "DataSource.properties", TestDb.props("Url=" + changed, "RefreshPoolTimer=200ms"));
			assertTrue(waitFor(5000, () -> changed.equals(ds.getUrl())), "url after reload " + ds.getUrl());
		} finally {
			DriverDataSource.RELOAD_TIMER = 1000L * 60L;
		}
	}

	@Test
	void statusLogFileIsWritten(@TempDir File folder) throws Exception {
		// StatusLogFolder points into the temp folder, so the single .log file can be found there.
		ds = new DriverDataSource(TestDb.props(TestDb.URL, "EnableStatusLog=true", "RefreshPoolTimer=200ms",
				"StatusLogFolder=" + folder.getAbsolutePath()));
		ds.getConnection().close();
		assertTrue(waitFor(5000, () -> {
			File[] logs = folder.listFiles((dir, name) -> name.endsWith(".log"));
			return logs != null && logs.length == 1;
		}), "status file written");
		File log = folder.listFiles((dir, name) -> name.endsWith(".log"))[0];
		String text = Files.readString(log.toPath());
		assertTrue(text.contains("URL: " + TestDb.URL), text);
		// The log is expected to echo the url and the timer setting as configured.
		assertTrue(text.contains("RefreshPoolTimer: 200ms"), text);
	}

	@Test
	void driverJarLoadsTheDriverWithoutDriverManager() throws Exception {
		ds = new DriverDataSource(TestDb.props(TestDb.URL, "DriverJar=" + TestDb.driverJar()));
		// With no driver registered, only the driver loaded from the jar can connect.
		DriverDataSource.deregisterDriver();
		try {
			assertThrows(SQLException.class, () -> DriverManager.getConnection(TestDb.URL, "root", ""));
			try (Connection conn = ds.getConnection()) {
				assertTrue(conn.isValid(2));
			}
		} finally {
			// Registers the MariaDB driver again so later tests in this JVM can use DriverManager.
			DriverManager.registerDriver(new org.mariadb.jdbc.Driver());
		}
	}
}
