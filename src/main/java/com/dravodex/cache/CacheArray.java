/*
 * Queues items for one-by-one processing on a shared thread pool. Items live in StoredCache under
 * generated keys, and cacheKeys keeps those keys in order. Calling filter submits a worker that
 * hands each item by position to a CacheArrayFilter, drops it from StoredCache and sleeps the
 * filter's timer. The worker then polls for later additions until it meets a null item, a force
 * terminate, a force stop or an interrupt. add does nothing until a filter is set. The stop flags
 * and the pool are static, so they apply to every array.
 */
package com.dravodex.cache;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheArray<T> implements Serializable {
	/**
	 * Thread count for the shared pool; it only takes effect if initPool sets it before the pool
	 * is first created, otherwise 100 is used.
	 */
	private static Integer MAX_POOL_SIZE = 100;
	/**
	 * Tasks submitted by filter and not yet finished, across all arrays; it is changed only
	 * through setUsingPoolSize.
	 */
	private static Integer USING_POOL_SIZE = 0;

	private static ExecutorService arrayPool = null;

	/**
	 * Last item handed to the filter by the worker.
	 */
	protected T lastItem = null;
	private static boolean stop = false;
	private static boolean forceStop = false;

	private CacheArrayFilter filter = null;
	/**
	 * INDEX and OBJECT are written before each execute callback of the filter built by
	 * filter(long, ...), and SIZE on completion; all stay at -1 or null until then.
	 */
	protected Integer INDEX = -1;
	protected Integer SIZE = -1;
	protected Object OBJECT = null;
	/**
	 * Keys into StoredCache, in insertion order; a key's position here is the index the worker
	 * passes to the filter.
	 */
	private final List<String> cacheKeys = new ArrayList<>();
	private boolean completed = false;

	/**
	 * Only the first call has effect, and only if filter has not already created the pool with the
	 * default size.
	 */
	public static synchronized void initPool(int poolSize) {
		if (arrayPool == null) {
			MAX_POOL_SIZE = poolSize;
			Logger.systemMark(CacheArray.class, "MAX_POOL_SIZE={}", MAX_POOL_SIZE);
			arrayPool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		}
	}

	/**
	 * Adapts three argument-less Runnables to a filter. The callbacks run on a pool thread and
	 * read getIndex, getObject or getSize for the values passed to the filter. The filter is
	 * returned so the caller can terminate it.
	 */
	@SuppressWarnings("unchecked")
	public CacheArrayFilter filter(long timer, Runnable executeRun, Runnable completedRun, Runnable terminatedRun) {
		CacheArray<T> cacheArray = this;
		cacheArray.filter = new CacheArrayFilter(timer) {
			@Override
			public void execute(Integer index, Object object) {
				cacheArray.INDEX = index;
				cacheArray.OBJECT = object;
				if (executeRun != null) {
					executeRun.run();
				}
			}

			@Override
			public void completed(Integer size) {
				cacheArray.SIZE = size;
				if (completedRun != null) {
					completedRun.run();
				}
			}

			@Override
			public void terminated() {
				if (terminatedRun != null) {
					terminatedRun.run();
				}
			}
		};

		filter(cacheArray.filter);
		return cacheArray.filter;
	}

	/**
	 * Starts processing at once. When usage exceeds MAX_POOL_SIZE only a debug message is logged;
	 * the fixed pool queues the task until a thread frees.
	 */
	@SuppressWarnings("unchecked")
	public void filter(CacheArrayFilter _filter) {
		this.filter = _filter;
		int usagePool = setUsingPoolSize(1);
		if (usagePool > MAX_POOL_SIZE) {
			LoggerFactory.getLogger(CacheArray.class)
					.debug(String.format("Exceeds the entire pool size ('%s' > '%s').", usagePool, MAX_POOL_SIZE));
		}
		CacheArray<T> cacheArray = this;
		// Hands each stored item to the filter on the pool, removing it from the store once processed
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				// The index survives across outer passes, so processed positions are not revisited
				// and items appended later are picked up.
				int index = 0;
				try {
					while (!cacheArray.completed && !cacheArray.filter.isForceTerminated() && !CacheArray.isForceStoped()
							&& !Thread.currentThread().isInterrupted()) {

						if (Thread.currentThread().isInterrupted()) {

							cacheArray.filter.terminated = true;
							cacheArray.filter.forceTerminated = true;
							cacheArray.completed = false;
							break;
						}

						cacheArray.filter.setCacheArray(cacheArray);

						// The size is read once per pass; items added during a pass wait for the
						// next one.
						int size = cacheArray.size();

						while (index < size && !cacheArray.filter.isForceTerminated() && !CacheArray.isForceStoped()
								&& !Thread.currentThread().isInterrupted()) {
							try {
								if (Thread.currentThread().isInterrupted()) {

									cacheArray.filter.terminated = true;
									cacheArray.filter.forceTerminated = true;
									cacheArray.completed = false;
									break;
								}
								if (CacheArray.forceStop) {

									cacheArray.filter.terminated = true;
									cacheArray.filter.forceTerminated = true;
									cacheArray.completed = false;
									break;
								}

								if (cacheArray.filter.forceTerminated) {
									cacheArray.completed = false;
									break;
								}

								// A null item ends the run as completed; an index past the key
								// list throws and is caught below.
								T t = cacheArray.get(index);
								if (t == null) {
									cacheArray.completed = true;
									break;
								}
								lastItem = t;
								cacheArray.filter.execute(index, t);
								// The item leaves StoredCache but its key stays in cacheKeys, so
								// positions stay stable while the worker advances.
								String cacheKey = cacheArray.getCacheKey(index);
								StoredCache.remove(cacheKey);
							} catch (Exception ee) {
								// A failing execute is only logged; the index still advances, so
								// that item is not retried.
								LoggerFactory.getLogger(CacheArray.class).warn(ee);
							}
							++index;

							try {
								Thread.sleep(cacheArray.filter.getTimer());
							} catch (InterruptedException e) {
								LoggerFactory.getLogger(CacheArray.class).warn(e);
								cacheArray.filter.terminated = true;
								cacheArray.completed = false;
								break;
							}
						}

						try {
							// Sleeps between passes even when nothing new arrived, which makes the
							// outer loop a poll for added items.
							Thread.sleep(cacheArray.filter.getTimer());
						} catch (InterruptedException e) {
							LoggerFactory.getLogger(CacheArray.class).warn(e);
							cacheArray.filter.terminated = true;
							cacheArray.completed = false;
							break;
						}
					}
				} finally {
					// A force stop or interrupt that ended the loop through its condition ends the run
					// as force terminated.
					if (!cacheArray.completed && (CacheArray.isForceStoped() || Thread.currentThread().isInterrupted())) {
						cacheArray.filter.forceTerminate();
					}
					// Passes the index reached: with four keys whose item at index 3 is null,
					// completed(3) is called.
					if (cacheArray.completed) {
						cacheArray.filter.completed(index);
					}
					if (cacheArray.filter.terminated) {
						cacheArray.filter.terminated();
					}
					// Frees the usage slot and deletes every key and its StoredCache entry, so the
					// array is empty after any ending.
					setUsingPoolSize(-1);
					cacheArray.removeAll();
					Thread.currentThread().interrupt();
				}
			}
		};

		// The pool is created lazily under the class lock, so concurrent first calls build only
		// one.
		synchronized (CacheArray.class) {
			if (arrayPool == null) {
				Logger.systemMark(CacheArray.class, "MAX_POOL_SIZE={}", MAX_POOL_SIZE);
				arrayPool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
			}
		}
		arrayPool.execute(runnable);
	}

	public synchronized List<String> getCacheKeys() {
		// Returns a snapshot copy; later adds or removes do not change it.
		return new ArrayList<>(Collections.synchronizedList(this.cacheKeys));
	}

	public synchronized int size() {
		return this.cacheKeys.size();
	}

	public synchronized String add(T value) {

		// Returns null without storing when no filter is set, after a force terminate or force
		// stop, or on an interrupted thread.
		if (filter == null || filter.isForceTerminated() || isForceStoped() || Thread.currentThread().isInterrupted()) {
			return null;
		}
		String key = CommonTools.generateId(16);
		StoredCache.set(key, value);
		this.cacheKeys.add(key);
		return key;
	}

	public synchronized void addAll(List<T> list) {
		for (T value : list) {
			add(value);
		}
	}

	/**
	 * Deletes the item from StoredCache and drops its key; later keys shift down one position.
	 */
	public synchronized String remove(int index) {
		String key = this.cacheKeys.get(index);
		StoredCache.remove(key);
		this.cacheKeys.remove(index);
		return key;
	}

	public synchronized void removeAll() {
		for (String key : this.cacheKeys) {
			StoredCache.remove(key);
		}
		this.cacheKeys.clear();
	}

	/**
	 * The cast is unchecked; an index outside the key list throws IndexOutOfBoundsException.
	 */
	@SuppressWarnings("unchecked")
	public synchronized T get(int index) {
		String key = this.cacheKeys.get(index);
		return (T) StoredCache.get(key);
	}

	public synchronized String getCacheKey(int index) {
		return this.cacheKeys.get(index);
	}

	public synchronized Boolean isCompleted() {
		return completed;
	}

	public static Boolean isStoped() {
		return stop;
	}

	public static Boolean isForceStoped() {
		return forceStop;
	}

	/**
	 * Sets only stop, which the worker loop here does not read; forceStop also sets the flag that
	 * ends running workers.
	 */
	public static void stop() {
		stop = true;
	}

	public static void forceStop() {
		stop = true;
		forceStop = true;
	}

	/**
	 * Clears stop only; once forceStop has run, add keeps returning null and new workers end at
	 * once.
	 */
	public static void start() {
		stop = false;
	}

	public void terminate() {
		if (this.filter != null) {
			this.filter.terminate();
		}
	}

	public void forceTerminate() {
		if (this.filter != null) {
			this.filter.forceTerminate();
		}
	}

	/**
	 * With no filter set both state queries report true.
	 */
	public Boolean isTerminated() {
		return this.filter == null ? true : this.filter.isTerminated();
	}

	public Boolean isForceTerminated() {
		return this.filter == null ? true : this.filter.isForceTerminated();
	}

	public Integer getIndex() {
		return this.INDEX;
	}

	public Integer getSize() {
		return this.SIZE;
	}

	public Object getObject() {
		return this.OBJECT;
	}

	/**
	 * Adds under the class lock and returns the new total.
	 */
	private synchronized static Integer setUsingPoolSize(int value) {
		USING_POOL_SIZE += value;
		return USING_POOL_SIZE;
	}

	public synchronized static Integer getUsingPoolSize() {
		return USING_POOL_SIZE;
	}

	public static Integer getMaxPoolSize() {
		return MAX_POOL_SIZE;
	}

	/**
	 * For example, 25 running tasks on a pool of 100 give 0.25; queued tasks can push it above 1.
	 */
	public synchronized static double getUsage() {
		return getUsingPoolSize() / (double) getMaxPoolSize();
	}
}
