/*
 * Disk-backed AbsCacheApi. Each value is serialized through DataObject into a file named by a
 * generated id inside a directory made per instance under the system temp dir. Two concurrent maps
 * tie each name to its file and, unless stored, to an expiry time. set writes the file and, for
 * non-stored caches, starts one sweeper thread that removes expired entries every TIMER ms; get
 * checks included first, then reads the file. All entry methods lock the instance, so the
 * sweeper's removes wait for other callers.
 */
package com.dravodex.cache;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiskCache extends AbsCacheApi {
	private static final Logger log = LoggerFactory.getLogger(DiskCache.class);
	/**
	 * Process id, put into the directory name.
	 */
	private final long PID = ProcessHandle.current().pid();

	/**
	 * Maps of this instance, whose file names resolve against its own directory.
	 */
	private final Map<String, String> CACHE_FILE = new ConcurrentHashMap<>();
	/**
	 * Expiry instant per name; it stays empty when stored is true.
	 */
	private final Map<String, Date> CACHE_LIFE = new ConcurrentHashMap<>();

	private File cacheTmpdir = null;

	/**
	 * Keeps the sweeper to one per instance; shutdown clears it.
	 */
	private boolean isStartRemoveExpiredThread = false;
	private ExecutorService executor = null;

	public DiskCache() {
		this.stored = false;
		String tmpdir = System.getProperty("java.io.tmpdir");
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String time = df.format(new Date());
		// The name joins the pid, a yyyyMMddHHmmssSSS timestamp and generateId(4); any directory
		// already at that path is deleted and recreated, and failures are only logged.
		String cacheTmp = String.format("%s/DiskCache/%s_%s_%s", tmpdir, PID, time,
				CommonTools.generateId(4));

		this.cacheTmpdir = new File(cacheTmp);
		try {
			FileTools.deleteDirectory(cacheTmpdir);
			cacheTmpdir.mkdirs();
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Same setup as the no-argument constructor, with the given stored flag.
	 */
	public DiskCache(Boolean stored) {
		this.stored = stored;
		String tmpdir = System.getProperty("java.io.tmpdir");
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String time = df.format(new Date());
		String cacheTmp = String.format("%s/DiskCache/%s_%s_%s", tmpdir, PID, time,
				CommonTools.generateId(4));

		this.cacheTmpdir = new File(cacheTmp);
		try {
			FileTools.deleteDirectory(cacheTmpdir);
			cacheTmpdir.mkdirs();
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void shutdown() {
		removeAll();
		if (executor != null) {
			// Interrupts the sweeper; a later non-stored set starts a new one.
			executor.shutdownNow();
			isStartRemoveExpiredThread = false;
		}
	}

	/**
	 * Runs on a one-thread pool; callers already hold the instance lock.
	 */
	private synchronized void startRemoveExpiredThread() {
		isStartRemoveExpiredThread = true;

		executor = Executors.newFixedThreadPool(1);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("DefaultCache");
				while (!Thread.currentThread().isInterrupted()) {
					// Iterating a ConcurrentHashMap key set while removing does not throw
					// ConcurrentModificationException.
					Set<String> names = CACHE_FILE.keySet();
					for (String name : names) {
						Date current = new Date();
						Date life = CACHE_LIFE.get(name);
						// Names with no expiry time, as in a stored cache, are never swept.
						if (life != null && current.getTime() > life.getTime()) {
							remove(name);
							log.debug("Removed(Expired) -> {}", name);
						}
					}
					try {
						Thread.sleep(AbsCacheApi.TIMER);
					} catch (InterruptedException e) {
						log.warn(e);
						// Sets the interrupt flag again, so shutdown ends this loop.
						Thread.currentThread().interrupt();
					}
				}
			}
		});
	}

	/**
	 * Stored caches check presence only; otherwise a name counts until its expiry passes,
	 * strictly: with a 10 s life it is included at 10000 ms and not at 10001 ms.
	 */
	@Override
	synchronized boolean included(String name) {
		if (stored) {
			return CACHE_FILE.containsKey(name);
		} else {
			if (CACHE_LIFE.containsKey(name)) {
				Date current = new Date();
				Date life = CACHE_LIFE.get(name);
				if (life != null) {
					if (current.getTime() > life.getTime()) {
						return false;
					} else {
						return true;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	@Override
	synchronized List<String> getNames() {
		Set<String> names = CACHE_FILE.keySet();
		if (names != null) {
			return new ArrayList<>(names);
		} else {
			return null;
		}
	}

	/**
	 * Removing through the live key set during iteration is allowed by ConcurrentHashMap.
	 */
	@Override
	synchronized void removeAll() {
		Set<String> names = CACHE_FILE.keySet();
		for (String name : names) {
			remove(name);
		}
	}

	/**
	 * An unknown name does nothing; both map entries go before the file is deleted, and the delete
	 * result is not checked.
	 */
	@Override
	synchronized void remove(String name) {
		String cacheFileName = CACHE_FILE.get(name);
		if (cacheFileName != null) {
			File cacheFile = new File(
					String.format("%s/%s", cacheTmpdir.getAbsolutePath(), cacheFileName));

			CACHE_LIFE.remove(name);
			CACHE_FILE.remove(name);

			if (cacheFile.exists()) {
				cacheFile.delete();
			}
		}
	}

	/**
	 * An expired but not yet swept name returns null; read or decrypt errors are logged and give
	 * null.
	 */
	@Override
	synchronized Object get(String name) {
		try {
			if (!included(name)) {
				return null;
			}
			String cacheFileName = CACHE_FILE.get(name);
			File cacheFile = new File(
					String.format("%s/%s", cacheTmpdir.getAbsolutePath(), cacheFileName));
			if (cacheFile == null || !cacheFile.exists()) {
				return null;
			}
			DataObject data = new DataObject(cacheFile.getAbsolutePath());
			return data.getData();
		} catch (Exception e) {
			log.warn(e);
		}
		return null;
	}

	/**
	 * A null value or non-positive life returns early and leaves any earlier entry untouched.
	 * Expiry is now plus lifeSeconds * 1000L, in long arithmetic: life 30 gives now + 30000 ms.
	 */
	@Override
	synchronized void set(String name, Object value, int lifeSeconds) {
		if (value == null) {
			return;
		}

		if (lifeSeconds <= 0) {
			log.debug("Skip use cache, key '{}' life is '{}s'", name, lifeSeconds);
			return;
		}
		try {
			// The file of an earlier value of the name is deleted first.
			remove(name);
			String cacheFileName = CommonTools.generateId(16);
			CACHE_FILE.put(name, cacheFileName);
			if (!stored) {
				Date life = new Date(new Date().getTime() + lifeSeconds * 1000L);
				CACHE_LIFE.put(name, life);
			}
			// If writing fails after the maps were updated, the name stays mapped, and get then
			// finds no file and returns null.
			File cacheFile = new File(
					String.format("%s/%s", cacheTmpdir.getAbsolutePath(), cacheFileName));
			DataObject data = new DataObject(cacheFile.getAbsolutePath());
			data.setObject(value);
		} catch (Exception e) {
			log.warn(e);
		}

		// Stored caches never start the sweeper.
		if (!stored) {
			if (!isStartRemoveExpiredThread) {
				startRemoveExpiredThread();
			}
		}
	}
}
