/*
 * Callback and control object for a CacheArray worker: execute, completed and terminated do
 * nothing unless overridden, while terminate and forceTerminate only set the flags that the worker
 * polls.
 */
package com.dravodex.cache;

public class CacheArrayFilter {
	/**
	 * Milliseconds the worker sleeps after each item and after each pass; the constructor replaces
	 * this default.
	 */
	private Long timer = 10L;

	private CacheArray cacheArray = null;

	protected boolean terminated = false;
	protected boolean forceTerminated = false;

	public CacheArrayFilter(Long timer) {
		this.timer = timer;
	}

	public void execute(Integer index, Object object) {
	}

	public void completed(Integer size) {
	}

	public void terminated() {
	}

	public void terminate() {
		this.terminated = true;
	}

	public void forceTerminate() {
		this.terminated = true;
		this.forceTerminated = true;
	}

	public boolean isTerminated() {
		return this.terminated;
	}

	public boolean isForceTerminated() {
		return this.forceTerminated;
	}

	public Long getTimer() {
		return timer;
	}

	public void setCacheArray(CacheArray cacheArray) {
		this.cacheArray = cacheArray;
	}

	public CacheArray getCacheArray() {
		return this.cacheArray;
	}
}
