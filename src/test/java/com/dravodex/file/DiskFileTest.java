/*
 * Tests DiskFile on a temp folder. It covers writing and appending, the manualOpen, manualWrite
 * and manualClose sequence, links and kind checks, and copy and move rules. It also covers
 * recursive delete, a preset modify time, split with its callbacks, logic-modify markers beside a
 * sync root, BaseFile time zone conversion and the filters of checkSyncPathAvailable. Each test
 * builds fresh DiskFile objects on paths under the temp folder through df.
 */
package com.dravodex.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DiskFileTest {

	@TempDir
	Path dir;

	/**
	 * Paths may name folders that do not exist yet; write creates them, as sub/a.txt shows.
	 */
	private DiskFile df(String name) {
		return new DiskFile(dir.resolve(name).toString());
	}

	@Test
	public void writeAppendAndReadRefusingFolderAndLink() throws IOException {
		DiskFile f = df("sub/a.txt");
		// Non-ASCII text round-trips, so write and readAllString agree on one charset.
		assertTrue(f.write("héllo"));
		assertTrue(f.write(" wörld", true));
		assertEquals("héllo wörld", f.readAllString());
		// write without the append flag replaces the content.
		assertTrue(f.write("new"));
		assertEquals("new", f.readAllString());

		// readAllBytes refuses both a folder and a symbolic link with IOException, even though the
		// link's target is a readable file.
		assertThrows(IOException.class, () -> df("sub").readAllBytes());
		Files.createSymbolicLink(dir.resolve("ln"), dir.resolve("sub/a.txt"));
		assertThrows(IOException.class, () -> df("ln").readAllBytes());
	}

	@Test
	public void writeBareFileNameInWorkingFolder() throws IOException {
		// A bare name with no folder lands in the working folder, so finally removes it.
		DiskFile f = new DiskFile("DiskFileTest-" + System.nanoTime() + ".tmp");
		try {
			assertTrue(f.write("w"));
			assertEquals("w", f.readAllString());
		} finally {
			Files.deleteIfExists(f.getOrigin().toPath());
		}
	}

	@Test
	public void manualOpenWriteClose() throws IOException {
		DiskFile f = df("m/b.bin");
		// false starts a new file and true appends; writes between open and close accumulate,
		// giving 1,2,3 and then 4.
		assertTrue(f.manualOpen(false));
		f.manualWrite(new byte[] { 1, 2 });
		f.manualWrite(new byte[] { 3 });
		f.manualClose();
		assertTrue(f.manualOpen(true));
		f.manualWrite(new byte[] { 4 });
		f.manualClose();
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, f.readAllBytes());
	}

	@Test
	public void linkFileAndFolderKindsExclusive() throws IOException {
		df("f.txt").write("x");
		df("d").mkdirs();
		String target = dir.resolve("f.txt").toString();
		assertTrue(df("lf").createLink(target));
		assertTrue(df("ld").createLink(dir.resolve("d").toString()));
		assertEquals(target, df("lf").readLink());
		// createLink returns false when the link path already exists.
		assertFalse(df("lf").createLink(target), "an existing link path is refused");

		String[][] kinds = { { "f.txt", "file" }, { "d", "dir" }, { "lf", "link" }, { "ld", "link" } };
		for (String[] k : kinds) {
			DiskFile f = df(k[0]);
			// Exactly one of isFile, isDirectory and isLink holds for each entry; a link to a file
			// or folder counts only as a link.
			assertEquals(k[1].equals("file"), f.isFile(), k[0]);
			assertEquals(k[1].equals("dir"), f.isDirectory(), k[0]);
			assertEquals(k[1].equals("link"), f.isLink(), k[0]);
		}
	}

	@Test
	public void copyRefusesExistingTargetMoveReplacesIt() throws IOException {
		df("a.txt").write("A");
		df("b.txt").write("B");
		// copyTo refuses an existing target and leaves it untouched, while moveTo below overwrites
		// b.txt and removes the source.
		assertThrows(FileAlreadyExistsException.class, () -> df("a.txt").copyTo(dir.resolve("b.txt").toString()));
		assertEquals("B", df("b.txt").readAllString());
		df("a.txt").copyTo(dir.resolve("c.txt").toString());
		assertEquals("A", df("c.txt").readAllString());

		df("a.txt").moveTo(dir.resolve("b.txt").toString());
		assertEquals("A", df("b.txt").readAllString());
		assertFalse(df("a.txt").exists());
	}

	@Test
	public void deleteFolderTree() throws IOException {
		df("t/x/y/z.txt").write("z");
		df("t/w.txt").write("w");
		// delete removes a non-empty tree, and returns false once nothing is left.
		assertTrue(df("t").delete());
		assertFalse(Files.exists(dir.resolve("t")));
		assertFalse(df("t").delete());
	}

	@Test
	public void modifyTimeMsAppliedByNextWrite() throws IOException {
		DiskFile f = df("t.txt");
		f.write("1");
		// The preset time is applied by the next write, so the append leaves exactly 1600000000123
		// ms.
		long ms = 1600000000123L;
		f.setModifyTimeMs(ms);
		f.write("2", true);
		assertEquals(ms, f.getModifyTime().getTime());
		assertEquals(f.getModifyTime(), f.getModifyTimeForClock());
		// getModifyTimeForClock is null for a missing file.
		assertNull(df("missing").getModifyTimeForClock());
	}

	@Test
	public void splitGivesPartsThenCompletedAndEnded() throws Exception {
		byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
		DiskFile f = df("s.bin");
		f.write(data);
		List<String> calls = new ArrayList<>();
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		CountDownLatch latch = new CountDownLatch(1);
		// Ten bytes in parts of 4 give part 0 and part 1 of 4 bytes and part 2 of 2 bytes, then
		// completed and ended, each with last index 2 and size 10.
		f.split(4, new FilePart() {
			@Override
			public void process(int index, byte[] part) throws Exception {
				calls.add("p" + index + ":" + part.length);
				joined.write(part);
			}

			@Override
			public void completed(int lastIndex, Timestamp modifyTime, long size) {
				calls.add("c" + lastIndex + ":" + size);
			}

			@Override
			public void ended(int lastIndex, long size) {
				calls.add("e" + lastIndex + ":" + size);
				latch.countDown();
			}
		});
		// The latch waits for ended, which allows split to call back on another thread.
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("p0:4", "p1:4", "p2:2", "c2:10", "e2:10"), calls);
		assertArrayEquals(data, joined.toByteArray());
		// split on a missing file throws IOException even with a null FilePart.
		assertThrows(IOException.class, () -> df("nope").split(4, null));
	}

	@Test
	public void logicModifyMarksOnlyWithSyncRoot() throws IOException {
		df("root/a.txt").write("a");
		DiskFile f = df("root/a.txt");
		// Without syncRoot, logicModify returns null and marks nothing.
		assertNull(f.logicModify());
		assertFalse(f.isLogicModify());

		f.syncRoot = dir.resolve("root").toFile();
		assertNotNull(f.logicModify());
		// For root/a.txt the marker is .root.sync/a.txt.modify, in a sibling folder of the root
		// rather than inside it.
		assertTrue(Files.isRegularFile(dir.resolve(".root.sync/a.txt.modify")), "marked beside the tree");
		assertTrue(f.isLogicModify());
		f.removeLogicModify();
		assertFalse(f.isLogicModify());
		assertFalse(Files.exists(dir.resolve(".root.sync/a.txt.modify")));
	}

	@Test
	public void timeZoneConverBothWaysUndoEachOther() {
		Timestamp ts = Timestamp.valueOf("2024-01-15 10:00:00.123");
		Timestamp tokyo = BaseFile.timeZoneConver("Asia/Tokyo", "America/New_York", ts);
		// In January Asia/Tokyo is 14 hours ahead of America/New_York, so the converted time is 14
		// × 3600000 ms later.
		assertEquals(ts.getTime() + 14 * 3600000L, tokyo.getTime());
		assertEquals(ts, BaseFile.timeZoneConver("America/New_York", "Asia/Tokyo", tokyo));
	}

	@Test
	public void checkSyncPathAvailableRules() throws IOException {
		DiskFile f = df("x");
		df("ok.txt").write("12345");
		df(".hidden").write("h");
		Files.createSymbolicLink(dir.resolve("ln"), dir.resolve("ok.txt"));
		String ok = dir.resolve("ok.txt").toString();
		String hidden = dir.resolve(".hidden").toString();
		String ln = dir.resolve("ln").toString();
		// As the cases below show, the arguments are the path, a flag admitting hidden files, a
		// flag admitting links, the largest size, include patterns and exclude patterns.
		long max = Long.MAX_VALUE;

		assertTrue(f.checkSyncPathAvailable(ok, false, false, max, null, null));
		assertFalse(f.checkSyncPathAvailable(hidden, false, true, max, null, null));
		assertTrue(f.checkSyncPathAvailable(hidden, true, true, max, null, null));
		assertFalse(f.checkSyncPathAvailable(ln, true, false, max, null, null));
		assertTrue(f.checkSyncPathAvailable(ln, true, true, 1, null, null), "a link is not sized");
		assertFalse(f.checkSyncPathAvailable(ok, true, true, 4, null, null));
		// ok.txt holds 5 bytes, so a limit of 4 rejects it and 5 admits it.
		assertTrue(f.checkSyncPathAvailable(ok, true, true, 5, null, null));
		assertTrue(f.checkSyncPathAvailable(ok, true, true, max, List.of(".*\\.md", ".*\\.txt"), List.of()));
		assertFalse(f.checkSyncPathAvailable(ok, true, true, max, List.of(".*\\.md"), null));
		assertFalse(f.checkSyncPathAvailable(ok, true, true, max, null, List.of(".*/ok\\..*")));
		// Patterns match the whole path, hence the leading .*; an exclude match wins over an
		// include match, and an empty exclude list excludes nothing.
		assertFalse(f.checkSyncPathAvailable(ok, true, true, max, List.of(".*\\.txt"), List.of(".*ok.*")));
	}
}
