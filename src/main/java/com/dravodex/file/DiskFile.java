/*
 * Wraps one local disk path with file operations and drives a background sync of a local directory
 * tree into RemoteFile storage. Writes open a FileChannel and hold an exclusive lock, either for a
 * single call or from manualOpen through manualWrite to manualClose, and close() always ends by
 * running afterWrite. Modification times are converted between the local time zone and the zone of
 * Clock so they can be compared with remote times. startFullAsync launches two threads: one lists
 * each directory's children into a CacheArray whose filter creates, rewrites or relinks the remote
 * node and recurses into subdirectories, and one walks remote rows and force-deletes those missing
 * locally. They coordinate through modify, access and check marker files, honoured only while
 * younger than a timeout, and through the static QUEUE_PATH_MAPPING, which caps how many paths are
 * being written at once.
 */
package com.dravodex.file;

import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.datasource.Clock;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
		磁盘文件处理类，同时也是本地磁盘文件与远程数据库同步时使用
 */

public class DiskFile extends BaseFile {

	/**
	 * 初始化线程池最大连接数
	 */
	protected static Integer MAX_POOL_SIZE = 100;
	
	/**
		文件同步状态的顺序对列映射表
		
		在这个队列映射表内的文件，不进入同步流程，直到这个转存同步完成或超时
	 */
	private static final Map<String, Long> QUEUE_PATH_MAPPING = new ConcurrentHashMap<>();

	/**
	 * 拆分文件使用的静态全局线程池
	 */
	private static ExecutorService splitPool = null;
	
	/**
	 * Passed to remoteFile.copyFrom in writeToRemote and copied into every DiskFile derived during
	 * a scan through copyAttrs; each scan resets it from RemoteFile.COPY_STRUCTURE_ONLY.
	 */
	protected boolean copyStructureOnly = false;

	/**
	 * Channel and lock live on the instance so they can span manualOpen, manualWrite and
	 * manualClose; close() releases and nulls both, so one instance holds at most one open channel
	 * at a time.
	 */
	private FileChannel channel = null;
	private FileLock lock = null;

	/**
	 * 写入、建目录、建链接后要设置的修改时间毫秒值，0表示不设置
	 * */
	private long modifyTimeMs = 0;

	public DiskFile(String path) {
		super(path);
	}

	/**
	 * 初始化线程池
	 * @param poolSize
	 */
	public static synchronized void initPool(int poolSize) {
		// Only the first pool creation counts: once split or an earlier initPool has built the
		// pool, later calls change neither MAX_POOL_SIZE nor the pool. For example initPool(10)
		// followed by initPool(20) leaves a pool of 10 threads.
		if (splitPool == null) {
			MAX_POOL_SIZE = poolSize;
			LoggerFactory.getLogger(DiskFile.class).mark("MAX_POOL_SIZE={}", MAX_POOL_SIZE);
			splitPool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		}
	}
	
	/**
	 * 初始化默认静态全局线程池
	 */
	private static synchronized void initDefaultPool() {
		// Uses whatever MAX_POOL_SIZE holds when split first runs, 100 unless initPool ran before.
		if (splitPool == null) {
			LoggerFactory.getLogger(DiskFile.class).mark("MAX_POOL_SIZE={}", MAX_POOL_SIZE);
			splitPool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		}
	}

	/**
	 * 拆分文件，拆分成每份 partSize 字节大小，以自定义类来回调
	 * 分块序号从0开始，在静态全局线程池中异步执行
	 * 
	 * @param aPartSize : 单个分块的字节数
	 * @param aImpFilePart : 分块回调
	 * @throws IOException
	 */
	public void split(final int aPartSize, final FilePart aImpFilePart) throws IOException {
		// The link check comes first because exists() follows links, so a link must be rejected
		// before its target is tested.
		if (this.isLink()) {
			throw new IOException(String.format("The disk file '%s' is a link.", this.origin.getAbsolutePath()));
		}

		if (this.isDir()) {
			throw new IOException(String.format("The disk file '%s' is a folder.", this.origin.getAbsolutePath()));
		}

		if (!this.exists()) {
			throw new IOException(String.format("The disk file '%s' does not exist.", this.origin.getAbsolutePath()));
		}
		
		// The shared pool is built lazily on the first split, so every split of every instance
		// competes for the same threads.
		initDefaultPool();
		
		// split returns as soon as the task is queued; read errors never reach the caller, who
		// learns the outcome only through the FilePart callbacks.
		splitPool.execute(new Runnable() {
			@Override
			public void run() {
				SeekableByteChannel ch = null;
				// Starting at -1 makes the first part index 0. For an empty file the first read
				// already returns -1, so completed and ended receive partIndex -1 and fileSize 0.
				int partIndex = -1;
				long fileSize = 0;
				try {
					Path originPath = Paths.get(origin.toURI());
					Thread.currentThread().setName(String.format("DiskFile-split-%s", DiskFile.this.origin.getName()));
					ch = Files.newByteChannel(originPath, StandardOpenOption.READ);
					// One buffer is reused for every part; each part holds what one read produced,
					// at most aPartSize bytes. With full reads, a 10-byte file and aPartSize 4
					// give parts 0, 1 and 2 of 4, 4 and 2 bytes, then completed(2, time, 10).
					ByteBuffer bf = ByteBuffer.allocate(aPartSize);
					while (ch.read(bf) != -1) {
						bf.flip();
						partIndex++;
						List<Byte> parts = new ArrayList<>();
						while (bf.hasRemaining()) {
							parts.add(bf.get());
						}
						final int partsSize = parts.size();
						fileSize += partsSize;
						byte[] part = new byte[partsSize];
						for (int i = 0; i < partsSize; i++) {
							part[i] = parts.get(i);
						}
						// Parts are delivered in file order on the pool thread; the next read
						// starts only after process returns.
						aImpFilePart.process(partIndex, part);
						bf.clear();
					}
					// completed is reached only when the whole file was read, while ended in the
					// finally block runs after success and failure alike, with the index and byte
					// count reached so far.
					aImpFilePart.completed(partIndex, DiskFile.this.getModifyTimeForClock(), fileSize);
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				} finally {
					if (ch != null) {
						try {
							ch.close();
						} catch (IOException e) {
							LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
						}
					}
					aImpFilePart.ended(partIndex, fileSize);
				}
			}

		});

	}

	/////////////////////////////////////////////////// 磁盘文件自身操作 /////////////////////////////////////////////////////////

	/**
	 * 复制该磁盘文件到其它新的磁盘文件位置
	 * @param to : 目标位置
	 * @throws IOException
	 */
	@Override
	public void copyTo(String to) throws IOException {
		// Files.copy without options fails with FileAlreadyExistsException when the destination
		// exists, and for a directory it creates only the empty directory, not its contents.
		Path originPath = Paths.get(origin.toURI());
		Path destPath = Paths.get(to);
		LoggerFactory.getLogger(DiskFile.class).debug("CopyTo: {} -> {}", originPath, destPath);
		Files.copy(originPath, destPath);
	}

	/**
	 * 移动一个该磁盘文件到别的新的磁盘文件位置
	 * @param to : 目标位置
	 * @throws IOException
	 */
	@Override
	public void moveTo(String to) throws IOException {
		Path originPath = Paths.get(origin.toURI());
		Path destPath = Paths.get(to);
		LoggerFactory.getLogger(DiskFile.class).debug("MoveTo: {} -> {}", originPath, destPath);

		// An existing destination is removed first so the move cannot fail on it; Files.delete
		// throws if that destination is a non-empty directory.
		if (Files.exists(destPath)) {
			Files.delete(destPath);
		}
		Files.move(originPath, destPath);
	}

