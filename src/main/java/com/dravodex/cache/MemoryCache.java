/*
 * In-memory AbsCacheApi holding values and expiry times in two static concurrent maps, so every
 * MemoryCache in the process shares the same entries while the stored flag and sweeper are per
 * instance. set records the value and, unless stored, an expiry; get returns it only while
 * included holds; the first set starts a sweeper that removes expired names every TIMER ms.
 */
package com.dravodex.cache;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MemoryCache extends AbsCacheApi {
	private static final Logger log = LoggerFactory.getLogger(MemoryCache.class);
	private final long PID = ProcessHandle.current().pid();

	/**
	 * Static, so entries set through one instance are visible to, and removable by, every other.
	 */
	private static final Map<String, Object> CACHE_VALUE = new ConcurrentHashMap<>();
	private static final Map<String, Date> CACHE_LIFE = new ConcurrentHashMap<>();

	private boolean isStartRemoveExpiredThread = false;
	private ExecutorService executor = null;

	public MemoryCache() {

	}

	public MemoryCache(Boolean stored) {
		this.stored = stored;
	}

	@Override
	public synchronized void shutdown() {
		removeAll();
		if (executor != null) {
			// Interrupts the sweeper; a later set starts a new one.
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
				Thread.currentThread().setName("MemoryCache");
				while (!Thread.currentThread().isInterrupted()) {
					// Only names with an expiry are visited, so entries set by stored instances
					// are never swept.
					Set<String> names = CACHE_LIFE.keySet();
					for (String name : names) {
						Date current = new Date();
						Date life = CACHE_LIFE.get(name);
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
	 * Stored instances check presence only; otherwise a name counts until its expiry passes,
	 * strictly, so it is still included at exactly the expiry millisecond.
	 */
	@Override
	synchronized boolean included(String name) {
		if (stored) {
			return CACHE_VALUE.containsKey(name);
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
		Set<String> names = CACHE_VALUE.keySet();
		if (names != null) {
			return new ArrayList<>(names);
		} else {

			return null;
		}
	}

	/**
	 * Clears the shared maps, including entries set through other instances.
	 */
	@Override
	synchronized void removeAll() {
		Set<String> names = CACHE_VALUE.keySet();
		for (String name : names) {
			remove(name);
		}
	}

	/**
	 * Removes only names present in the value map; others do nothing.
	 */
	@Override
	synchronized void remove(String name) {
		if (CACHE_VALUE.containsKey(name)) {
			CACHE_LIFE.remove(name);
			CACHE_VALUE.remove(name);
		}
	}

	/**
	 * An expired but not yet swept name returns null even though its value is still held.
	 */
	@Override
	synchronized Object get(String name) {
		try {
			if (!included(name)) {
				return null;
			}
			return CACHE_VALUE.get(name);
		} catch (Exception e) {
			log.warn(e);
		}
		return null;
	}

	/**
	 * A null value or non-positive life returns early and leaves any earlier entry. Expiry uses
	 * long arithmetic: life 60 gives now + 60000 ms.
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
			CACHE_VALUE.put(name, value);
			if (!stored) {
				Date life = new Date(new Date().getTime() + lifeSeconds * 1000L);
				CACHE_LIFE.put(name, life);
			}
		} catch (Exception e) {
			log.warn(e);
		}

		// The sweeper starts here even for stored instances, which have no expiry times to sweep.
		if (!isStartRemoveExpiredThread) {
			startRemoveExpiredThread();
		}
	}
}
