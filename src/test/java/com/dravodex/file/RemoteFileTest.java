/*
 * Integration tests for RemoteFile, which keeps a file tree in MariaDB. Nodes live in remote_file
 * and content is split across remote_file_part_0 and remote_file_part_1. setUp writes the
 * properties (two part tables, 4-byte parts, batches of 2), drops old tables and sets
 * APP_REMOTE_FILE before the first RemoteFile is made. Uploads and syncs finish in the background,
 * so tests poll with await and wait for CacheArray's pool to be idle. Rows are then checked with
 * plain JDBC queries, and each test works under its own random /rt/ folder.
 */
package com.dravodex.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dravodex.cache.CacheArray;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.FileTools;

public class RemoteFileTest {

	private static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
	private static Path tmp;

	@BeforeAll
	public static void setUp() throws Exception {
		tmp = Files.createTempDirectory("remote-file-test");
		Path ds = tmp.resolve("DataSource.properties");
		Files.writeString(ds, "Driver=org.mariadb.jdbc.Driver\nUrl=" + URL + "\nUsername=root\nPassword=\n");
		Path rf = tmp.resolve("RemoteFile.properties");
		Files.writeString(rf, "DataSource=" + ds + "\nShowLink=true\nFilePartDataTables=2\nPartSize=4\nBatchSize=2\n");
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
			// Starts without these tables, so node and part rows come only from these tests.
			s.execute("DROP TABLE IF EXISTS remote_file, remote_file_part_0, remote_file_part_1");
		}
		// The property must be set before the first RemoteFile is constructed, which the next line
		// does.
		System.setProperty("APP_REMOTE_FILE", rf.toString());
		new RemoteFile("/");
	}

	@AfterAll
	public static void tearDown() throws IOException {
		FileTools.deleteDirectory(tmp.toFile());
	}

	/**
	 * Opens its own DriverManager connection, apart from RemoteFile's pool, and returns each row
	 * as an array of column values.
	 */
	private static List<Object[]> query(String sql, Object... params) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "root", ""); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			List<Object[]> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Object[] row = new Object[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}

	/**
	 * The node's row: id, file_kind, file_size, part_table.
	 */
	private static Object[] node(String path) throws SQLException {
		// Splits at the last slash: /rt/x/a.txt gives parent /rt/x and name a.txt; no row gives
		// null.
		int i = path.lastIndexOf('/');
		List<Object[]> rows = query("SELECT id, file_kind, file_size, part_table FROM remote_file "
				+ "WHERE file_parent_path = ? AND file_name = ?", path.substring(0, i), path.substring(i + 1));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The parts of the file joined in part_index order.
	 */
	private static byte[] content(String path) throws Exception {
		Object[] node = node(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// part_table (node[3]) picks the part table suffix, and the node id (node[0]) selects its
		// parts.
		for (Object[] part : query(String.format("SELECT part_data FROM remote_file_part_%s WHERE file_id = ? "
				+ "ORDER BY part_index", node[3]), node[0])) {
			out.write((byte[]) part[0]);
		}
		return out.toByteArray();
	}

	/**
	 * Polls every 100 ms and fails the test after 30 s.
	 */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	private static boolean idle() {
		// No CacheArray pool users is taken to mean all background scans and uploads have
		// finished.
		return CacheArray.getUsingPoolSize() == 0;
	}

	private static String base() {
		// A random folder per test keeps tests from seeing one another's nodes.
		return "/rt/" + CommonTools.generateId(10);
	}

	private static Path local(String relative, String text) throws IOException {
		Path p = tmp.resolve(relative);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
		return p;
	}

	@Test
	public void writeToRemoteStoresFileInParts() throws Exception {
		String path = base() + "/x/a.txt";
		byte[] data = "hello world".getBytes(StandardCharsets.UTF_8);
		Path p = local(CommonTools.generateId(8) + "/a.txt", "hello world");
		// hello world is 11 bytes, so with PartSize=4 it becomes 3 parts of 4, 4 and 3 bytes.
		RemoteFile rf = new DiskFile(p.toString()).writeToRemote(new RemoteFile(path));
		await("the upload", rf::exists);

		Object[] node = node(path);
		assertEquals("file", node[1]);
		assertEquals(11L, ((Number) node[2]).longValue());
		// The part table is the path's hash code modulo FilePartDataTables=2; floorMod keeps it 0
		// or 1 even for a negative hash.
		assertEquals(Math.floorMod(path.hashCode(), 2), ((Number) node[3]).intValue());
		assertEquals(3, query(String.format("SELECT part_index FROM remote_file_part_%s WHERE file_id = ?", node[3]),
				node[0]).size());
		assertArrayEquals(data, content(path));
		// Missing parent folders are created as directory nodes.
		assertTrue(rf.getParentFile().isDir());
		// Writing to a path that already has a node throws IOException.
		assertThrows(IOException.class, () -> new DiskFile(p.toString()).writeToRemote(new RemoteFile(path)));
	}

	@Test
	public void writeToRemoteCopiesFolderTree() throws Exception {
		String root = base();
		Path dir = tmp.resolve(CommonTools.generateId(8));
		local(dir.getFileName() + "/a.txt", "alpha-alpha");
		local(dir.getFileName() + "/sub/b.txt", "bravo");
		Files.createDirectories(dir.resolve("sub/empty"));
		String target = dir.resolve("sub/b.txt").toString();
		// The link is stored as a link node whose target is the absolute local path, not as a copy
		// of b.txt.
		Files.createSymbolicLink(dir.resolve("ln"), dir.resolve("sub/b.txt"));
		AtomicBoolean called = new AtomicBoolean();

		// The Runnable is expected to run once the copy completes; it is awaited after the content
		// checks.
		new DiskFile(dir.toString()).writeToRemote(new RemoteFile(root), () -> called.set(true));
		await("the tree", () -> new RemoteFile(root + "/a.txt").exists() && new RemoteFile(root + "/sub/b.txt").exists()
				&& new RemoteFile(root + "/sub/empty").isDir() && new RemoteFile(root + "/ln").isLink());
		assertTrue(new RemoteFile(root).isDir());
		assertTrue(new RemoteFile(root + "/sub").isDir());
		assertEquals(target, new RemoteFile(root + "/ln").readLink());
		assertArrayEquals("alpha-alpha".getBytes(StandardCharsets.UTF_8), content(root + "/a.txt"));
		assertArrayEquals("bravo".getBytes(StandardCharsets.UTF_8), content(root + "/sub/b.txt"));
		await("the completed callback", called::get);
		// Waiting for idle keeps this test's background work from running into the next test.
		await("the scans to end", RemoteFileTest::idle);
	}

	@Test
	public void startFullAsyncSyncsTreeThenDeletesRemovedFolder() throws Exception {
		String root = base();
		Path dir = tmp.resolve(CommonTools.generateId(8));
		local(dir.getFileName() + "/keep/k.txt", "kilo");
		local(dir.getFileName() + "/gone/g.txt", "golf");
		Files.createDirectories(dir.resolve("gone/inner"));

		// A full sync copies keep and gone, including the empty folder gone/inner, under root.
		new DiskFile(dir.toString()).startFullAsync(0, root);
		await("the tree", () -> new RemoteFile(root + "/keep/k.txt").exists()
				&& new RemoteFile(root + "/gone/g.txt").exists() && new RemoteFile(root + "/gone/inner").isDir()
				&& idle());
		assertArrayEquals("golf".getBytes(StandardCharsets.UTF_8), content(root + "/gone/g.txt"));

		assertTrue(new DiskFile(dir.resolve("gone").toString()).delete());
		new DiskFile(dir.toString()).startFullAsync(0, root);
		RemoteFile gone = new RemoteFile(root + "/gone");
		await("the remote delete", () -> !gone.exists() && idle());
		// After the local delete and a second full sync, gone keeps a record marked as a real
		// delete and stamped with this machine's hostname, though exists is false.
		assertTrue(gone.isLastOperateRealDelete());
		assertEquals(CommonTools.getHostname(), gone.getLastSourceHostname());
		// The children's rows are removed outright, not kept as delete records.
		assertEquals(null, node(root + "/gone/g.txt"));
		assertEquals(null, node(root + "/gone/inner"));
		assertTrue(new RemoteFile(root + "/keep/k.txt").exists());

		// mkdirs on a path holding a delete record succeeds and clears the delete flag.
		assertTrue(gone.mkdirs(), "a delete record gives way to a new node");
		assertTrue(gone.isDir());
		assertFalse(gone.isLastOperateRealDelete());
	}

	@Test
	public void startFullAsyncReplacesNodeThatChangedKind() throws Exception {
		String root = base();
		Path dir = tmp.resolve(CommonTools.generateId(8));
		local(dir.getFileName() + "/was-dir/inner.txt", "india");
		Path wasFile = local(dir.getFileName() + "/was-file", "foxtrot");
		new DiskFile(dir.toString()).startFullAsync(0, root);
		await("the tree", () -> new RemoteFile(root + "/was-dir/inner.txt").exists()
				&& new RemoteFile(root + "/was-file").exists() && idle());

		// Swaps kinds: the folder was-dir becomes a file, and the file was-file becomes a link to
		// it.
		FileTools.deleteDirectory(dir.resolve("was-dir").toFile());
		local(dir.getFileName() + "/was-dir", "now a file");
		Files.delete(wasFile);
		Files.createSymbolicLink(wasFile, dir.resolve("was-dir"));
		RemoteFile fileNow = new RemoteFile(root + "/was-dir");
		RemoteFile linkNow = new RemoteFile(root + "/was-file");
		await("the new kinds", () -> {
			boolean stored = fileNow.isFile() && fileNow.exists() && linkNow.isLink();
			// No sync was started after the swap, so one is started whenever the kinds are not yet
			// stored and the pool is idle; this repeats if a pass leaves them unchanged.
			if (!stored && idle()) {
				new DiskFile(dir.toString()).startFullAsync(0, root);
			}
			return stored;
		});
		await("the scans to end", RemoteFileTest::idle);
		assertArrayEquals("now a file".getBytes(StandardCharsets.UTF_8), content(root + "/was-dir"));
		// Replacing the folder with a file drops the folder's child rows.
		assertEquals(null, node(root + "/was-dir/inner.txt"));
		assertEquals(dir.resolve("was-dir").toString(), linkNow.readLink());
	}

	/**
	 * A one-off sync of dir to root, waiting for its scan and its delete check.
	 */
	private static void sync(Path dir, String root) throws Exception {
		// Two counts, one for each callback passed to startFullAsync: the scan and the delete
		// check.
		CountDownLatch done = new CountDownLatch(2);
		new DiskFile(dir.toString()).startFullAsync(0, root, done::countDown, done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		await("the scans to end", RemoteFileTest::idle);
	}

	@Test
	public void startFullAsyncMapsPathsWithRegexCharacters() throws Exception {
		// Spaces and parentheses in both the local and remote names check that paths map
		// literally, not as regex syntax.
		Path dir = tmp.resolve(CommonTools.generateId(8) + " (1)");
		local(dir.getFileName() + "/keep/k.txt", "kilo");
		String root = base() + "/copy (2)";
		sync(dir, root);
		await("the upload", () -> new RemoteFile(root + "/keep/k.txt").exists());
		assertArrayEquals("kilo".getBytes(StandardCharsets.UTF_8), content(root + "/keep/k.txt"));
		// A second sync over the same tree must keep the remote files whose local copies still
		// exist.
		sync(dir, root);
		assertTrue(new RemoteFile(root + "/keep/k.txt").exists(), "a folder kept locally is not deleted remotely");
	}

	@Test
	public void startFullAsyncLeavesNoPoolThreadBehind() throws Exception {
		Path dir = tmp.resolve(CommonTools.generateId(8));
		local(dir.getFileName() + "/a.txt", "alpha");
		String root = base();
		sync(dir, root);
		// Threads alive after the first sync; any pool or DiskFile-startFullAsyncThread thread new
		// after the second sync must end within 10 s.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		sync(dir, root);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && (t.getName().matches("pool-\\d+-thread-1")
					|| t.getName().equals("DiskFile-startFullAsyncThread-" + dir.getFileName()))) {
				t.join(10000);
				assertFalse(t.isAlive(), t.getName());
			}
		}
	}

	@Test
	public void refusedCopyLeavesNoNode() throws Exception {
		String path = base() + "/x/missing.bin";
		DiskFile missing = new DiskFile(tmp.resolve("missing.bin").toString());
		// Run twice to show that a refused first attempt leaves nothing behind that changes the
		// second.
		for (int i = 0; i < 2; i++) {
			IOException e = assertThrows(IOException.class, () -> missing.writeToRemote(new RemoteFile(path)));
			assertTrue(e.getMessage().contains("does not exist"), e.getMessage());
		}
		// Neither the file nor its parent folder got a node.
		assertEquals(null, node(path));
		assertEquals(null, node(path.substring(0, path.lastIndexOf('/'))));
	}

	@Test
	public void forceDeleteDirRemovesOnlyItsTree() throws Exception {
		String root = base();
		String file = root + "/a_b/f.txt";
		RemoteFile rf = new DiskFile(local(CommonTools.generateId(8) + "/f.txt", "foxtrot").toString())
				.writeToRemote(new RemoteFile(file));
		await("the upload", rf::exists);
		Object[] node = node(file);
		// aXb fits the pattern a_b when _ is read as a LIKE wildcard; the last assert checks that
		// it survives.
		new RemoteFile(root + "/aXb/c/d").mkdirs();

		RemoteFile dir = new RemoteFile(root + "/a_b");
		// forceDeleteDir(false) removes the folder row, its file row and that file's parts, and
		// does not mark a real delete.
		assertTrue(dir.forceDeleteDir(false));
		assertEquals(null, node(root + "/a_b"));
		assertEquals(null, node(file));
		assertTrue(query(String.format("SELECT 1 FROM remote_file_part_%s WHERE file_id = ?", node[3]), node[0]).isEmpty());
		assertFalse(dir.isLastOperateRealDelete());
		assertTrue(new RemoteFile(root + "/aXb/c/d").isDir(), "a sibling matching the LIKE wildcard stays");
	}

	@Test
	public void nodeBeingWrittenDoesNotExistYet() throws Exception {
		String path = base() + "/w.txt";
		Path p = local(CommonTools.generateId(8) + "/w.txt", "whiskey");
		FilePart[] held = new FilePart[1];
		// Overriding split keeps the FilePart callbacks without running them, so the upload stays
		// in progress.
		DiskFile df = new DiskFile(p.toString()) {
			@Override
			public void split(int partSize, FilePart part) {
				held[0] = part;
			}
		};
		RemoteFile rf = df.writeToRemote(new RemoteFile(path));
		// exists() ignores a node still being written, while exists(true) counts it.
		assertFalse(rf.exists());
		assertTrue(rf.exists(true));
		// A second write to the same path is refused while the first is in progress.
		assertThrows(IOException.class, () -> df.writeToRemote(new RemoteFile(path)));

		// Running the held callbacks by hand, one 7-byte part and then completed with size 7,
		// finishes the node.
		held[0].process(0, "whiskey".getBytes(StandardCharsets.UTF_8));
		held[0].completed(0, new Timestamp(System.currentTimeMillis()), 7);
		assertTrue(rf.exists());
		assertArrayEquals("whiskey".getBytes(StandardCharsets.UTF_8), content(path));
	}
}
