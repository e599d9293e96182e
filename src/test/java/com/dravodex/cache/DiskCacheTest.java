/*
 * Tests DiskCache, which keeps each value in its own file under a DiskCache folder of the
 * temporary directory, used both through StoredCache and directly. Pointing java.io.tmpdir at the
 * JUnit temp folder first puts those files where the test can count them.
 */
package com.dravodex.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DiskCacheTest {

	@TempDir
	File tmp;

	@Test
	void storedValueComesBackFromItsFileAndRemoveAllEmptiesIt() throws Exception {
		// This is set before the DiskCache is built, since the files are counted in the folder
		// under tmp.
		System.setProperty("java.io.tmpdir", tmp.getAbsolutePath());
		StoredCache.setApi(new DiskCache(true));
		List<String> value = new ArrayList<>(List.of("a", "b"));
		StoredCache.set("k", value);

		File[] dirs = new File(tmp, "DiskCache").listFiles();
		assertEquals(1, dirs.length);
		// Each instance gets its own subfolder, which holds one file for the single value.
		assertEquals(1, dirs[0].listFiles().length, "one file a value");
		Object back = StoredCache.get("k");
		assertEquals(value, back);
		// assertNotSame shows that get returns a new copy read from disk.
		assertNotSame(value, back, "read from the file, not held in memory");
		assertTrue(StoredCache.included("k"));

		StoredCache.removeAll();
		assertNull(StoredCache.get("k"));
		assertTrue(StoredCache.getNames().isEmpty());
		// removeAll deletes the files but keeps the instance's folder.
		assertEquals(0, dirs[0].listFiles().length);
	}

	@Test
	void eachInstanceKeepsItsOwnNamesAndOneFileAName() throws Exception {
		System.setProperty("java.io.tmpdir", tmp.getAbsolutePath());
		DiskCache first = new DiskCache(true);
		DiskCache second = new DiskCache(true);
		// A life of Integer.MAX_VALUE keeps both values from expiring during the test.
		first.set("k", "old", Integer.MAX_VALUE);
		first.set("k", "new", Integer.MAX_VALUE);
		// second stores nothing before shutdown, so its folder may be empty, and the count below
		// keeps only non-empty folders.
		second.shutdown();

		assertEquals("new", first.get("k"));
		assertNull(second.get("k"));
		File[] dirs = new File(tmp, "DiskCache").listFiles((dir, name) -> new File(dir, name).list().length > 0);
		assertEquals(1, dirs.length);
		assertEquals(1, dirs[0].listFiles().length, "the earlier value's file is deleted");
	}
}
