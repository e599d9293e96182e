/*
 * Tests ConfigProperties by filling one object through chained putAndReturnSlef calls and reading
 * it back. The readers checked are text, time values with or without a unit suffix, and indexed
 * arrays, and putting null removes a key. A second test loads files with a callback and checks
 * that a rewrite made just after load is seen. No test depends on another.
 */
package com.dravodex.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigPropertiesTest {

	@TempDir
	File tmp;

	@Test
	void gettersKeepEmptyTextReadTimeUnitsArraysAndNullRemoves() {
		ConfigProperties p = new ConfigProperties();
		// Worked values: "2h" gives 7200000 ms and 7200 s, and "1m" gives 60000 ms; a value
		// without a unit, including the Integer 3, comes back unchanged in either unit.
		p.putAndReturnSlef("empty", "").putAndReturnSlef("ms", "500ms").putAndReturnSlef("s", "5s")
				.putAndReturnSlef("m", "1m").putAndReturnSlef("h", "2h").putAndReturnSlef("plain", "7")
				.putAndReturnSlef("a[0]", "x").putAndReturnSlef("a[1]", "y").putAndReturnSlef("a[2]", "z")
				.putAndReturnSlef("b[1]", "y").putAndReturnSlef("number", 3);

		assertEquals("", p.getString("empty", "def"));
		assertEquals("def", p.getString("absent", "def"));

		assertEquals(500L, p.getMilliSeconds("ms", null));
		assertEquals(5000L, p.getMilliSeconds("s", null));
		assertEquals(60000L, p.getMilliSeconds("m", null));
		assertEquals(7200000L, p.getMilliSeconds("h", null));
		assertEquals(7L, p.getMilliSeconds("plain", null));
		assertEquals(5L, p.getSeconds("s", null));
		assertEquals(60L, p.getSeconds("m", null));
		assertEquals(7200L, p.getSeconds("h", null));
		assertEquals(7L, p.getSeconds("plain", null));
		assertEquals(3L, p.getSeconds("number", null));
		assertEquals(3L, p.getMilliSeconds("number", null));
		assertEquals(9L, p.getSeconds("absent", 9L));

		// a[0], a[1] and a[2] are collected in index order; b has no [0] entry, so it yields null.
		assertEquals(List.of("x", "y", "z"), p.getArray("a"));
		assertNull(p.getArray("b"));

		// Putting null removes the key, and without a[0] the array a is null.
		p.putAndReturnSlef("a[0]", null);
		assertFalse(p.containsKey("a[0]"));
		assertNull(p.getArray("a"));
	}

	@Test
	void loadCallsRunnableAndShowsNewValueAfterFileChanges() throws Exception {
		// Each file changes right after its load returns; no change may be missed.
		int n = 20;
		File[] files = new File[n];
		ConfigProperties[] props = new ConfigProperties[n];
		CountDownLatch updated = new CountDownLatch(n);
		for (int i = 0; i < n; i++) {
			files[i] = new File(tmp, i + ".properties");
			FileTools.write(files[i], "Name=old\n", false);
			// Fixed, well-separated timestamps make the rewrite's modification time differ however
			// fast the two writes follow each other.
			files[i].setLastModified(1_000_000L);
			props[i] = new ConfigProperties();
			props[i].load(files[i], updated::countDown);
			assertEquals("old", props[i].getString("Name"));
			FileTools.write(files[i], "Name=new\n", false);
			files[i].setLastModified(5_000_000L);
		}

		assertTrue(updated.await(10, TimeUnit.SECONDS), "a change right after load was missed");
		for (ConfigProperties p : props) {
			assertEquals("new", p.getString("Name"));
		}
	}
}
