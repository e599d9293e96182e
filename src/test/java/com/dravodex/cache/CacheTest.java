package com.dravodex.cache;

import static org.junit.jupiter.api.Assertions.*;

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

		Thread.sleep(1100);
		assertNull(Cache.get("short"));
		assertFalse(Cache.included("short"));
		long end = System.currentTimeMillis() + 3000;
		while (Cache.getNames().contains("short") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(Cache.getNames().contains("short"), "the sweeper removes the expired name");
	}
}