	/**
	 * 复制该磁盘文件到远程文件
	 * @param remoteFile
	 * @return
	 * @throws IOException
	 */
	public RemoteFile writeToRemote(RemoteFile remoteFile) throws IOException {
		// Supplies a callback that does nothing, for callers that do not wait on the directory
		// sync.
		return this.writeToRemote(remoteFile, new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * 复制该磁盘文件到远程文件
	 * 同步时使用
	 * @param remoteFile
	 * @param completedCallback
	 * @return
	 * @throws IOException
	 */
	public RemoteFile writeToRemote(RemoteFile remoteFile, Runnable completedCallback) throws IOException {
		// Refuses to overwrite: callers that replace a remote file must remove it first, as the
		// scan filter does with forceDeleteFile before calling this.
		if (remoteFile.exists(true)) {
			throw new IOException(String.format("The remote file '%s' already exists.", remoteFile.getPath()));
		}

		remoteFile.copyFrom(copyStructureOnly, this);

		// For a directory the copy is followed by a one-time sync (timerMs 0) of its tree, rooted
		// at this path and mapped onto the remote path; the callback is passed to that sync.
		if (this.isDir()) {
			this.startFullAsync(0, this.getPath() + "/", remoteFile.getPath() + "/", completedCallback, null);
		}

		return remoteFile;
	}

	///////////////////////// 同步时使用 /////////////////////
	
	/**
	 * 逻辑修改检测
	 * @return
	 */
	protected boolean isLogicModify() {
		// The modify marker is a separate file at toModifyTmpFilePath. It counts only while its
		// modification time is less than LOGIC_TIMEOUT_MS before now; an older marker is treated
		// as absent but is not deleted here. Any error is logged and reported as false.
		boolean result = false;
		try {
			String tmpPath = this.toModifyTmpFilePath();

			if (tmpPath == null) {
				return false;
			}

			DiskFile df = null;

			Path logicPath = Paths.get(tmpPath);

			if (!Files.exists(logicPath)) {
				return result;
			}

			df = new DiskFile(tmpPath);
			// Gives the marker the same copyStructureOnly and syncRoot as this file.
			df.copyAttrs(df, this.copyStructureOnly, this.syncRoot);

			Timestamp dfModifyTime = df.getModifyTimeForClock();
			
			if (dfModifyTime != null) {
				long diffMs = Calendar.getInstance().getTimeInMillis() - dfModifyTime.getTime();
				result = diffMs < LOGIC_TIMEOUT_MS;
				return result;
			}  else {
				return false;
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}
		return result;
	}
	
	/**
		锁定磁盘文件同步修改操作
		
		@return
	 */
	protected DiskFile logicModify() {
		return this.logicModify(null);
	}
	
	/**
	 * 写入逻辑修改标记
	 * @param msg
	 * @return
	 */
	protected DiskFile logicModify(String msg) {
		try {
			// Returns null, after logging when an exception occurred, if the parent directory is
			// missing, no marker path is available, or the write fails; callers must tolerate a
			// null marker.
			if (!this.getParentFile().exists()) {
				return null;
			}

			String tmpLogicPath = this.toModifyTmpFilePath();

			if (tmpLogicPath == null) {
				return null;
			}

			Path logicPath = Paths.get(tmpLogicPath);

			DiskFile df = new DiskFile(tmpLogicPath);
			df.copyAttrs(df, this.copyStructureOnly, this.syncRoot);

			// The marker content names the writing thread as name-id unless a message is given;
			// only the marker's modification time is read back by isLogicModify.
			if (msg == null) {
				df.write(String.format("%s-%s", Thread.currentThread().getName(),
						Thread.currentThread().getId()), false);
			} else {
				df.write(msg, false);
			}

			// The age checks read the marker's modification time, so it is stamped with the
			// current time after every write.
			Files.setLastModifiedTime(logicPath, FileTime.fromMillis(Calendar.getInstance().getTimeInMillis()));

			return df;
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}

		return null;
	}
	
	/**
	 * 移除逻辑修改
	 */
	protected void removeLogicModify() {
		try {
			String tmpPath = this.toModifyTmpFilePath();

			// Deleting an absent marker is skipped; errors are only logged, so a marker that
			// cannot be removed simply expires.
			if (tmpPath != null) {
				DiskFile df = new DiskFile(tmpPath);
				df.copyAttrs(df, this.copyStructureOnly, this.syncRoot);

				if (df.exists()) {
					df.delete();
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}
	}
	
	/**
	 * 逻辑访问检测
	 * @return
	 */
	protected boolean isLogicAccess() {
		boolean result = false;
		try {
			String tmpPath = this.toAccessTmpFilePath();

			if (tmpPath == null) {
				return false;
			}

			DiskFile df = null;

			Path logicPath = Paths.get(tmpPath);

			if (!Files.exists(logicPath)) {
				return result;
			}

			df = new DiskFile(tmpPath);
			df.copyAttrs(df, this.copyStructureOnly, this.syncRoot);

			Timestamp dfModifyTime = df.getModifyTimeForClock();

			// Access markers that are regular files get twice LOGIC_TIMEOUT_MS. With a 10 s
			// timeout, a marker written 15 s ago still counts only when it is a regular file,
			// whose limit is then 20 s.
			long timeoutMs = LOGIC_TIMEOUT_MS;

			if (df.isFile()) {
				timeoutMs = LOGIC_TIMEOUT_MS * 2;
			}

			if (dfModifyTime != null) {
				long diffMs = Calendar.getInstance().getTimeInMillis() - dfModifyTime.getTime();
				result = diffMs < timeoutMs;
				return result;
			}  else {
				return false;
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}

		return result;
	}
	
	/**
	 * 写入逻辑访问标记
	 * @return
	 */
	protected DiskFile logicAccess() {
		return this.logicAccess(null);
	}
	
	/**
	 * 写入逻辑访问标记
	 * @param msg
	 * @return
	 */
	protected DiskFile logicAccess(String msg) {
		try {
			if (!this.getParentFile().exists()) {
				return null;
			}

			String tmpLogicPath = this.toAccessTmpFilePath();

			if (tmpLogicPath == null) {
				return null;
			}

			Path logicPath = Paths.get(tmpLogicPath);

			// Same steps as logicModify, but on the access marker path from toAccessTmpFilePath.
			DiskFile df = new DiskFile(tmpLogicPath);
			df.copyAttrs(df, this.copyStructureOnly, this.syncRoot);

			if (msg == null) {
				df.write(String.format("%s-%s", Thread.currentThread().getName(),
						Thread.currentThread().getId()), false);
			} else {
				df.write(msg, false);
			}

			Files.setLastModifiedTime(logicPath, FileTime.fromMillis(Calendar.getInstance().getTimeInMillis()));

			return df;
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}

		return null;
	}
	
	/**
	 * 移除逻辑访问
	 */
	protected void removeLogicAccess() {
		try {
			String tmpPath = this.toAccessTmpFilePath();

			// Like removeLogicModify but for the access marker; errors are logged and the marker
			// is left to expire.
			if (tmpPath != null) {
				DiskFile df = new DiskFile(tmpPath);
				df.copyAttrs(df, this.copyStructureOnly, this.syncRoot);

				if (df.exists()) {
					df.delete();
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}
	}

	/**
	 * 逻辑检测
	 * @return
	 */
	protected boolean isLogicCheck() {
		// Same as isLogicModify but on the check marker, with its own limit
		// LOGIC_CHECK_TIMEOUT_MS.
		boolean result = false;
		try {
			String tmpPath = this.toCheckTmpFilePath();

			if (tmpPath == null) {
				return false;
			}

			DiskFile df = null;

			Path logicPath = Paths.get(tmpPath);

			if (!Files.exists(logicPath)) {
				return result;
			}

			df = new DiskFile(tmpPath);
			df.copyAttrs(df, this.copyStructureOnly, this.syncRoot);

			Timestamp dfModifyTime = df.getModifyTimeForClock();

			
			if (dfModifyTime != null) {
				long diffMs = Calendar.getInstance().getTimeInMillis() - dfModifyTime.getTime();
				result = diffMs < LOGIC_CHECK_TIMEOUT_MS;
				return result;
			}  else {
				return false;
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * 写入逻辑检测标记
	 * @return
	 */
	protected DiskFile logicCheck() {
		return this.logicCheck(null);
	}
	
	/**
	 * 写入逻辑检测标记
	 * @param msg
	 * @return
	 */
	public DiskFile logicCheck(String msg) {
		// Same steps as logicModify, on the check marker path from toCheckTmpFilePath.
		try {
			if (!this.getParentFile().exists()) {
				return null;
			}

			String tmpLogicPath = this.toCheckTmpFilePath();

			if (tmpLogicPath == null) {
				return null;
			}

			Path logicPath = Paths.get(tmpLogicPath);

			DiskFile df = new DiskFile(tmpLogicPath);
			df.copyAttrs(df, this.copyStructureOnly, this.syncRoot);

			if (msg == null) {
				df.write(String.format("%s-%s", Thread.currentThread().getName(),
						Thread.currentThread().getId()), false);
			} else {
				df.write(msg, false);
			}

			Files.setLastModifiedTime(logicPath, FileTime.fromMillis(Calendar.getInstance().getTimeInMillis()));

			return df;
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).warn(e.getMessage(), e);
		}

		return null;
	}
	
	/////////////////////////////////////////////////// 基础文件操作 /////////////////////////////////////////////////////////

	// 以下执行之前，子类可覆盖以下方法处理一些额外动作
	@Override
	public boolean beforeDelete(boolean realDeleted) {
		return true;
	}

	/**
	 * afterDelete runs only after something was removed; afterMkdirs runs after every allowed
	 * attempt, even when mkdirs returned false; afterWrite runs from close(), so it also fires on
	 * a failed write, on complete and on manualClose.
	 */
	@Override
	public void afterDelete(boolean realDeleted) {
	}

	@Override
	public boolean beforeMkdirs() {
		return true;
	}

	@Override
	public void afterMkdirs() {
	}

	@Override
	public boolean beforeCreateLink(String target) {
		return true;
	}

	@Override
	public void afterCreateLink(String target) {
	}

	@Override
	public boolean beforeWrite() {
		return true;
	}

	@Override
	public void afterWrite() {
	}

	/**
	 * 删除成功返回true，不允许删除或未删除返回false
	 * @return
	 * @throws IOException
	 */
	@Override
	public boolean delete() throws IOException {
		return this.deleteFrom();
	}

	private boolean deleteFrom() throws IOException {
		// Tries the node as a regular file, then as a directory, then as a link, and deletes
		// through the first kind that matches and exists; true means one branch ran, false means
		// the hook refused or nothing matched.
		boolean allowed = this.beforeDelete(true);
		if (allowed) {
			LoggerFactory.getLogger(DiskFile.class).debug("Delete: {}", this.getPath());
			if (this.isFile()) {
				Path originPath = Paths.get(origin.toURI());
				boolean exists = Files.exists(originPath);
				if (exists) {
					Files.deleteIfExists(Paths.get(origin.toURI()));
					this.afterDelete(true);
					return true;
				}
			}

			if (this.isDir()) {
				Path originPath = Paths.get(origin.toURI());
				boolean exists = Files.exists(originPath);
				if (exists) {
					// Reverse order of the walked paths puts every child before its parent, so
					// directories are empty when their turn comes. Files.walk does not follow
					// links, so links inside are removed, not their targets. The boolean results
					// of File::delete are not checked, so true is returned even if entries remain.
					Files.walk(originPath).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
					this.afterDelete(true);
					return true;
				}
			}

			// The link itself is checked, so a link whose target is gone is deleted too.
			if (this.isLink()) {
				Path originPath = Paths.get(origin.toURI());
				boolean exists = Files.exists(originPath, LinkOption.NOFOLLOW_LINKS);
				if (exists) {
					Files.deleteIfExists(Paths.get(origin.toURI()));
					this.afterDelete(true);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isFile() throws IOException {
		// File.isFile follows links, so without the link test a link to a regular file would count
		// as a file; the same holds for isDirectory.
		return origin.isFile() && !this.isLink();
	}

	@Override
	public boolean isDirectory() throws IOException {
		return origin.isDirectory() && !this.isLink();
	}

	@Override
	public boolean isLink() throws IOException {
		return Files.isSymbolicLink(Paths.get(origin.toURI()));
	}

	@Override
	public boolean exists() throws IOException {
		// File.exists follows links, so a link whose target is gone reports false here.
		return origin.exists();
	}

	@Override
	public boolean mkdirs() throws IOException {
		boolean allowed = this.beforeMkdirs();
		if (allowed) {
			LoggerFactory.getLogger(DiskFile.class).debug("Mkidrs: {}", this.getPath());

			// File.mkdirs returns false when the directory already exists, in which case the
			// requested modification time is not applied.
			boolean b = origin.mkdirs();
			
			if (b && this.modifyTimeMs > 0) {
				this.setModifyTime(new Timestamp(this.modifyTimeMs));
			}
			
			this.afterMkdirs();
			return b;
		}
		return false;
	}

	@Override
	public boolean write(byte[] data, boolean append) throws IOException {
		boolean allowed = this.beforeWrite();
		if (!allowed) {
			return false;
		}

		// Null data counts as empty, so write(null, false) truncates the file to zero bytes.
		if (data == null) {
			data = new byte[] {};
		}
		
		try {
			OpenOption[] options = null;

			if (append) {
				options = new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						StandardOpenOption.APPEND };
			} else {
				options = new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						StandardOpenOption.TRUNCATE_EXISTING };
			}
			
			File parent = origin.getParentFile();
			// The result of mkdirs is not checked here; if the parent still does not exist,
			// FileChannel.open throws.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			
			Path path = Paths.get(this.origin.toURI());
			// CREATE with TRUNCATE_EXISTING replaces the content, CREATE with APPEND adds to it;
			// both create a missing file.
			channel = FileChannel.open(path, options);

			// channel.lock() blocks until this process holds an exclusive lock on the whole file.
			lock = channel.lock();
			if (lock != null) {
				ByteBuffer buf = ByteBuffer.wrap(data);
				channel.write(buf);
				
				// The stored time is applied after the bytes are written, so the write itself does
				// not leave a newer timestamp.
				if (this.modifyTimeMs > 0) {
					this.setModifyTime(new Timestamp(this.modifyTimeMs));
				}
			}

			return true;
		} catch (IOException e) {
			throw e;
		}  finally {
			// Runs on success and on failure: the lock and channel are released and afterWrite is
			// called before the IOException reaches the caller.
			this.close();
		}
	}
	
	/**
	 * 手动开启文件输出流
	 * @param append : 以附加方式打开文件
	 * @return 
	 * @throws IOException
	 * @throws FileAlreadyExistsException
	 */
	public boolean manualOpen(boolean append) throws IOException, FileAlreadyExistsException  {
		// Opens and locks the file and leaves both open; every later manualWrite appends through
		// this channel, and manualClose or complete must be called to release the lock.
		boolean allowed = this.beforeWrite();
		if (!allowed) {
			return false;
		}

		OpenOption[] options = null;
		
		if (append) {
			options = new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.APPEND };
		} else {
			options = new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING };
		}
		 
		Path path = Paths.get(this.origin.toURI());
		File parent = origin.getParentFile();
		
		// Unlike write, a parent directory that cannot be created raises an IOException.
		if (parent != null && !parent.exists()) {
		    if (!parent.mkdirs()) {
				throw new IOException(String.format("Failed to create parent directory: %s", parent));
		    }
		}
		
		// The file is created up front; when another thread creates it between the check and
		// createFile, the FileAlreadyExistsException is rethrown to the caller.
		if (!Files.exists(path)) {
		    try {
		        Files.createFile(path);
		    } catch (FileAlreadyExistsException e) {
		    	throw e;
		    }   
		}
		
		// 始终打开Channel
		channel = FileChannel.open(path, options);
		
		// 锁一下
		lock = channel.lock();
		
		// 这里为什么都是true：因为已经打开文件通道了，所以不管怎么样都是写成功了
		return true;
	}

	/**
	 * 手动输出数据
	 * @param data : 数据
	 * @throws IOException
	 */
	public void manualWrite(byte[] data) throws IOException {
		if (data == null) {
			data = new byte[] {};
		}

		// Writes only while the lock taken by manualOpen is held; before manualOpen or after
		// manualClose the data is dropped without error.
		if (lock != null) {
			ByteBuffer buf = ByteBuffer.wrap(data);
			channel.write(buf);
			// The stored time is re-applied after every chunk, so the file ends with that time no
			// matter how many chunks arrive.
			if (this.modifyTimeMs > 0) {
				this.setModifyTime(new Timestamp(this.modifyTimeMs));
			}
		}
	}

	/**
	 * 手动关闭文件输出流
	 * @throws IOException
	 */
	public void manualClose() throws IOException {
		this.close();
	}
	
	@Override
	public boolean write(byte[] data) throws IOException {
		return this.write(data, false);
	}

	@Override
	public boolean write(String data, boolean append) throws IOException {
		// Encodes with BaseFile's CHARSET; the overloads taking a charset name throw
		// UnsupportedEncodingException, an IOException, for an unknown name.
		return this.write(data.getBytes(CHARSET), append);
	}
	
	public boolean write(String data, String charset, boolean append) throws IOException {
		return this.write(data.getBytes(charset), append);
	}

	@Override
	public boolean write(String data) throws IOException {
		return this.write(data.getBytes(CHARSET));
	}

	public boolean write(String data, String charset) throws IOException {
		return this.write(data.getBytes(charset));
	}

	/**
	 * 建立Symbolic Links，创建失败时返回false
	 * @param target	目标连接文件
	 * @throws IOException 
	 */
	@Override
	public boolean createLink(String target) throws IOException {
		// When the hook refuses, or creation throws, false is returned; creation errors are logged
		// instead of propagated.
		boolean allowed = this.beforeCreateLink(target);

		if (allowed) {
			LoggerFactory.getLogger(DiskFile.class).debug("CreateLink: {}", this.getPath());
			
			try {
				Path link = Paths.get(origin.toURI());
				Path targetPath = Paths.get(target);
				// The target is stored exactly as given, so a relative target is resolved against
				// the link's directory when the link is followed.
				Files.createSymbolicLink(link, targetPath);

				// setModifyTime tests exists() and sets the time through the link, so it stamps
				// the target and does nothing when the target is missing.
				if (this.modifyTimeMs > 0) {
					this.setModifyTime(new Timestamp(this.modifyTimeMs));
				}
				this.afterCreateLink(target);
				return true;
			} catch (IOException e) {
				LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
			}
		}
		return false;
	}

	@Override
	public String readLink() throws IOException {
		Path link = Paths.get(origin.toURI());
		// Returns the stored target text without resolving it, which is the value the sync
		// compares with the remote link.
		return Files.readSymbolicLink(link).toString();
	}

	@Override
	public byte[] readAllBytes() throws IOException {
		return this.readAllBytesFrom();
	}

	private byte[] readAllBytesFrom() throws IOException {
		// Links, directories and missing paths are rejected with an IOException naming the
		// absolute path.
		if (this.isLink()) {
			throw new IOException(String.format("The disk file '%s' is a link.", this.origin.getAbsolutePath()));
		}

		if (this.isDir()) {
			throw new IOException(String.format("The disk file '%s' is a folder.", this.origin.getAbsolutePath()));
		}

		if (!this.exists()) {
			throw new IOException(String.format("The disk file '%s' does not exist.", this.origin.getAbsolutePath()));
		}

		return Files.readAllBytes(Paths.get(this.getPath()));
	}

	@Override
	public String readAllString() throws IOException {
		return this.readAllString(CHARSET);
	}

	public String readAllString(String charset) throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			// Decodes all bytes with the given charset; the result matches new String(bytes,
			// charset).
			byte[] bytes = this.readAllBytes();
			baos = new ByteArrayOutputStream();
			baos.write(bytes);
			baos.flush();
			return baos.toString(charset);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					Logger.systemError(DiskFile.class, e.getMessage(), e);
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public long size() throws IOException {
		// Links, directories and missing paths report 0.
		if (this.isFile()) {
			Path path = Paths.get(this.origin.getAbsolutePath());
			return Files.size(path);
		}

		return 0;
	}
	
	private void close() {
		// The lock is released before the channel closes. Each field is nulled in a finally block,
		// so a second close skips both and only runs afterWrite again; errors are logged, never
		// thrown.
		if (lock != null) {
			try {
				lock.release();
			} catch (IOException e) {
				Logger.systemError(DiskFile.class, e.getMessage(), e);
			}
			try {
				lock.close();
			} catch (IOException e) {
				Logger.systemError(DiskFile.class, e.getMessage(), e);
			} finally {
				lock = null;
			}
		}

		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				Logger.systemError(DiskFile.class, e.getMessage(), e);
			} finally {
				channel = null;
			}
		}
		this.afterWrite();
	}
	
	@Override
	public boolean complete() throws IOException {
		// Always returns true; it is the write-path counterpart of manualClose.
		this.close();
		return true;
	}

	/**
	 * 设置磁盘文件修改时间毫秒值
	 * @param modifyTimeMs
	 * @throws IOException
	 */
	public void setModifyTimeMs(long modifyTimeMs) throws IOException {
		// Only stored; it takes effect on the next mkdirs, write, manualWrite or createLink, and 0
		// or less means those leave the time alone.
		this.modifyTimeMs = modifyTimeMs;
	}
	
	/**
	 * 设置磁盘文件修改时间毫秒值，由时钟时区转换为本地时区
	 * @param modifyTimeMsFromClock
	 * @throws IOException
	 */
	public void setModifyTimeMsFromClock(long  modifyTimeMsFromClock) throws IOException {
		// Converts a time taken in Clock's zone to the local zone; it passes the zone ids as
		// (local, remote), the reverse of getModifyTimeForClock, which converts the other way.
		String remoteTzId = new Clock().getCalendar().getTimeZone().getID();
		String localTzId = Calendar.getInstance().getTimeZone().getID();

		Timestamp fileLocalTimestamp = timeZoneConver(localTzId, remoteTzId, new Timestamp(modifyTimeMsFromClock));

		this.modifyTimeMs = fileLocalTimestamp.getTime();
	}

	/**
	 * 设置文件最后一次的修改时间，文件不存在时不处理
	 * @param modifyTime : 需要设置的时间戳
	 * @throws IOException
	 */
	@Override
	public void setModifyTime(java.sql.Timestamp modifyTime) throws IOException {
		// A missing path is skipped silently; exists() and setLastModifiedTime both follow links,
		// so for a link the target's time is set.
		if (this.exists()) {
			Path originPath = Paths.get(origin.toURI());
			Files.setLastModifiedTime(originPath, FileTime.fromMillis(modifyTime.getTime()));
		}
	}
	
	/**
	 * 设置文件最后一次的修改时间，由时钟时区转换为本地时区
	 * @param modifyTimeFromClock : 需要设置的时间戳
	 * @throws IOException
	 */
	public void setModifyTimeFromClock(Timestamp modifyTimeFromClock) throws IOException {
		String remoteTzId = new Clock().getCalendar().getTimeZone().getID();
		String localTzId = Calendar.getInstance().getTimeZone().getID();

		Timestamp fileLocalTimestamp = timeZoneConver(localTzId, remoteTzId, modifyTimeFromClock);

		this.setModifyTime(fileLocalTimestamp);
	}

	/**
	 * 获取文件最后一次的修改时间，文件不存在时返回null
	 * @return : 返回最后一次的修改时间
	 */
	@Override
	public Timestamp getModifyTime() throws IOException {
		Path originPath = Paths.get(origin.toURI());
		// Files.exists and readAttributes follow links, so a link reports its target's time and a
		// broken link gives null.
		if (Files.exists(originPath)) {
			BasicFileAttributes attr = Files.readAttributes(originPath, BasicFileAttributes.class);
			FileTime fileTime = attr.lastModifiedTime();

			Timestamp fileLocalTimestamp = new Timestamp(fileTime.toMillis());

			return fileLocalTimestamp;
		}
		return null;
	}
	
	/**
	 * 获取文件最后一次的修改时间，由本地时区转换为时钟时区，文件不存在时返回null
	 * @return 返回最后一次的修改时间
	 */
	public Timestamp getModifyTimeForClock() throws IOException {
		Path originPath = Paths.get(origin.toURI());
		// Same reading as getModifyTime, converted from the local zone into Clock's zone; the sync
		// compares this value with remote times and delete times.
		if (Files.exists(originPath)) {
			BasicFileAttributes attr = Files.readAttributes(originPath, BasicFileAttributes.class);
			FileTime fileTime = attr.lastModifiedTime();

			Timestamp fileLocalTimestamp = new Timestamp(fileTime.toMillis());
			
			String remoteTzId = new Clock().getCalendar().getTimeZone().getID();
			String localTzId = Calendar.getInstance().getTimeZone().getID();
			
			Timestamp fileRemoteTimestamp = timeZoneConver(remoteTzId, localTzId, fileLocalTimestamp);
			
			return fileRemoteTimestamp;
		}
		return null;
	}
	
	//////////////////////////////////////////////////////////// 文件离线同步到数据库 /////////////////////////////////////////////////////
	
	/**
	 * <b>开始同步此路径下的文件树到远程数据库存储</b>
	 * 同步和远程删除检查都在新线程中异步运行
	 * 
	 * @param timerMs 		定时调度时间，所有文件扫描结束后按此间隔再次运行，小于等于0时只运行一次
	 * @param replaceTo 		同步到远程的根路径
	 */
	public void startFullAsync(long timerMs, String replaceTo) throws IOException {
		// The root passed on is this path with a trailing slash, so the scanned directory is also
		// the root that paths are mapped from.
		this.startFullAsync(timerMs, this.getPath() + "/", replaceTo, null, null);
	}
	
	/**
	 * <b>开始同步此路径下的文件树到远程数据库存储</b>
	 * 同步和远程删除检查都在新线程中异步运行
	 * 
	 * @param timerMs 		定时调度时间，所有文件扫描结束后按此间隔再次运行，小于等于0时只运行一次
	 * @param replaceTo 		同步到远程的根路径
	 * @param completedCallback       同步结束的回调
	 */
	public void startFullAsync(long timerMs, String replaceTo, Runnable completedCallback) throws IOException {
		this.startFullAsync(timerMs, this.getPath() + "/", replaceTo, completedCallback, null);
	}

	/**
	 * <b>开始同步此路径下的文件树到远程数据库存储</b>
	 * 同步和远程删除检查都在新线程中异步运行
	 * 
	 * @param timerMs 		定时调度时间，所有文件扫描结束后按此间隔再次运行，小于等于0时只运行一次
	 * @param replaceTo 		同步到远程的根路径
	 * @param completedCallback       同步结束的回调
	 * @param checkDeleteCompletedCallback	check delete completed callback
	 */
	public void startFullAsync(long timerMs, String replaceTo, Runnable completedCallback, Runnable checkDeleteCompletedCallback) throws IOException {
		this.startFullAsync(timerMs, this.getPath() + "/", replaceTo, completedCallback, checkDeleteCompletedCallback);
	}

	private void startFullAsync(long timerMs, String replaceRootPath, String replaceTo, Runnable completedCallback,
								Runnable checkDeleteCompletedCallback) throws IOException {
		// When RemoteFile.FIRST_LOADED is false, a RemoteFile for the target is constructed and
		// dropped before the threads start.
		if (!RemoteFile.FIRST_LOADED) {
			new RemoteFile(replaceTo);
		}
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// The scan and the remote-delete check run on separate threads and do not wait
					// for each other; startFullAsync returns at once.
					startFullAsyncThread(timerMs, replaceRootPath, replaceTo, completedCallback);
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}
			}
		};
		
		runOnOwnThread(runnable);
		
		runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// The delete check starts with data table -1, the value it also returns to
					// after passing the largest table.
					startFullSyncForDelete(-1, timerMs, replaceTo, replaceRootPath, checkDeleteCompletedCallback);
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}
			}
		};
		
		runOnOwnThread(runnable);
	}

	/**
	 * Runs the task on a new single-thread pool, shut down once the task is queued, so its thread
	 * ends with the task.
	 */
	private static void runOnOwnThread(Runnable runnable) {
		ExecutorService pool = Executors.newFixedThreadPool(1);
		pool.execute(runnable);
		pool.shutdown();
	}
	
	/**
	 * 同步删除远程数据库中本地已删除的文件或文件夹
	 * 逐条检查远程数据表的记录，本地已不存在且已在本主机同步过的节点从远程强制删除
	 * 根目录不删除，本地有逻辑修改标记时跳过
	 * 
	 * @param filePartDataTable
	 * @param timerMs
	 * @param replaceTo 替换的远程路径
	 * @param replaceRootPath 当前扫描磁盘的根路径
	 * @param completedCallback
	 * @throws IOException 
	 */
	private synchronized void startFullSyncForDelete(Integer filePartDataTable, long timerMs, String replaceTo,
			String replaceRootPath, Runnable completedCallback) throws IOException {
		RemoteFile rootDir = null;
		// A blank target leaves rootDir null, which ends this pass with an IOException.
		if (!CommonTools.isBlank(replaceTo)) {
			rootDir = new RemoteFile(replaceTo);
		}
		
		if (rootDir == null) {
			throw new IOException("The root folder is null.");
		}
		
		final RemoteFile _rootDir = rootDir;
		
		Integer maxDataTable = rootDir.getMaxFilePartDataTable();
		
		Integer _filePartDataTable = filePartDataTable;
		
		// Tables advance by one per pass and wrap back to -1 beyond getMaxFilePartDataTable. With
		// a maximum of 3 the passes use -1, 0, 1, 2, 3 and then -1 again.
		if (filePartDataTable > maxDataTable) {
			_filePartDataTable = -1;
		}
		
		final Integer finalFilePartDataTable = _filePartDataTable;

		CacheArray rows = new CacheArray<>();
		
		// The filter is attached before rows is handed to listAllForScanDelete, so it is in place
		// before the first row is added.
		rows.filter(getScanDeleteFilter(rootDir, finalFilePartDataTable, timerMs, replaceTo,  replaceRootPath, completedCallback));
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					_rootDir.listAllForScanDelete(finalFilePartDataTable, rows);
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}
			}
		};
		
