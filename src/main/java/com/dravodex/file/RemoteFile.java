package com.dravodex.file;

import com.dravodex.cache.CacheArray;
import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.Clock;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the file store in the database that DiskFile syncs into: a file, a folder or a link
 * in the table remote_file, the parts of a file in remote_file_part_n. Settings come from
 * RemoteFile.properties, read by the first instance.
 */
public class RemoteFile {

	public static boolean FIRST_LOADED = false;
	public static boolean COPY_STRUCTURE_ONLY = false;
	public static boolean SHOW_HIDDEN = false;
	public static boolean SHOW_LINK = false;
	public static Long MAX_FILE_SZIE = Long.MAX_VALUE;
	public static Integer MAX_QUEUE_SIZE = 100;
	public static Integer BATCH_SIZE = 10;
	public static Double MAX_MEMORY_USAGE = 0.8;
	static int FILE_PART_DATA_TABLES = 1;
	static int PART_SIZE = 1024 * 1024;
	static boolean DEBUG = false;
	static DriverDataSource dataSource = null;

	private static final String KIND_FILE = "file";
	private static final String KIND_DIR = "dir";
	private static final String KIND_LINK = "link";
	private static final String OPERATE_DELETE = "delete";
	private static final String SCOPE_NODE = "file_parent_path = :parent AND file_name = :name";
	private static final String SCOPE_TREE = "((" + SCOPE_NODE + ") OR file_parent_path = :path OR file_parent_path LIKE :under)";

	private final String path;
	private final String parentPath;
	private final String name;
	private Timestamp modifyTime = null;

	private interface Work<T> {
		T run(CacheDriverExecutor executor) throws SQLException, IOException;
	}

	public RemoteFile(String path) {
		loadSettings();
		this.path = BaseFile.replacePath(path);
		int index = this.path.lastIndexOf('/');
		this.name = this.path.substring(index + 1);
		this.parentPath = index > 0 ? this.path.substring(0, index) : (this.path.length() > 1 ? "/" : "");
	}

	private static synchronized void loadSettings() {
		if (FIRST_LOADED) {
			return;
		}
		try {
			File file = CommonTools.getSystemProperties(RemoteFile.class, "APP_REMOTE_FILE", "RemoteFile.properties");
			ConfigProperties cp = new ConfigProperties();
			String text = file == null ? null : FileTools.text(file);
			if (text != null) {
				cp.load(new StringReader(text));
			}
			COPY_STRUCTURE_ONLY = cp.getBoolean("CopyStructureOnly", false);
			SHOW_HIDDEN = cp.getBoolean("ShowHidden", false);
			SHOW_LINK = cp.getBoolean("ShowLink", false);
			MAX_FILE_SZIE = cp.getLong("MaxFileSize", Long.MAX_VALUE);
			MAX_QUEUE_SIZE = cp.getInteger("MaxQueueSize", 100);
			BATCH_SIZE = cp.getInteger("BatchSize", 10);
			MAX_MEMORY_USAGE = Double.parseDouble(cp.getString("MaxMemoryUsage", "0.8"));
			FILE_PART_DATA_TABLES = cp.getInteger("FilePartDataTables", 1);
			PART_SIZE = cp.getInteger("PartSize", 1024 * 1024);
			DEBUG = cp.getBoolean("Debug", false);
			List<String> allowed = cp.getArray("SyncPathAllowed");
			if (allowed != null) {
				BaseFile.SYNC_PATH_ALLOWED.addAll(allowed);
			}
			List<String> ignored = cp.getArray("SyncPathIgnored");
			if (ignored != null) {
				BaseFile.SYNC_PATH_IGNORED.addAll(ignored);
			}
			String dataSourcePath = cp.getString("DataSource");
			dataSource = CommonTools.isBlank(dataSourcePath) ? new DriverDataSource() : new DriverDataSource(new File(dataSourcePath));
			createTables();
		} catch (Exception e) {
			LoggerFactory.getLogger(RemoteFile.class).error(e.getMessage(), e);
		}
		FIRST_LOADED = true;
	}

