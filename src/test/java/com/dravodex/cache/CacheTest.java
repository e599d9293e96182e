/*
 * Tests the expiry of values in the static Cache and the sweeper thread of the cache
 * implementations. A value set with a life of 1 is readable at once and gone after 1100 ms, while
 * a life of 0 stores no name at all. A sweeper later drops the expired name from getNames. The
 * second test finds the sweeper by comparing the live threads before and after a set, then checks
 * that shutdown ends it and that a later set starts a new one.
 */
package com.dravodex.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class CacheTest {

	@Test
	void valueLivesForItsLifeThenIsSweptAndZeroLifeStoresNothing() throws Exception {
		Cache.setTimer(20);
		Cache.set("short", "value", 1);
		Cache.set("none", "value", 0);

		assertEquals("value", Cache.get("short"));
		assertTrue(Cache.included("short"));
		assertNull(Cache.get("none"));
		assertFalse(Cache.getNames().contains("none"));

		// After this wait, get and included already report the value as absent; only getNames
		// depends on the sweep.
		Thread.sleep(1100);
		assertNull(Cache.get("short"));
		assertFalse(Cache.included("short"));
		// Polls for up to three seconds for the sweep to remove the name.
		long end = System.currentTimeMillis() + 3000;
		while (Cache.getNames().contains("short") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(Cache.getNames().contains("short"), "the sweeper removes the expired name");
	}

	@Test
	void shutdownEndsTheSweeperAndALaterSetStartsAnother() throws Exception {
		Cache.setTimer(20);
		for (AbsCacheApi cache : List.of(new MemoryCache(), new DiskCache())) {
			Thread sweeper = startSweeper(cache);
			assertNotNull(sweeper);
			cache.shutdown();
			sweeper.join(3000);
			assertFalse(sweeper.isAlive(), "shutdown ends the sweeper");
			// The cache stays usable after shutdown, so a new set starts a sweeper again; the
			// second shutdown leaves no sweeper behind.
			assertNotNull(startSweeper(cache), "a set after shutdown starts a sweeper again");
			cache.shutdown();
		}
	}

	private static Thread startSweeper(AbsCacheApi cache) throws InterruptedException {
		// A snapshot of the live threads, so only a thread started by this set is counted.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		cache.set("swept", "value", 1);
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Only a new thread with one of the two sweeper names is taken; any other thread
				// started meanwhile is ignored.
				if (!before.contains(thread) && List.of("MemoryCache", "DefaultCache").contains(thread.getName())) {
					return thread;
				}
			}
			Thread.sleep(10);
		}
		return null;
	}
}
