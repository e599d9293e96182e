/*
 * Tests DataObject, which writes a serialized object to a path and reads it back. With a non-blank
 * key, only the same key reads the object back, and a blank key stores plain Java serialization. A
 * bare file name is resolved against the working directory.
 */
package com.dravodex.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DataObjectTest {

	@TempDir
	File tmp;

	@Test
	void keyTextEncryptsAndOnlyThatKeyReadsItBack() throws Exception {
		// The sub folder does not exist yet, so the write must create it.
		String path = new File(tmp, "sub/data.bin").getAbsolutePath();
		Map<String, Integer> value = Map.of("a", 1);
		new DataObject("key text", path).setObject(value);

		assertEquals(value, new DataObject("key text", path).getData());
		// Any exception type passes; the test only requires that the other key does not yield the
		// object.
		assertThrows(Exception.class, () -> new DataObject("other key", path).getData());
	}

	@Test
	void blankKeyWritesPlainSerialization() throws Exception {
		String path = new File(tmp, "plain.bin").getAbsolutePath();
		// A key of one space counts as blank, and the file is then read back both with a plain
		// ObjectInputStream and with an empty key.
		new DataObject(" ", path).setObject("plain");

		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			assertEquals("plain", in.readObject());
		}
		assertEquals("plain", new DataObject("", path).getData());
	}

	@Test
	void bareFileNameIsWrittenInTheWorkingDirectory() throws Exception {
		// nanoTime makes a clash with an existing file unlikely, and the finally deletes the file.
		String name = "DataObjectTest-" + System.nanoTime() + ".bin";
		try {
			new DataObject("key text", name).setObject("bare");
			assertEquals("bare", new DataObject("key text", name).getData());
		} finally {
			new File(name).delete();
		}
	}
}