	/**
	 * Runs RemoteFile.sql, its part table once for each of the FilePartDataTables.
	 */
	private static void createTables() throws IOException {
		String ddl;
		try (InputStream is = RemoteFile.class.getResourceAsStream("RemoteFile.sql")) {
			ddl = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		run(executor -> {
			for (String sql : ddl.split(";")) {
				if (CommonTools.isBlank(sql)) {
					continue;
				}
				for (int i = 0; i < (sql.contains("{index}") ? FILE_PART_DATA_TABLES : 1); i++) {
					executor.execute(sql.replace("{index}", String.valueOf(i)));
				}
			}
			return null;
		});
	}

	private static <T> T run(Work<T> work) throws IOException {
		CacheDriverExecutor executor = null;
		try {
			executor = new CacheDriverExecutor(dataSource.getConnection());
			return work.run(executor);
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			if (executor != null) {
				try {
					executor.close();
				} catch (SQLException e) {
					LoggerFactory.getLogger(RemoteFile.class).error(e.getMessage(), e);
				}
			}
		}
	}

	private Map<String, Object> params() {
		Map<String, Object> params = new HashMap<>();
		params.put("parent", parentPath);
		params.put("name", name);
		params.put("path", path);
		String under = path.equals("/") ? "/" : path + "/";
		params.put("under", under.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
		return params;
	}

	/**
	 * The row at this path, a delete record included; null when there is none.
	 */
	private Map<String, Object> node() throws IOException {
		return run(executor -> executor.first("SELECT * FROM remote_file WHERE " + SCOPE_NODE, params()));
	}

	private Map<String, Object> liveNode() throws IOException {
		Map<String, Object> node = node();
		return node == null || OPERATE_DELETE.equals(node.get("last_operate")) ? null : node;
	}

	private boolean isKind(String kind) throws IOException {
		Map<String, Object> node = liveNode();
		return node != null && kind.equals(node.get("file_kind"));
	}

	private static Timestamp now() {
		return new Clock().getSqlTimestamp();
	}

	public String getPath() {
		return path;
	}

	/**
	 * Null for the top of the store.
	 */
	public RemoteFile getParentFile() {
		return parentPath.isEmpty() ? null : new RemoteFile(parentPath);
	}

	public boolean exists() throws IOException {
		return exists(false);
	}

	/**
	 * A node still being written counts only with includeWriting.
	 */
	public boolean exists(boolean includeWriting) throws IOException {
		Map<String, Object> node = liveNode();
		return node != null && (includeWriting || node.get("writing_at") == null);
	}

	public boolean isFile() throws IOException {
		return isKind(KIND_FILE);
	}

	public boolean isDir() throws IOException {
		return isKind(KIND_DIR);
	}

	public boolean isLink() throws IOException {
		return isKind(KIND_LINK);
	}

	public Timestamp getModifyTime() throws IOException {
		Map<String, Object> node = liveNode();
		return node == null ? null : (Timestamp) node.get("modify_time");
	}

	public String readLink() throws IOException {
		Map<String, Object> node = liveNode();
		return node == null ? null : (String) node.get("link_target");
	}

	/**
	 * The modify time of the next node this instance makes; a node already there keeps its own.
	 */
	public void setModifyTime(Timestamp modifyTime) {
		this.modifyTime = modifyTime;
	}

	/**
	 * Makes the node at this path, replacing a delete record there, and returns its id.
	 */
	private String insertNode(String kind, String linkTarget, int partTable, Timestamp writingAt, String operate)
			throws IOException {
		Map<String, Object> params = params();
		String id = CommonTools.generateId(16);
		params.put("id", id);
		params.put("kind", kind);
		params.put("link_target", linkTarget);
		params.put("modify_time", modifyTime == null ? now() : modifyTime);
		params.put("part_table", partTable);
		params.put("writing_at", writingAt);
		params.put("operate", operate);
		params.put("operate_time", now());
		params.put("hostname", CommonTools.getHostname());
		run(executor -> {
			executor.execute("DELETE FROM remote_file WHERE " + SCOPE_NODE + " AND last_operate = 'delete'", params);
			return executor.execute("INSERT INTO remote_file (id, file_parent_path, file_name, file_kind, link_target, "
					+ "modify_time, part_table, writing_at, last_operate, last_operate_time, source_hostname) VALUES "
					+ "(:id, :parent, :name, :kind, :link_target, :modify_time, :part_table, :writing_at, :operate, "
					+ ":operate_time, :hostname)", params);
		});
		return id;
	}

	/**
	 * This folder and its missing ancestors.
	 */
	public boolean mkdirs() throws IOException {
		if (exists(true)) {
			return false;
		}
		RemoteFile parent = getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		insertNode(KIND_DIR, null, -1, null, "mkdirs");
		return true;
	}

	public boolean createLink(String target) throws IOException {
		insertNode(KIND_LINK, target, -1, null, "createLink");
		return true;
	}

	/**
	 * Copies the folder node, the link, or the file with its parts (the parts only unless
	 * copyStructureOnly), making missing ancestors first; a missing disk file is refused before
	 * any node is made. The parts are stored asynchronously by
	 * df.split; the node counts as being written until they are all in.
	 */
	public void copyFrom(boolean copyStructureOnly, DiskFile df) throws IOException {
		if (!df.isLink() && !df.exists()) {
			throw new IOException(String.format("The disk file '%s' does not exist.", df.getPath()));
		}
		RemoteFile parent = getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		if (df.isLink()) {
			createLink(df.readLink());
			return;
		}
		if (df.isDir()) {
			mkdirs();
			return;
		}
		if (modifyTime == null) {
			modifyTime = df.getModifyTimeForClock();
		}
		int partTable = Math.floorMod(path.hashCode(), FILE_PART_DATA_TABLES);
		String id = insertNode(KIND_FILE, null, partTable, copyStructureOnly ? null : now(), "write");
		if (copyStructureOnly) {
			df.removeLogicAccess();
			return;
		}
		String insertPart = String.format("INSERT INTO remote_file_part_%s (file_id, part_index, part_data) "
				+ "VALUES (:file_id, :part_index, :part_data)", partTable);
		df.split(PART_SIZE, new FilePart() {
			final List<Map<String, Object>> parts = new ArrayList<>();

			@Override
			public void process(int index, byte[] part) throws Exception {
				Map<String, Object> record = new HashMap<>();
				record.put("file_id", id);
				record.put("part_index", index);
				record.put("part_data", part);
				parts.add(record);
				if (parts.size() >= BATCH_SIZE) {
					flush();
				}
			}

			@Override
			public void completed(int lastIndex, Timestamp fileModifyTime, long size) throws Exception {
				flush();
				Map<String, Object> params = new HashMap<>();
				params.put("id", id);
				params.put("size", size);
				params.put("modify_time", fileModifyTime);
				run(executor -> executor.execute(
						"UPDATE remote_file SET file_size = :size, modify_time = :modify_time, writing_at = NULL WHERE id = :id",
						params));
			}

			@Override
			public void ended(int lastIndex, long size) {
				df.removeLogicAccess();
			}

			private void flush() throws IOException {
				if (!parts.isEmpty()) {
					run(executor -> executor.executeBatch(insertPart, parts));
					parts.clear();
				}
			}
		});
	}

	/**
	 * Still being written, and started more than LOGIC_TIMEOUT_MS ago.
	 */
	public boolean isTimeout() throws IOException {
		Map<String, Object> node = liveNode();
		Timestamp writingAt = node == null ? null : (Timestamp) node.get("writing_at");
		return writingAt != null && now().getTime() - writingAt.getTime() > BaseFile.LOGIC_TIMEOUT_MS;
	}

	/**
	 * Removes the node at this path whatever its kind, so that a file can be stored there.
	 */
	public boolean forceDeleteFile(boolean realDelete) throws IOException {
		return forceDeleteAll(realDelete);
	}

	/**
	 * Removes the node at this path whatever its kind, so that a link can be made there.
	 */
	public boolean forceDeleteLink(boolean realDelete) throws IOException {
		return forceDeleteAll(realDelete);
	}

	public boolean forceDeleteDir(boolean realDelete) throws IOException {
		return forceDelete(KIND_DIR, realDelete);
	}

	public boolean forceDeleteAll(boolean realDelete) throws IOException {
		return forceDelete(null, realDelete);
	}

	/**
	 * Removes this node when it is of that kind (any kind for null), with the nodes under it,
	 * parts included. With realDelete a delete record of this path stays.
	 */
	private boolean forceDelete(String kind, boolean realDelete) throws IOException {
		Map<String, Object> node = liveNode();
		if (node == null || (kind != null && !kind.equals(node.get("file_kind")))) {
			return false;
		}
		Map<String, Object> params = params();
		run(executor -> {
			for (int i = 0; i < FILE_PART_DATA_TABLES; i++) {
				executor.execute(String.format("DELETE FROM remote_file_part_%s WHERE file_id IN "
						+ "(SELECT id FROM remote_file WHERE %s)", i, SCOPE_TREE), params);
			}
			return executor.execute("DELETE FROM remote_file WHERE " + SCOPE_TREE, params);
		});
		if (realDelete) {
			insertNode((String) node.get("file_kind"), null, -1, null, OPERATE_DELETE);
		}
		return true;
	}

	public boolean isLastOperateRealDelete() throws IOException {
		Map<String, Object> node = node();
		return node != null && OPERATE_DELETE.equals(node.get("last_operate"));
	}

	public Timestamp getLastOperateTime() throws IOException {
		Map<String, Object> node = node();
		return node == null ? null : (Timestamp) node.get("last_operate_time");
	}

	public String getLastSourceHostname() throws IOException {
		Map<String, Object> node = node();
		return node == null ? null : (String) node.get("source_hostname");
	}

	/**
	 * The node with that id was last written from this host.
	 */
	public boolean isSyncedOnHostname(Object id) throws IOException {
		Map<String, Object> params = new HashMap<>();
		params.put("id", id);
		Map<String, Object> node = run(executor -> executor.first("SELECT source_hostname FROM remote_file WHERE id = :id", params));
		return node != null && CommonTools.getHostname().equals(node.get("source_hostname"));
	}

	public Integer getMaxFilePartDataTable() {
		return FILE_PART_DATA_TABLES - 1;
	}

	/**
	 * Streams id, file_parent_path and file_name of each live node at or under this path whose part
	 * table is filePartDataTable (-1: folders and links).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void listAllForScanDelete(Integer filePartDataTable, CacheArray rows) throws IOException {
		Map<String, Object> params = params();
		params.put("part_table", filePartDataTable);
		run(executor -> {
			executor.find("SELECT id, file_parent_path, file_name FROM remote_file WHERE last_operate <> 'delete' "
					+ "AND part_table = :part_table AND " + SCOPE_TREE, params, rows);
			return null;
		});
	}

	public static boolean addQueuePathMapping(String path) {
		return DiskFile.addQueuePathMapping(path);
	}

	public static void removeQueuePathMapping(String path) {
		DiskFile.removeQueuePathMapping(path);
	}
}