		runOnOwnThread(runnable);
	}
	
	private CacheArrayFilter getScanDeleteFilter(RemoteFile rootDir, Integer filePartDataTable, long timerMs, String replaceTo, String replaceRootPath, Runnable completedCallback) {
		final DiskFile the = this;
		// Each row is a map with id, file_parent_path and file_name; the remote path is rebuilt
		// from the last two and mapped back onto the local tree to decide whether the remote node
		// must go.
		CacheArrayFilter filter = new CacheArrayFilter(CACHE_ARRAY_FILTER_TIMER) {
			@Override
			public void execute(Integer index, Object o) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) o;

					Object id = item.get("id");
					String parent = (String) item.get("file_parent_path");
					String fileName = (String) item.get("file_name");

					String pf = String.format("%s/%s", parent, fileName);
					RemoteFile rf = new RemoteFile(pf);
					
					Thread.currentThread().setName(String.format("DiskFile-startFullSyncForDelete-(DataTable=%s Index=%s)-%s", filePartDataTable, index, fileName));
					
					// 限制最大内存使用量
					if (BaseFile.memoryUsage() < RemoteFile.MAX_MEMORY_USAGE) {
						String toDf = pf;

						if (!CommonTools.isBlank(replaceRootPath) && !CommonTools.isBlank(replaceTo)) {
							// This is the inverse of the local-to-remote mapping in
							// getFullAsyncFilter. With replaceTo "/remote" and replaceRootPath
							// "/data/root", "/remote/a/b.txt" becomes "/data/root/a/b.txt".
							// replaceTo and replaceRootPath are taken literally.
							toDf = pf.replaceFirst(Pattern.quote(replaceTo) + "[/]*", Matcher.quoteReplacement(replaceRootPath + "/"));
						}

						DiskFile df = new DiskFile(toDf);
						df.copyAttrs(df, df.copyStructureOnly, df.syncRoot);
						
						boolean isDebug = BaseFile.isDebug(rf);
						boolean isRoot = rootDir.getPath().equals(rf.getPath());
						boolean isSyncedHost = rf.isSyncedOnHostname(id);
						boolean rfExists = rf.exists();

						// Every condition must hold: the remote root exists, the row is not the
						// root, the row was synced from this host, the remote node exists, the
						// local path is gone, and no live modify marker exists for it.
						boolean allowedForceDelete = rootDir.exists() && !isRoot && isSyncedHost && rfExists && !df.exists() && !df.isLogicModify();

						if (allowedForceDelete) {
							// The modify marker spans the remote delete so the scan's file branch
							// skips the path meanwhile; if forceDeleteAll throws, the marker is
							// left to expire after LOGIC_TIMEOUT_MS.
							df.logicModify();
							
							if (isDebug) {
								LoggerFactory.getLogger(DiskFile.class).mark("ForceRemoteDelete - {}", rf.getPath());
							}

							rf.forceDeleteAll(true);
							
							df.removeLogicModify();
						}
					} else {
						LoggerFactory.getLogger(DiskFile.class).warn("Over max memory usage 'MAX_MEMORY_USAGE={}'.", RemoteFile.MAX_MEMORY_USAGE);
					}
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
				}
			}

			@Override
			public void completed(Integer size) {
				if (isStopSync()) {
					LoggerFactory.getLogger(DiskFile.class).mark("Stoped start full sync for delete.");
				}

				if (timerMs <= 0) {
					LoggerFactory.getLogger(DiskFile.class).mark("Completed start full sync for delete.");
				}
				
				// The callback fires only when this instance is the root of the sync, not for
				// subdirectory instances.
				boolean isRootCompleted = the.getPath().equals(new DiskFile(replaceRootPath).getPath());
				
				if (isRootCompleted && completedCallback != null) {
					completedCallback.run();
				}
				
				if (!isStopSync() && timerMs > 0) {
					boolean allowed = false;
					
					// Waits at least one interval and keeps sleeping until BaseFile.checkUsage
					// allows the root, checking the stop flag before each sleep; an interrupted
					// sleep is logged and the loop goes on.
					do {
						if (isStopSync()) {
							return;
						}
						try {
							Thread.sleep(timerMs);
						} catch (InterruptedException e) {
							LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
						}
						allowed = BaseFile.checkUsage(rootDir);
					} while (!allowed);
					
					try {
						if (!isStopSync()) {
							// Starts the next pass on the following data table, wrapping as
							// described in startFullSyncForDelete.
							startFullSyncForDelete(filePartDataTable + 1, timerMs, replaceTo, replaceRootPath, completedCallback);
						}
					} catch (IOException e) {
						LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
					}
				}
			}
		};
		
		return filter;
	}

	private void startFullAsyncThread(long timerMs, String replaceRootPath, String replaceTo, Runnable completedCallback) {
		// Every scan start clears stopSync.
		stopSync = false;
		
		// Reloads copyStructureOnly from RemoteFile.COPY_STRUCTURE_ONLY so a changed setting
		// applies from the next pass.
		this.setCopyStructureOnly(RemoteFile.COPY_STRUCTURE_ONLY);
		
		Thread.currentThread().setName(String.format("DiskFile-startFullAsyncThread-%s", this.getOrigin().getName()));

		// Both paths go through replacePath before any comparison, so the root test compares
		// normalized forms.
		replaceRootPath = replacePath(replaceRootPath);
		replaceTo = replacePath(replaceTo);

		DiskFile rootDisk = new DiskFile(replaceRootPath);

		boolean rootExists = false;

		try {
			rootExists = rootDisk.exists();
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
		}

		if (!rootExists) {
			Logger.systemError(DiskFile.class, "The root path '{}' does not exist.", rootDisk.getPath());
		}

		boolean isRoot = this.getPath().equals(rootDisk.getPath());

		LoggerFactory.getLogger(DiskFile.class).debug("IsRoot: {} - {}", isRoot, this.getPath());
		LoggerFactory.getLogger(DiskFile.class).debug("CacheArrayUsage: {}", CacheArray.getUsage());
		
		// The root is always scanned; a subdirectory is scanned only when no live access marker
		// exists, and it then sets one so another scanner skips it until the filter's completed
		// removes it or it expires.
		if (rootExists && (isRoot || !this.isLogicAccess())) {
			if (!isRoot) {
				this.logicAccess();
			}

			DirectoryStream<Path> stream = null;

			try {
				// syncRoot is fixed once from the root path as parent plus name; a root without a
				// parent is refused.
				if (syncRoot == null) {
					File replaceRootFile = new File(replaceRootPath);
					
					if (replaceRootFile.getParent() == null) {
						throw new IOException("Cannot sync the root path.");
					}
					
					String replaceRootParent = replacePath(replaceRootFile.getParent());
					syncRoot = new File(String.format("%s/%s", replaceRootParent, replaceRootFile.getName()));
				}
				
				// The remote root is created when missing, stamped with the local root's time in
				// Clock's zone.
				if (!CommonTools.isBlank(replaceTo)) {
					RemoteFile rootDir = new RemoteFile(replaceTo);

					if (!rootDir.exists()) {
						rootDir.setModifyTime(getModifyTimeForClock());
						rootDir.mkdirs();
					}
				}

				Path originPath = Paths.get(this.origin.toURI());

				CacheArray rows = new CacheArray<>();
				
				CacheArrayFilter filter = getFullAsyncFilter(this, timerMs, replaceRootPath, replaceTo, completedCallback);
				
				rows.filter(filter);

				// Only direct children are listed; deeper levels come from the recursive
				// startFullAsyncThread calls made by the filter's directory branch.
				stream = Files.newDirectoryStream(originPath);
				
				for (Path p : stream) {
					if (p != null) {
						File f = p.toFile();
						
						boolean isFile = f.isFile();
						
						// 超时残留的.writing.tmp~临时文件直接删除
						if (isFile) {
							boolean isWritingDf = f.getName().matches("^.*\\.writing.tmp~$");
							
							if (isWritingDf) {
								BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
							    FileTime creationTime = attributes.creationTime();
							    
							    // A leftover .writing.tmp~ file is removed once older than
							    // BATCH_SIZE times LOGIC_TIMEOUT_MS from creation; with 10 and 30
							    // s that is 300 s. Its path still goes through the checks below.
							    boolean timeouted = Calendar.getInstance().getTimeInMillis() - creationTime.toMillis() > (RemoteFile.BATCH_SIZE) * LOGIC_TIMEOUT_MS;
							    
							    if (timeouted) {
									try {
										boolean exists = Files.exists(p);
										if (exists) {
											Files.deleteIfExists(p);
										}
									} catch (Exception e){
										LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
									}
							    }
							}
						}
						
						// Applies the hidden, link, size, allowed and ignored settings; an error
						// in the check excludes the path.
						boolean allowedPath = this.checkSyncPathAvailable(p.toString());
						
						if (!allowedPath) {
							LoggerFactory.getLogger(DiskFile.class).debug("Ignored: {}", p.toString());
						}
						
						if (allowedPath) {
							rows.add(p);
						}
					}
				}
				
				rows.add(null);
			} catch (Exception e) {
				LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);

				//  清空访问状态
				removeLogicAccess();

				// A directory that vanished ends this scan; other errors are retried after timerMs
				// on the same thread, only when timerMs is positive and no stop was requested.
				if (!(e instanceof NoSuchFileException)) {
					if (!isStopSync() && timerMs > 0) {
						try {
							Thread.sleep(timerMs);
						} catch (InterruptedException ee) {
							LoggerFactory.getLogger(DiskFile.class).error(ee.getMessage(), ee);
						}
						if (!isStopSync()) {
							this.startFullAsyncThread(timerMs, replaceRootPath, replaceTo, completedCallback);
						}
					}
				}
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
					}
				}
			}
		}
	}
	
	private CacheArrayFilter getFullAsyncFilter(DiskFile the, long timerMs, String replaceRootPath, String replaceTo, Runnable completedCallback) {
		return new CacheArrayFilter(CACHE_ARRAY_FILTER_TIMER) {
			// Holds the last RemoteFile built by execute; completed uses it only to decide whether
			// to log debug marks.
			RemoteFile rf = null;

			@Override
			public void completed(Integer size) {
				boolean isRootCompleted = the.getPath().equals(new DiskFile(replaceRootPath).getPath());
				
				// 非根目录完成时移除访问标识
				if (!isRootCompleted) {
					// Removes the access marker set when this subdirectory's scan began.
					the.removeLogicAccess();
				}
				
				if (isRootCompleted) {
					try {
						if (rf != null && isStopSync() && BaseFile.isDebug(rf)) {
							LoggerFactory.getLogger(DiskFile.class).mark("StopedRootScan - {}", the.getPath());
						}
						
						// For the root, the next full scan is started after sleeping timerMs, and
						// completedCallback runs only after that call returns; with timerMs of 0
						// or less the callback runs at once.
						if (!isStopSync() && timerMs > 0) {
							   Thread.sleep(timerMs);
							   if (!isStopSync()) {
								   if (rf != null && BaseFile.isDebug(rf)) {
									   LoggerFactory.getLogger(DiskFile.class).mark("RootScaning - {}", the.getPath());
								   }
								    the.startFullAsyncThread(timerMs, replaceRootPath, replaceTo, completedCallback);
							   }
							} 
						
						if (completedCallback != null) {
							completedCallback.run();
						}
					} catch (Exception e) {
						LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
					}
				}
			}

			@Override
			public void execute(Integer index, Object o) {
				DiskFile df = null;

				try {
					Path p = (Path) o;
					// Paths are normalized with replacePath before mapping so they match the
					// normalized root.
					String pf = BaseFile.replacePath(p.toFile().getAbsolutePath());

					Thread.currentThread().setName(String.format("DiskFile-getFullAsyncFilter-%s", p.toFile().getParentFile().getName()));

					String toRf = pf;

					if (!CommonTools.isBlank(replaceRootPath) && !CommonTools.isBlank(replaceTo)) {
						// Maps a local path onto the remote tree. replaceRootPath and replaceTo are
						// taken literally, and "[/]*" swallows the slashes after the root so exactly
						// one slash joins the parts. With root "/data/root" and target "/remote",
						// "/data/root/a/b.txt" becomes "/remote/a/b.txt".
						toRf = pf.replaceFirst(Pattern.quote(replaceRootPath) + "[/]*", Matcher.quoteReplacement(replaceTo + "/"));
					}

					df = new DiskFile(pf);
					df.copyAttrs(df, the.copyStructureOnly, the.syncRoot);
					rf = new RemoteFile(toRf);


					boolean isRoot = the.getPath().equals(new DiskFile(replaceRootPath).getPath());

					boolean allowedConn = BaseFile.checkUsage(rf);

					String name = p.toFile().getName();

					boolean isDebug = BaseFile.isDebug(rf);

					// 超时强制删除文件
					boolean timeouted = rf.isTimeout();
					if (timeouted && RemoteFile.addQueuePathMapping(rf.getPath()) && allowedConn) {
						if (isDebug) {
							LoggerFactory.getLogger(DiskFile.class).mark("ForceDelete(Timeouted) - {}", rf.getPath());
						}
						rf.forceDeleteFile(false);
						RemoteFile.removeQueuePathMapping(rf.getPath());
					}


					Timestamp modifyTime = df.getModifyTimeForClock();

					// A null time means the local entry vanished after listing; such entries are
					// skipped.
					boolean allowedModifyTime = modifyTime != null;

					// Nothing is synced while the queue is full, a stop was requested, or
					// BaseFile.checkUsage refuses.
					boolean allowed = checkQueuePathMapping() && !isStopSync() && allowedModifyTime && allowedConn;
					
					if (isDebug) {
						debugLog("CheckUsage", rf, this);
					}
					
					// 非根目录时，正在被检测中则跳过
					if (!isRoot && allowed) {
						// The check marker set below is left in place, so later passes skip this
						// entry while it is younger than LOGIC_CHECK_TIMEOUT_MS.
						allowed = !df.isLogicCheck();
					}

					if (allowed) {
						if (!isRoot) {
							// 记录检测标记
							df.logicCheck();
						}

						// 设置远程修改时间
						rf.setModifyTime(modifyTime);

						long dfModifyTimeMs = modifyTime.getTime();

						boolean blocked = false;

						// 如果远程最后一次操作是实删除，这里会检测删除时间
						boolean isRealDelete = rf.isLastOperateRealDelete();

						// After a remote real delete: a delete from this host blocks syncing for
						// LOGIC_TIMEOUT_MS after it, by Clock time; a delete from another host
						// blocks local copies older than it. For example, deleted elsewhere at
						// 10:00, a local 09:59 file stays unsynced and a 10:01 file is synced.
						if (isRealDelete) {
							String clientHostname = CommonTools.getHostname();
							String delHostname = rf.getLastSourceHostname();

							boolean isOwnerDel = clientHostname.equals(delHostname);

							if (isOwnerDel) {
								// 本机删除后的等待时间内不同步
								Timestamp deletedTime = rf.getLastOperateTime();

								if (deletedTime != null) {
									boolean waiting = new Clock().getTime() - deletedTime.getTime() <= LOGIC_TIMEOUT_MS;
									if (waiting) {
										blocked = true;
									}
								}
							} else {
								// 本地文件修改时间早于远程实删除时间时不同步
								Timestamp deletedTime = rf.getLastOperateTime();

								if (deletedTime != null) {
									boolean olded = modifyTime.getTime() < deletedTime.getTime();
									if (olded) {
										blocked = true;
									}
								}
							}
						}

						// A child waits until its remote parent exists, which the parent
						// directory's pass creates first.
						boolean haveParent = rf.getParentFile().exists();

						if (!blocked && haveParent) {
							// 软链接
							if (df.isLink()) {
								// 记录访问标记
								df.logicAccess();

								// The access marker set just above is removed at the end of this
								// branch, after any recreation.
								if (rf.exists()) {
									if (rf.isLink()) {
										long rfModifyTimeMs = rf.getModifyTime().getTime();

										// 判断软链接是否被修改过：时间和软链接指向路径
										boolean changedTime = dfModifyTimeMs > rfModifyTimeMs;
										boolean changedValue = !rf.readLink().equals(df.readLink());
										// Both conditions are required: a link with a new target
										// but a time not newer than the remote one is left
										// unchanged.
										boolean changed = changedTime && changedValue;

										// 删除原链接，重新创建远程软链接
										if (changed) {
											RemoteFile prf = rf.getParentFile();

											if (prf != null && prf.exists()) {
												if (isDebug) {
													LoggerFactory.getLogger(DiskFile.class).mark("CreateLink - {}", rf.getPath());
												}

												// 此处要强制删除存在的软链接
												rf.forceDeleteLink(false);
												rf.createLink(df.readLink());
											}
										}
									} else {
										RemoteFile prf = rf.getParentFile();

										if (prf != null && prf.exists()) {
											if (isDebug) {
												LoggerFactory.getLogger(DiskFile.class).mark("CreateLink - {}", rf.getPath());
											}

											// 远程节点不是软链接，先强制删除再创建
											rf.forceDeleteLink(false);
											rf.createLink(df.readLink());
										}
									}
								} else {
									RemoteFile prf = rf.getParentFile();

									if (prf != null && prf.exists()) {
										if (isDebug) {
											LoggerFactory.getLogger(DiskFile.class).mark("CreateLink - {}", rf.getPath());
										}

										rf.createLink(df.readLink());
									}
								}

								df.removeLogicAccess();
							} else if (df.isFile()) {
								// 存在逻辑修改或访问标记时跳过不同步
								if (!df.isLogicModify() && !df.isLogicAccess()) {

									if (rf.exists()) {
										if (rf.isFile()) {
											long rfModifyTimeMs = rf.getModifyTime().getTime();

											// 本地文件比远程新时重新同步
											if (dfModifyTimeMs > rfModifyTimeMs) {
												RemoteFile prf = rf.getParentFile();

												// addQueuePathMapping refuses duplicates and a full
												// queue; its entry and the access marker are not
												// removed in this branch, so they expire after
												// LOGIC_TIMEOUT_MS and twice that respectively.
												if (prf != null && prf.exists() && addQueuePathMapping(df.getPath())) {
													if (isDebug) {
														LoggerFactory.getLogger(DiskFile.class).mark("RemoteQueuing - {}", df.getPath());
													}

													df.logicAccess();

													// 先删除后写入
													rf.forceDeleteFile(false);
													df.writeToRemote(rf);
												}
											}
										} else {
											// 远程节点与本地类型不一样，如：本地是文件，远程却是文件夹，先删除
											rf.forceDeleteFile(false);
										}
									} else {
										RemoteFile prf = rf.getParentFile();

										if (prf != null && prf.exists() && addQueuePathMapping(df.getPath())) {
											if (isDebug) {
												LoggerFactory.getLogger(DiskFile.class).mark("RemoteQueuing - {}", df.getPath());
											}

											df.logicAccess();

											// 文件不存在，直接创建即可
											df.writeToRemote(rf);
										}
									}
								}
							} else if (df.isDir()) {
								// A live access marker means another scan of this directory is
								// still running, so it is not scanned again.
								boolean isCompleted = !df.isLogicAccess();
								
								if (isStopSync() && isDebug) {
									LoggerFactory.getLogger(DiskFile.class).mark("Stopping queue");
								}

								if (!isStopSync() && isCompleted) {
									if (isDebug) {
										LoggerFactory.getLogger(DiskFile.class).debug("Scaning - {}", df.getPath());
									}

									// 线程池已满时不往下扫描子目录，防止扫描卡住
									int usingPoolSize = CacheArray.getUsingPoolSize();
									// Recursion is held back while CacheArray's pool is at
									// capacity, except from the root, whose subdirectories are
									// always scanned.
									boolean allowedPoolSize = usingPoolSize < CacheArray.getMaxPoolSize();
									
									if (rf.exists()) {
										if (rf.isDir()) {
											allowedConn = allowedPoolSize && BaseFile.checkUsage(rf);
											if (isRoot || allowedConn) {
												df.startFullAsyncThread(timerMs, replaceRootPath, replaceTo, completedCallback);
											}
										} else {
											if (rf.isDir()) {
												rf.forceDeleteDir(false);
											} 
											
											if (rf.isFile()) {
												rf.forceDeleteFile(false);
											}
											
											if (rf.isLink()) {
												rf.forceDeleteLink(false);
											}
											
											RemoteFile prf = rf.getParentFile();
											
											if (isRoot || prf != null && prf.exists()) { 
												if (isDebug) {
													LoggerFactory.getLogger(DiskFile.class).mark("ReCreateRemoteDir - {}", rf.getPath());
												}

												rf.mkdirs();

												allowedConn = allowedPoolSize && BaseFile.checkUsage(rf);

												if (isRoot || allowedConn) {
													df.startFullAsyncThread(timerMs, replaceRootPath, replaceTo, completedCallback);
												}
											}
										}
									} else {
										RemoteFile prf = rf.getParentFile();

										if (isRoot || prf != null && prf.exists()) { 

											if (isDebug) {
												LoggerFactory.getLogger(DiskFile.class).mark("CreateRemoteDir - {}", rf.getPath());
											}

											rf.mkdirs();

											allowedConn = allowedPoolSize && BaseFile.checkUsage(rf);

											if (isRoot || allowedConn) {
												df.startFullAsyncThread(timerMs, replaceRootPath, replaceTo, completedCallback);
											}
										}
									}

									// When the pool was full no scan started for df, so its access
									// marker is cleared to let a later pass pick it up.
									if (!isRoot && !allowedPoolSize) {
										df.removeLogicAccess();
									}
								}
							}
						}
					}
				} catch (Exception e) {
					LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);

					//  清空访问状态
					if (df != null) {
						// Clears the entry's access marker so an error does not block it until the
						// marker times out.
						df.removeLogicAccess();
					}
				}
			}
		};
	}
	
	/////////////////////////////////////////////////////////////// 公共方法 ///////////////////////////////////////////////////////////////
	
	public void setCopyStructureOnly(boolean copyStructureOnly) {
		this.copyStructureOnly = copyStructureOnly;
	}

	public boolean isCopyStructureOnly() {
		return copyStructureOnly;
	}
	
	/**
	  * 判断是否是VI或者VIM编辑器产生的文件
	  * @param fileName
	 * @return
	 */
	private boolean isViEditSwp(String fileName) {
		// Matches names with a dot that end in a tilde, such as a.txt~, or that end in .swp or
		// .swx after another dot, such as .a.txt.swp.
		return fileName.matches("^.*\\..*~$") || fileName.matches("^.*\\..*\\.sw[xp]$");
	}

	protected DiskFile copyAttrs(DiskFile source, boolean _copyStructureOnly, File _syncRoot) {
		// The settings are written into source and source is returned; callers pass the new
		// instance as source, which copies their own settings into it.
		source.setCopyStructureOnly(_copyStructureOnly);
		source.syncRoot = _syncRoot;
		return source;
	}

	/**
	 * 返回当前文件节点的父节点
	 * @return : 父节点
	 */
	public File getParentFile() {
		return new File(this.getParent());
	}

	protected boolean checkSyncPathAvailable(String path) {
		try {
			// Reads the filters from RemoteFile and BaseFile; an exception is logged and excludes
			// the path.
			return checkSyncPathAvailable(path, RemoteFile.SHOW_HIDDEN, RemoteFile.SHOW_LINK, RemoteFile.MAX_FILE_SZIE.longValue(), SYNC_PATH_ALLOWED, SYNC_PATH_IGNORED);
		} catch (Exception e) {
			LoggerFactory.getLogger(DiskFile.class).error(e.getMessage(), e);
		}

		return false;
	}

	/**
	 * 添加同步重复队列映射表（线程安全）
	 * @param path : 路径
	 * @return : 返回是否添加：存在则不加入，以防止重复
	 */
	protected static synchronized boolean addQueuePathMapping(String path) {
		Long addTimeMs = null;

		// Prunes expired entries first; a full queue refuses every path.
		boolean allowed = checkQueuePathMapping();

		if (!allowed) {
			return false;
		}

		addTimeMs = QUEUE_PATH_MAPPING.get(path);

		// Only an absent path is added, stamped with the current time; a path already queued
		// returns false until it expires. Adding a then a again gives true, then false.
		if (addTimeMs == null) {
			QUEUE_PATH_MAPPING.put(path, System.currentTimeMillis());
			return true;
		}

		return false;
	}

	/**
	 * 移除超时的节点后，检测同步重复队列映射表是否允许加入新的节点（线程安全）
	 * @return : 队列大小达到MAX_QUEUE_SIZE时返回false
	 */
	public static synchronized boolean checkQueuePathMapping() {
		Long addTimeMs = null;
		
		// Keys are copied into a list so entries can be removed while iterating.
		Map<String, Long> copyQueueMap = getQueuePathMapping();
		
		List<String> keyList = new ArrayList<>(copyQueueMap.keySet());
		
		for (String key: keyList) {
			addTimeMs = copyQueueMap.get(key);
			
			if (addTimeMs != null) {
				// Entries at least LOGIC_TIMEOUT_MS old are dropped, so a path whose upload never
				// removes its entry becomes eligible again.
				boolean timeout = System.currentTimeMillis() - addTimeMs >= LOGIC_TIMEOUT_MS;

				if (timeout) {
					QUEUE_PATH_MAPPING.remove(key);
				}
			}
		}
		
		// With MAX_QUEUE_SIZE paths queued after pruning, no new upload starts.
		if (QUEUE_PATH_MAPPING.keySet().size() >= RemoteFile.MAX_QUEUE_SIZE) {
			return false;
		}

		return true;
	}

	/**
	 * 删除同步重复队列映射表中的对应key（线程安全）
	 * @param path : 路径
	 */
	protected static synchronized void removeQueuePathMapping(String path) {
		QUEUE_PATH_MAPPING.remove(path);
	}

	/**
	 * 获取同步重复队列映射表（线程安全）
	 * @return : 返回对应映射表
	 */
	public static synchronized Map<String, Long> getQueuePathMapping() {
		// Collections.synchronizedMap returns a view backed by the live map, not a copy, so
		// changes through it reach QUEUE_PATH_MAPPING.
		return Collections.synchronizedMap(QUEUE_PATH_MAPPING);
	}
	
	private static void debugLog(String point, RemoteFile rf, CacheArrayFilter filter) {
		// Passes DiskFile.class as the logging class to BaseFile's debugLog.
		debugLog(DiskFile.class, point, rf, filter);
	}
	
}
