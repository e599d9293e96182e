package com.dravodex.file;

import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.log.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A file node by path, with the rules and marks that the sync to the database store shares.
 */
public abstract class BaseFile {

	public static final String CHARSET = "UTF-8";

	/**
	 * How long a modify or access mark, a queued path, or a write in progress holds its node.
	 */
	public static final long LOGIC_TIMEOUT_MS = 60000L;

	/**
	 * How long a check mark holds its node against another scan.
	 */
	public static final long LOGIC_CHECK_TIMEOUT_MS = 10000L;

	/**
	 * Milliseconds between the items of the sync filters.
	 */
	public static final Long CACHE_ARRAY_FILTER_TIMER = 10L;

	/**
	 * Path regexes from RemoteFile.properties: when any are allowed, a path must match one; a path
	 * matching an ignored one is never synced.
	 */
	public static final List<String> SYNC_PATH_ALLOWED = new ArrayList<>();
	public static final List<String> SYNC_PATH_IGNORED = new ArrayList<>();

	protected static boolean stopSync = false;

	protected File origin;

	/**
	 * The root of the tree being synced; marks live beside it, in ".<name>.sync".
	 */
	protected File syncRoot = null;

	public BaseFile(String path) {
		this.origin = new File(path);
	}

	public static boolean isStopSync() {
		return stopSync;
	}

	/**
	 * Asks every running sync to stop after the node at hand.
	 */
	public static void stopSync() {
		stopSync = true;
	}

	public String getPath() {
		return replacePath(origin.toPath().toAbsolutePath().normalize().toString());
	}

	public String getParent() {
		return replacePath(origin.toPath().toAbsolutePath().normalize().getParent().toString());
	}

	public File getOrigin() {
		return origin;
	}

	public boolean isDir() throws IOException {
		return isDirectory();
	}

	/**
	 * Slashes only, no repeated slash, and no trailing slash except for "/" itself.
	 */
	public static String replacePath(String path) {
		String p = path.replace('\\', '/').replaceAll("/{2,}", "/");
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	/**
	 * ts moved by the offset of toTzId less the offset of fromTzId at that instant.
	 */
	public static Timestamp timeZoneConver(String toTzId, String fromTzId, Timestamp ts) {
		long ms = ts.getTime();
		long gap = TimeZone.getTimeZone(toTzId).getOffset(ms) - TimeZone.getTimeZone(fromTzId).getOffset(ms);
		return new Timestamp(ms + gap);
	}

	protected String toModifyTmpFilePath() {
		return toTmpFilePath("modify");
	}

	protected String toAccessTmpFilePath() {
		return toTmpFilePath("access");
	}

	protected String toCheckTmpFilePath() {
		return toTmpFilePath("check");
	}

	/**
	 * "/data/root/a.txt" under the sync root "/data/root" is marked at
	 * "/data/.root.sync/a.txt.modify", out of the synced tree.
	 */
	private String toTmpFilePath(String kind) {
		if (syncRoot == null) {
			return null;
		}
		String root = replacePath(syncRoot.getAbsolutePath());
		String path = getPath();
		String relative = path.substring(Math.min(root.length(), path.length()));
		return String.format("%s/.%s.sync%s.%s", replacePath(syncRoot.getAbsoluteFile().getParent()),
				syncRoot.getName(), relative, kind);
	}

	protected boolean checkSyncPathAvailable(String path, boolean showHidden, boolean showLink, long maxFileSize,
			List<String> allowed, List<String> ignored) throws IOException {
		Path p = Paths.get(path);
		String name = p.getFileName() == null ? "" : p.getFileName().toString();
		if (!showHidden && name.startsWith(".")) {
			return false;
		}
		boolean isLink = Files.isSymbolicLink(p);
		if (!showLink && isLink) {
			return false;
		}
		if (!isLink && Files.isRegularFile(p) && Files.size(p) > maxFileSize) {
			return false;
		}
		String normalized = replacePath(path);
		if (allowed != null && !allowed.isEmpty() && allowed.stream().noneMatch(normalized::matches)) {
			return false;
		}
		return ignored == null || ignored.stream().noneMatch(normalized::matches);
	}

	/**
	 * Used heap over the largest heap.
	 */
	public static double memoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		return (runtime.totalMemory() - runtime.freeMemory()) / (double) runtime.maxMemory();
	}

	public static boolean isDebug(RemoteFile rf) {
		return RemoteFile.DEBUG;
	}

	/**
	 * True while the store's data source and the heap both have room.
	 */
	public static boolean checkUsage(RemoteFile rf) {
		return RemoteFile.dataSource.getUsage() < 1d && memoryUsage() < RemoteFile.MAX_MEMORY_USAGE;
	}

	protected static void debugLog(Class<?> clazz, String point, RemoteFile rf, CacheArrayFilter filter) {
		LoggerFactory.getLogger(clazz).mark("{} - {} DataSourceUsage={} MemoryUsage={} CacheArrayUsage={}", point,
				rf.getPath(), RemoteFile.dataSource.getUsage(), memoryUsage(), CacheArray.getUsage());
	}

	public abstract void copyTo(String to) throws IOException;

	public abstract void moveTo(String to) throws IOException;

	public abstract boolean beforeDelete(boolean realDeleted);

	public abstract void afterDelete(boolean realDeleted);

	public abstract boolean beforeMkdirs();

	public abstract void afterMkdirs();

	public abstract boolean beforeCreateLink(String target);

	public abstract void afterCreateLink(String target);

	public abstract boolean beforeWrite();

	public abstract void afterWrite();

	public abstract boolean delete() throws IOException;

	public abstract boolean isFile() throws IOException;

	public abstract boolean isDirectory() throws IOException;

	public abstract boolean isLink() throws IOException;

	public abstract boolean exists() throws IOException;

	public abstract boolean mkdirs() throws IOException;

	public abstract boolean write(byte[] data, boolean append) throws IOException;

	public abstract boolean write(byte[] data) throws IOException;

	public abstract boolean write(String data, boolean append) throws IOException;

	public abstract boolean write(String data) throws IOException;

	public abstract boolean createLink(String target) throws IOException;

	public abstract String readLink() throws IOException;

	public abstract byte[] readAllBytes() throws IOException;

	public abstract String readAllString() throws IOException;

	public abstract long size() throws IOException;

	public abstract boolean complete() throws IOException;

	public abstract void setModifyTime(Timestamp modifyTime) throws IOException;

	public abstract Timestamp getModifyTime() throws IOException;
}
